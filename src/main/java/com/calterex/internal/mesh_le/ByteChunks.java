package com.calterex.internal.mesh_le;

final class ByteChunks {
    public ByteChunks(byte[] encrypted, byte[] message) {
        chunks = new byte[2][];
        chunks[0] = encrypted;
        chunks[1] = message;
        chunkIndex = 0;
        chunkOffset = 0;
        chunkCount = 0;
        chunkLength = 0;
    }

    public byte[][] chunks;
    public int chunkIndex;
    public int chunkOffset;
    public int chunkCount;
    public int chunkLength;
}
