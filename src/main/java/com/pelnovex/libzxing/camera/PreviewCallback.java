/*
 * Delivers one preview frame to the handler registered by CameraManager.requestPreviewFrame, as a
 * message carrying the preview size and the raw bytes.
 */
package com.pelnovex.libzxing.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * Hands one preview frame to the handler that asked for it, then forgets the handler.
 */
public final class PreviewCallback implements Camera.PreviewCallback {

    private final CameraManager cameraManager;
    private Handler previewHandler;
    private int previewMessage;

    PreviewCallback (CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void setHandler (Handler previewHandler, int previewMessage) {
        this.previewHandler = previewHandler;
        this.previewMessage = previewMessage;
    }

    @Override
    public void onPreviewFrame (byte[] data, Camera camera) {
        if (previewHandler != null) {
            Message message = previewHandler.obtainMessage(previewMessage,
                    cameraManager.getPreviewWidth(), cameraManager.getPreviewHeight(), data);
            message.sendToTarget();
            // Cleared so only the first frame after each request is sent, and none after
            // stopPreview has cleared the handler.
            previewHandler = null;
        }
    }
}
