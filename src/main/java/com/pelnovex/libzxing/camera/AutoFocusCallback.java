/*
 * Relays each autofocus result to the waiting Handler as a delayed message, which
 * CaptureResultHandler turns into the next focus run.
 */
package com.pelnovex.libzxing.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * Hands the result of one focus run to the handler that asked for it, then forgets the handler.
 */
public final class AutoFocusCallback implements Camera.AutoFocusCallback {

    private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

    private Handler autoFocusHandler;
    private int autoFocusMessage;

    public void setHandler (Handler autoFocusHandler, int autoFocusMessage) {
        this.autoFocusHandler = autoFocusHandler;
        this.autoFocusMessage = autoFocusMessage;
    }

    @Override
    public void onAutoFocus (boolean success, Camera camera) {
        if (autoFocusHandler != null) {
            // The boxed success flag travels as obj, under the message id given to setHandler.
            Message message = autoFocusHandler.obtainMessage(autoFocusMessage, success);
            // Focus again after a pause, not at once.
            autoFocusHandler.sendMessageDelayed(message, AUTOFOCUS_INTERVAL_MS);
            // Clearing makes each setHandler good for one result only; a late callback after
            // stopPreview finds null and sends nothing.
            autoFocusHandler = null;
        }
    }
}
