/*
 * Encodes text with the ZXing QR writer at the requested size and copies the resulting module
 * matrix into an ARGB bitmap pixel by pixel.
 */
package com.pelnovex.libzxing.encoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a black on white QR code bitmap.
 */
public final class QrCodeEncoder {

    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * @param logo not drawn; the callers pass none
     * @return the bitmap, or null when the text does not fit a QR code
     */
    public static Bitmap createQrCode (String content, int widthPx, int heightPx, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // UTF-8 lets text outside ASCII be encoded.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            // The writer scales the code to the requested size, adding a blank margin around it.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPx, heightPx, hints);
        } catch (WriterException e) {
            return null;
        }

        // Row-major ARGB array at index y * widthPx + x; example: with width 200, pixel (3, 2)
        // sits at 403.
        int[] pixels = new int[widthPx * heightPx];
        for (int y = 0; y < heightPx; y++) {
            for (int x = 0; x < widthPx; x++) {
                pixels[y * widthPx + x] = matrix.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        // The stride equals widthPx because the rows are packed without gaps.
        bitmap.setPixels(pixels, 0, widthPx, 0, 0, widthPx, heightPx);
        return bitmap;
    }
}
