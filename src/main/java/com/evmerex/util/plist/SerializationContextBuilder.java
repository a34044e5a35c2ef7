package com.evmerex.util.plist;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import com.evmerex.util.FileUtil;

/**
 * Picks the reading context from the first bytes of a document: gzip data is inflated first, then
 * "bplist00" means a binary plist and anything else is read as XML.
 */
public class SerializationContextBuilder {
    private static final byte[] GZIP_MAGIC = {(byte) 0x1f, (byte) 0x8b};
    private static final byte[] BPLIST = "bplist".getBytes();

    private SerializationContextBuilder() {
    }

    public static SerializationContext buildContext(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        if (startsWith(data, GZIP_MAGIC)) {
            data = FileUtil.gunzip(new ByteArrayInputStream(data));
        }
        if (startsWith(data, BPLIST)) {
            BinaryContext context = new BinaryContext(new ByteArrayInputStream(data));
            context.mode = SerializationMode.BINARY;
            return context;
        }
        XMLContext context = new XMLContext(new ByteArrayInputStream(data));
        context.mode = SerializationMode.XML;
        return context;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }
}
