package com.evmerex.util.plist;

import java.io.DataOutputStream;

/**
 * State shared by the elements while one document is written or read.
 */
public interface SerializationContext {

    SerializationMode getMode();

    DataOutputStream getOutStream();
}
