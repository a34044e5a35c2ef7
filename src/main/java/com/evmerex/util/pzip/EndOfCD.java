/*
 * Parses the ZIP end-of-central-directory record from a buffer positioned at its signature,
 * widening the entry counts and the directory offset into non-negative int and long fields. The
 * handlers find this record by scanning backwards for its signature, then use the entry count,
 * directory size and offset to fetch and walk the central directory.
 */
package com.evmerex.util.pzip;

import java.nio.ByteBuffer;

public class EndOfCD {
    /**
     * Length of the fixed record; any archive comment of lenComment bytes follows it and is not
     * read here.
     */
    public static final int SIZE = 22;

    private int signature;
    private short diskNo;
    private short cdDiskNo;
    private int cdDiskEntries;
    private int cdEntries;
    private long cdSize;
    private long cdOffset;
    private short lenComment;

    public EndOfCD(ByteBuffer buffer) {
        //some of these are unsigned; negative values are masked to non-negative ones
        signature = buffer.getInt();
        diskNo = buffer.getShort();
        cdDiskNo = buffer.getShort();
        cdDiskEntries = buffer.getShort();
        // Entry counts are 16-bit unsigned, so a stored -1 becomes 65535 entries.
        if (cdDiskEntries < 0) {
            cdDiskEntries = cdDiskEntries & 0xFFFF;
        }
        cdEntries = buffer.getShort();
        if (cdEntries < 0) {
            cdEntries = cdEntries & 0xFFFF;
        }
        cdSize = buffer.getInt();
        if (cdSize < 0) {
            cdSize = cdSize & 0x7FFFFFFF;
        }
        cdOffset = buffer.getInt();
        // An offset read as -2 becomes 4294967294 after the mask.
        if (cdOffset < 0) {
            cdOffset = cdOffset & 0xFFFFFFFFL;
        }
        lenComment = buffer.getShort();
    }

    public int getSignature() {
        return signature;
    }

    public short getDiskNo() {
        return diskNo;
    }

    public short getCdDiskNo() {
        return cdDiskNo;
    }

    public int getCdDiskEntries() {
        return cdDiskEntries;
    }

    public int getCdEntries() {
        return cdEntries;
    }

    public long getCdSize() {
        return cdSize;
    }

    public long getCdOffset() {
        return cdOffset;
    }

    public short getLenComment() {
        return lenComment;
    }

    @Override
    public String toString() {
        return "EndOfCD{" +
                "signature=" + signature +
                ", diskNo=" + diskNo +
                ", cdDiskNo=" + cdDiskNo +
                ", cdDiskEntries=" + cdDiskEntries +
                ", cdEntries=" + cdEntries +
                ", cdSize=" + cdSize +
                ", cdOffset=" + cdOffset +
                ", lenComment=" + lenComment +
                '}';
    }
}
