/*
 * Starts a looper thread for DecodeHandler and hands other threads a reference to it. The handler
 * is created inside run, so getHandler blocks on a latch until run has made it; a call before
 * start would wait until interrupted.
 */
package com.pelnovex.libzxing.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes the preview frames, away from the main thread.
 */
final class DecodeThread extends Thread {

    private final CaptureResultHandler resultHandler;
    private final Map<DecodeHintType, Object> hints;
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread (CaptureResultHandler resultHandler, Vector<BarcodeFormat> decodeFormats,
                  String characterSet) {
        this.resultHandler = resultHandler;
        hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // No formats given means QR codes only.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        // The character set is passed only when given; otherwise the reader picks one itself.
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    Handler getHandler () {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        // After an interrupt this can return null.
        return handler;
    }

    @Override
    public void run () {
        Looper.prepare();
        handler = new DecodeHandler(resultHandler, hints);
        // Released only once the handler exists, just before the loop starts.
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
