/*
 * Converts between byte arrays and int arrays using four-byte big-endian groups, and converts
 * density-independent pixels to pixels with the given resources' display metrics. Both array
 * conversions return null for null input.
 */
package com.pelnovex.smartmesh.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class ByteArrayUtils {

    /**
     * byte[] => int[]
     *
     * @return int[]
     */
    public static int[] toIntArray(byte[] source) {
        if (source != null) {
            // Trailing bytes beyond a multiple of four are dropped; a 6-byte array yields one int.
            IntBuffer buf = ByteBuffer.wrap(source).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
            int[] tmp = new int[buf.remaining()];
            buf.get(tmp);
            return tmp;
        }
        return null;
    }

    /**
     * dp ==> px
     */
    public static int dipToPx(float valueInDp, Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }


    /**
     * int[] => byte[]
     */
    public static byte[] toByteArray(int[] source) {
        if (source != null) {
            // A newly allocated ByteBuffer is big-endian by default, so the result round-trips
            // through toIntArray.
            ByteBuffer buffer = ByteBuffer.allocate(source.length * 4);
            buffer.asIntBuffer().put(source);
            return buffer.array();
        }
        return null;
    }
}
