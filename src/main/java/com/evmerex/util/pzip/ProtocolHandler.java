package com.evmerex.util.pzip;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Reads the central directory of a zip and single entries from it, wherever the zip lives.
 */
public interface ProtocolHandler {

    /**
     * Reads the central directory.
     *
     * @return The entries of the zip, empty when it cannot be read
     */
    List<CDFile> getRecords();

    boolean contains(String name);

    /**
     * @return The uncompressed contents of the named entry, or null when it is missing or unreadable
     */
    ByteBuffer getFile(String filename);

    ByteBuffer getFile(CDFile file);
}
