/*
 * Holds a pair of byte arrays, kept as given in chunks[0] and chunks[1], together with four
 * counters that start at zero and that other code reads and updates directly through the public
 * fields.
 */
package com.calterex.internal.mesh_le;

final class ByteChunks {
    public ByteChunks(byte[] firstChunk, byte[] secondChunk) {
        chunks = new byte[2][];
        chunks[0] = firstChunk;
        chunks[1] = secondChunk;
        writesDone = 0;
        resendCount = 0;
        step = 0;
        bridgesTried = 0;
    }

    public byte[][] chunks;
    public int writesDone;
    public int resendCount;
    public int step;
    public int bridgesTried;
}
