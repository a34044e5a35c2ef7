package com.evmerex.util.pzip;

import java.nio.ByteBuffer;

/**
 * The local file header that precedes each entry's data in a zip (30 bytes, then the name and the
 * extra field).
 */
public class LocalFile {
    public static final int SIGNATURE = 0x04034B50;

    private int lenFileName;
    private int lenExtra;

    /**
     * @param buffer The header's bytes from its start, in little-endian order
     */
    public LocalFile(ByteBuffer buffer) {
        int start = buffer.position();
        if (buffer.getInt(start) != SIGNATURE) {
            throw new IllegalArgumentException("Not a local file header");
        }
        lenFileName = buffer.getShort(start + 26) & 0xFFFF;
        lenExtra = buffer.getShort(start + 28) & 0xFFFF;
    }

    public int getLenFileName() {
        return lenFileName;
    }

    public int getLenExtra() {
        return lenExtra;
    }
}
