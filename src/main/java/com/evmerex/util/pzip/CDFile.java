/*
 * Parses one ZIP central directory file header from a ByteBuffer positioned at its signature. It
 * reads the fixed 46-byte part field by field in the buffer's byte order, then the file name that
 * follows it. Both protocol handlers wrap their bytes as little-endian before constructing it and
 * walk consecutive records using SIZE plus the three variable lengths. They later use the offset,
 * sizes, method and name to locate and decode each entry's data.
 */
package com.evmerex.util.pzip;

import java.nio.ByteBuffer;

public class CDFile {
    /**
     * Length in bytes of the fixed fields read before the name; the next record starts SIZE + name
     * + extra + comment bytes after this one, e.g. 46 + 12 + 0 + 0 = 58.
     */
    public static final int SIZE = 46;

    private int signature;
    private short version; //version made by
    private short versionExtract; //version for extract
    private short flags;
    private short method;
    private short modTime;
    private short modDate;
    private int crc32;
    private int compressedSize;
    private int size; //uncompressed size
    private int lenFileName;
    private short lenExtra;
    private short lenComment;
    private short diskStart;
    private short internalAttr;
    private int externalAttr;
    /**
     * Held as a long so the unsigned 32-bit offset of the entry's local header fits without going
     * negative.
     */
    private long offset;

    private String filename;

    /**
     * Reads from the buffer's current position and advances it past the fixed fields and the name
     * only; the extra field and comment are left unread, so callers must reposition the buffer for
     * the next record rather than read on from here.
     */
    public CDFile(ByteBuffer buffer) {
        signature = buffer.getInt();
        version = buffer.getShort();
        versionExtract = buffer.getShort();
        flags = buffer.getShort();
        method = buffer.getShort();
        modTime = buffer.getShort();
        modDate = buffer.getShort();
        crc32 = buffer.getInt();
        compressedSize = buffer.getInt();
        size = buffer.getInt();
        lenFileName = buffer.getShort();
        if (lenFileName < 0) {
            lenFileName = lenFileName & 0x7FFF;
        }
        lenExtra = buffer.getShort();
        lenComment = buffer.getShort();
        diskStart = buffer.getShort();
        internalAttr = buffer.getShort();
        externalAttr = buffer.getInt();
        offset = buffer.getInt();
        // getInt yields a signed value; masking with 0xFFFFFFFFL restores the unsigned offset,
        // e.g. -1 becomes 4294967295.
        if (offset < 0) {
            offset = offset & 0xFFFFFFFFL;
        }
        byte[] filenameRaw = new byte[lenFileName];
        buffer.get(filenameRaw);
        // Decodes the name bytes with the platform default charset; the handlers match requested
        // names against this string with equals.
        filename = new String(filenameRaw);
    }

    public int getSignature() {
        return signature;
    }

    public short getVersion() {
        return version;
    }

    public short getVersionExtract() {
        return versionExtract;
    }

    public short getFlags() {
        return flags;
    }

    public short getMethod() {
        return method;
    }

    public short getModTime() {
        return modTime;
    }

    public short getModDate() {
        return modDate;
    }

    public int getCrc32() {
        return crc32;
    }

    public int getCompressedSize() {
        return compressedSize;
    }

    public int getSize() {
        return size;
    }

    public int getLenFileName() {
        return lenFileName;
    }

    public short getLenExtra() {
        return lenExtra;
    }

    public short getLenComment() {
        return lenComment;
    }

    public short getDiskStart() {
        return diskStart;
    }

    public short getInternalAttr() {
        return internalAttr;
    }

    public int getExternalAttr() {
        return externalAttr;
    }

    public long getOffset() {
        return offset;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public String toString() {
        return "CDFile{" +
                "filename='" + filename + '\'' +
                ", signature=" + signature +
                ", version=" + version +
                ", versionExtract=" + versionExtract +
                ", flags=" + flags +
                ", method=" + method +
                ", modTime=" + modTime +
                ", modDate=" + modDate +
                ", crc32=" + crc32 +
                ", compressedSize=" + compressedSize +
                ", size=" + size +
                ", lenFileName=" + lenFileName +
                ", lenExtra=" + lenExtra +
                ", lenComment=" + lenComment +
                ", diskStart=" + diskStart +
                ", internalAttr=" + internalAttr +
                ", externalAttr=" + externalAttr +
                ", offset=" + offset +
                '}';
    }
}
