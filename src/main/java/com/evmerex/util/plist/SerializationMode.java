package com.evmerex.util.plist;

/**
 * How a property list is written: XML text, a bplist00 binary, or either of them gzip-compressed.
 */
public enum SerializationMode {
    XML, BINARY, ZXML, ZBINARY
}
