/*
 * Keeps a loop running between this handler on the main thread and DecodeHandler on the decode
 * thread: each DECODE frame sent there comes back as DECODE_SUCCEEDED or DECODE_FAILED, and a
 * failure asks for the next frame. Focus runs in a separate loop of AUTO_FOCUS messages while the
 * state is PREVIEW. CameraManager must be initialised with the camera open before construction,
 * because the constructor starts the preview. quit stops the camera and the decode thread and
 * drops pending messages.
 */
package com.pelnovex.libzxing.decoding;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelnovex.libzxing.ScanCallback;
import com.pelnovex.libzxing.camera.CameraManager;
import com.pelnovex.libzxing.view.ViewfinderView;
import com.pelnovex.smartmesh.R;

import java.util.Vector;

/**
 * Runs the scan on the main thread: starts the preview and the decode thread, asks for frames
 * and focus, and hands each decoded text to the {@link ScanCallback}. After a result it waits
 * for {@code R.id.restart_preview}.
 */
public final class CaptureResultHandler extends Handler {

    static final int DECODE = 1;
    static final int QUIT = 2;
    static final int DECODE_SUCCEEDED = 3;
    static final int DECODE_FAILED = 4;
    private static final int AUTO_FOCUS = 5;

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final ScanCallback callback;
    private final DecodeThread decodeThread;
    private final ViewfinderView viewfinderView;
    /**
     * PREVIEW while decoding, SUCCESS after a result and before the first start, DONE after quit.
     */
    private State state;

    public CaptureResultHandler (ScanCallback callback, Vector<BarcodeFormat> decodeFormats,
                                 String characterSet, ViewfinderView viewfinderView) {
        this.callback = callback;
        this.viewfinderView = viewfinderView;
        decodeThread = new DecodeThread(this, decodeFormats, characterSet);
        decodeThread.start();
        // Starts as SUCCESS because restartPreviewAndDecode acts only from that state.
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage (Message message) {
        if (message.what == AUTO_FOCUS) {
            // Keep focusing while frames are being decoded.
            if (state == State.PREVIEW) {
                CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
            }
        } else if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == DECODE_SUCCEEDED) {
            state = State.SUCCESS;
            // No new frame is asked for, so decoding pauses until restart_preview.
            callback.handleDecode(((Result) message.obj).getText());
        } else if (message.what == DECODE_FAILED) {
            state = State.PREVIEW;
            // The next frame goes straight to the decode thread.
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
        }
    }

    public void quit () {
        state = State.DONE;
        CameraManager.get().stopPreview();
        // QUIT ends the decode thread's looper; join then waits at most half a second.
        Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Drops results that arrived in the meantime, so no callback runs after quit.
        removeCallbacksAndMessages(null);
    }

    private void restartPreviewAndDecode () {
        // The guard makes a restart harmless while decoding is already running.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
            CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
            viewfinderView.drawViewfinder();
        }
    }
}
