package com.evmerex.util.plist;

import java.io.IOException;

/**
 * The key of a dictionary entry. It equals and hashes like a {@link StringElement} of the same
 * text, so a binary plist stores a key and an equal string value once.
 */
public class KeyElement extends StringElement {
    private static final byte[] OPEN_KEY = "<key>".getBytes();
    private static final byte[] CLOSE_KEY = "</key>".getBytes();

    public KeyElement(String value) {
        super(value);
    }

    @Override
    protected void serialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
        case ZXML:
        case XML:
            context.getOutStream().write(OPEN_KEY);
            context.getOutStream().write(escape(value).getBytes("UTF-8"));
            context.getOutStream().write(CLOSE_KEY);
            break;
        default:
            super.serialize(context);
            break;
        }
    }

    @Override
    public ElementType getType() {
        return ElementType.KEY;
    }

    @Override
    public String toString() {
        return value;
    }
}
