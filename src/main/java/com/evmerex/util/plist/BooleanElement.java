/*
 * Holds a boolean and writes it as an empty true or false XML tag, or as a binary marker whose low
 * nibble is 0x09 for true and 0x08 for false; reading takes the value back from that nibble.
 */
package com.evmerex.util.plist;

import java.io.IOException;

/**
 * Holds a boolean value.
 *
 */
public class BooleanElement extends AbstractPElement<Boolean> {

    /**
     * Shared instances; wrap makes a new element for each Boolean, so each has its own parent.
     */
    public static final BooleanElement TRUE = new BooleanElement(true);
    public static final BooleanElement FALSE = new BooleanElement(false);
    private static final int bTRUE = 0x09;
    private static final int bFALSE = 0x08;
    private static final byte[] TRUE_BYTES = "<true />".getBytes();
    private static final byte[] FALSE_BYTES = "<false />".getBytes();

    /**
     * Create new BooleanElement instance
     *
     * @param value boolean.
     */
    public BooleanElement(Boolean value) {
        super(value);
    }

    /**
     * Starts with false as the value until deserialize sets it.
     */
    protected BooleanElement(SerializationContext context) throws IOException {
        super(context, false);
    }

    @Override
    protected void serialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
            case ZXML:
            case XML:
                context.getOutStream().write(this.value ? TRUE_BYTES : FALSE_BYTES);
                break;
            case ZBINARY:
            case BINARY:
                // Only the first write of an equal element emits the marker byte; later writes
                // emit nothing.
                if (((BinaryContext)context).add(this, ((BinaryContext)context).out))
                    context.getOutStream().write(setMarker(0, this.value ? bTRUE : bFALSE));
                break;
        }
    }

    @Override
    protected void deserialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
            case BINARY:
                BinaryContext b_ctx = (BinaryContext)context;
                int marker = b_ctx.buffer.get();
                int primitive = (marker & 0x0f);
                // Any nibble other than 0x08 or 0x09 leaves val null, and booleanValue then throws
                // NullPointerException.
                Boolean    val = (primitive == bFALSE) ? false : (primitive == bTRUE) ? true : null;
                setValue(val.booleanValue());
                break;
        }
    }

    @Override
    public ElementType getType() {
        return ElementType.BOOLEAN;
    }
}
