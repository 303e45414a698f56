/*
 * Static helpers that move integers into and out of byte arrays in either byte order, reverse
 * arrays, and copy ranges. The read methods mask each byte with 0xff so that sign extension cannot
 * leak into higher bits. The write methods pick out one byte at a time by shifting a mask. The
 * isLSB flag selects little-endian order, with the lowest byte at the lowest index, and big-endian
 * order otherwise. The length checks use the non-short-circuit | operator, so both bounds are
 * always tested. No method checks the offsets, so an out-of-range offset surfaces as
 * ArrayIndexOutOfBoundsException.
 */
package com.calterex.internal.mesh_le;

/*
 * ByteUtils is a class to simplify byte buffer manipulation.
 *
 */
//@hide
public final class ByteUtils {

    /**
     * Recasts two ints into a long.
     *
     * @param upper 4 byte parameter that will occupy the upper word of the long
     * @param lower 4 byte parameter that will occupy the lower word of the long
     * @return 8 byte long value
     */
    static long packLong(int upper, int lower) {
        // The lower word is widened through an unsigned mask so that a negative int cannot fill
        // the upper word with ones. For example, packLong(1, -1) gives 0x00000001FFFFFFFF.
        return (lower & 0xffffffffL) | ((long) upper) << 32;
    }

    /**
     * Reads short integer from the given byte array.
     *
     * @param bytes  array
     * @param offset start
     * @param length length must be maximum of 2 - will not check to see if cast is safe.
     * @param isLSB  true to indicate least significant byte ordering
     */
    static short readShort(final byte[] bytes, final int offset, final int length, boolean isLSB) {
        // The shift is computed before the length check. For length 2 the first byte handled gets
        // shift 8, and for length 0 no loop runs and 0 is returned.
        int shiftAmount = (length - 1) * 8;
        short res = 0;
        if (length < 0 | length > 2) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 2");
        }
        if (isLSB) {
            // Start at offset + length and work backwards towards offset
            for (int count = offset + length - 1; count >= offset; count--) {
                // negative numbers within a byte need to be converted to positive
                byte b = bytes[count];
                int temp = b & 0xff;
                // The cast to short keeps only 16 bits, so two-byte values at or above 0x8000 come
                // back negative. For example, {0xFF, 0xFF} gives -1.
                res = (short) (res | ((short) temp << shiftAmount));
                shiftAmount -= 8;
            }
        } else {
            // Start at offset and work up to offset + length
            for (int count = offset; count < offset + length; count++) {
                // negative numbers within a byte need to be converted to positive
                byte b = bytes[count];
                int temp = b & 0xff;
                res |= temp << shiftAmount;
                shiftAmount -= 8;
            }
        }

