/*
 * Runs on the decode thread's looper, keeping all decoding off the main thread. Each DECODE
 * message carries the frame bytes and size from PreviewCallback; decode crops them to the framing
 * square, binarises them and tries the reader. Exactly one reply goes back per frame, which keeps
 * the frame request loop in CaptureResultHandler going. QUIT stops the looper and with it the
 * thread.
 */
package com.pelnovex.libzxing.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pelnovex.libzxing.camera.CameraManager;

import java.util.Map;

/**
 * Decodes one preview frame per message on the decode thread and reports the outcome to the
 * {@link CaptureResultHandler}.
 */
final class DecodeHandler extends Handler {

    private final CaptureResultHandler resultHandler;
    /**
     * One reader serves every frame, with hints set once, and only this thread uses it.
     */
    private final MultiFormatReader multiFormatReader;

    DecodeHandler (CaptureResultHandler resultHandler, Map<DecodeHintType, Object> hints) {
        this.resultHandler = resultHandler;
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage (Message message) {
        if (message.what == CaptureResultHandler.DECODE) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == CaptureResultHandler.QUIT) {
            // myLooper is the decode thread's looper, since this handler was created on that
            // thread.
            Looper.myLooper().quit();
        }
    }

    private void decode (byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            // decodeWithState keeps the hints set in the constructor instead of resetting them on
            // each call.
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            // Reset runs after failures too, so no state carries into the next frame.
            multiFormatReader.reset();
        }

        if (rawResult != null) {
            Message.obtain(resultHandler, CaptureResultHandler.DECODE_SUCCEEDED, rawResult).sendToTarget();
        } else {
            Message.obtain(resultHandler, CaptureResultHandler.DECODE_FAILED).sendToTarget();
        }
    }
}