        return res;
    }

    /**
     * Write specified number of bytes from an integer value into a byte array.
     *
     * @param value  integer value
     * @param bytes  array of bytes to write into
     * @param offset start into the byte array
     * @param length number of bytes to write - cannot be > 4
     * @param isLSB  true to indicate least significant byte ordering
     */
    public static void writeInt(final int value, final byte[] bytes, final int offset, final int length, boolean isLSB) {
        // Bytes of value beyond length are dropped without error. For example, writing 0x12345
        // with length 2 little-endian stores 0x45 then 0x23.
        if (length < 0 | length > 4) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 4");
        }
        if (isLSB) {
            int shiftAmount = 0;
            for (int count = 0; count < length; count++) {
                // For shift 24 the arithmetic >> can copy the sign bit into higher bits, but the
                // byte cast keeps only the low eight bits, so the stored byte is still correct.
                bytes[count + offset] = (byte) ((value & (0xFF << shiftAmount)) >> shiftAmount);
                shiftAmount += 8;
            }
        } else {
            // Big-endian order starts with the highest requested byte. For example, 0x1234 with
            // length 2 is stored as 0x12 then 0x34.
            int shiftAmount = (length - 1) * 8;
            for (int count = 0; count < length; count++) {
                bytes[count + offset] = (byte) ((value & (0xFF << shiftAmount)) >> shiftAmount);
                shiftAmount -= 8;
            }
        }
    }

    /**
     * Write specified number of bytes from a long value into a byte array.
     *
     * @param value  long value
     * @param bytes  array of bytes to write into
     * @param offset start into the byte array
     * @param length number of bytes to write - cannot be > 8
     * @param isLSB  true to indicate least significant byte ordering
     */
    public static void writeLong(final long value, final byte[] bytes, final int offset, final int length, boolean isLSB) {
        if (length < 0 | length > 8) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 8");
        }
        if (isLSB) {
            int shiftAmount = 0;
            for (int count = 0; count < length; count++) {
                // The mask is the long 0xFFL, so shifts of 32 to 56 select the real upper bytes.
                // An int mask would have its shift taken modulo 32.
                bytes[count + offset] = (byte) ((value & (0xFFL << shiftAmount)) >> shiftAmount);
                shiftAmount += 8;
            }
        } else {
            int shiftAmount = (length - 1) * 8;
            for (int count = 0; count < length; count++) {
                bytes[count + offset] = (byte) ((value & (0xFFL << shiftAmount)) >> shiftAmount);
                shiftAmount -= 8;
            }
        }
    }

    /**
     * Swap the byte order of the byte array.
     *
     * @param bytes array
     */
    public static void reverseBytes(byte[] bytes) {
        byte b1;
        byte b2;
        // A null array is ignored. Empty and one-element arrays pass through the loop unchanged.
        if (bytes == null) {
            return;
        }
        // Two indices move towards each other and swap until they meet. With an odd length the
        // middle element stays in place.
        for (int count = 0, half = bytes.length - 1; half > count; half--, count++) {
            b1 = bytes[half];
            b2 = bytes[count];
            bytes[half] = b2;
            bytes[count] = b1;
        }
    }

    /**
     * Obtain bytes from the given array without modifying it.
     *
     * @param src              array from
     * @param srcOffset        start index
     * @param dest             array to
     * @param destOffset       destination index
     * @param length           number of bytes to copy.
     * @param reverseByteOrder true to indicate if the byte order should be reversed
     */
    public static void copyBytes(byte[] src, int srcOffset, byte[] dest, int destOffset, int length, boolean reverseByteOrder) {
        if (reverseByteOrder) {
            // Start at offset + length and work backwards towards offset
            int count = srcOffset + length - 1;
            for (int i = destOffset; i < destOffset + length; i++) {
                dest[i] = src[count];
                count--;
            }
        } else {
            // System.arraycopy is used for the forward case and handles a source range and
            // destination range that overlap in the same array.
            System.arraycopy(src, srcOffset, dest, destOffset, length);
        }
    }

    /**
     * Reads integer from the given byte array.
     *
     * @param bytes  array
     * @param offset start
     * @param length length must be maximum of 4 - will not check to see if cast is safe.
     * @param isLSB  true to indicate least significant byte ordering
     */
    public static int readInt(final byte[] bytes, final int offset, final int length, boolean isLSB) {
        // A four-byte read can set bit 31 and return a negative int, because there is no unsigned
        // widening. For example, little-endian {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
        int shiftAmount = (length - 1) * 8;
        int res = 0;
        if (length < 0 | length > 4) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 4");
        }
        if (isLSB) {
            // Start at offset + length and work backwards towards offset
            for (int count = offset + length - 1; count >= offset; count--) {
                // negative numbers within a byte need to be converted to positive
                byte b = bytes[count];
                int temp = b & 0xff;
                res |= temp << shiftAmount;
                shiftAmount -= 8;
            }
        } else {
            // Start at offset and work up to offset + length
            for (int count = offset; count < offset + length; count++) {
                // negative numbers within a byte need to be converted to positive
                byte b = bytes[count];
                int temp = b & 0xff;
                res |= temp << shiftAmount;
                shiftAmount -= 8;
            }
        }

        return res;
    }

    /**
     * Reads long integer from the given byte array.
     *
     * @param bytes  array
     * @param offset start
     * @param length length must be maximum of 8 - will not check to see if cast is safe.
     * @param isLSB  true to indicate least significant byte ordering
     */
    public static long readLong(final byte[] bytes, final int offset, final int length, boolean isLSB) {
        if (length < 0 | length > 8) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 8");
        }
        long res = 0;
        int shiftAmount = (length - 1) * 8;
        if (isLSB) {
            // Start at offset + length and work backwards towards offset
            for (int count = offset + length - 1; count >= offset; count--) {
                // negative numbers within a byte need to be converted to positive
                byte b = bytes[count];
                // temp is a long before it is shifted, so bytes placed at shifts of 32 and above
                // land in the upper word instead of wrapping as they would with an int.
                long temp = b & 0xff;
                res |= temp << shiftAmount;
                shiftAmount -= 8;
            }
        } else {
            // Start at offset and work up to offset + length
            for (int count = offset; count < offset + length; count++) {
                // negative numbers within a byte need to be converted to positive
                byte b = bytes[count];
                long temp = b & 0xff;
                res |= temp << shiftAmount;
                shiftAmount -= 8;
            }
        }
        return res;
    }
}
