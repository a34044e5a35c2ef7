/*
 * Stores a floating-point plist value as a Double, written as a real tag in XML or as an 8-byte
 * binary object, and read back from binary as either 4 or 8 bytes.
 */
package com.evmerex.util.plist;

import java.io.IOException;

/**
 * Holds a floating point number as a Double.
 */
public class RealElement extends AbstractPElement<Double> {
    private static final byte[] OPEN_REAL = "<real>".getBytes();
    private static final byte[] CLOSE_REAL = "</real>".getBytes();

    public RealElement(Number value) {
        super(value.doubleValue());
    }

    protected RealElement(SerializationContext context) throws IOException {
        // Starts from 0d before the context is read; deserialize changes it only in BINARY mode.
        super(context, 0d);
    }

    @Override
    protected void serialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
        case ZXML:
        case XML:
            context.getOutStream().write(OPEN_REAL);
            // Written in Java's double text form: 1.5 as 1.5 and 1e10 as 1.0E10.
            context.getOutStream().write(String.valueOf(value).getBytes());
            context.getOutStream().write(CLOSE_REAL);
            break;
        case BINARY:
        case ZBINARY:
            if (((BinaryContext) context).add(this, context.getOutStream())) {
                // Type 2 with size exponent 3, so 2^3 = 8 bytes of big-endian double follow.
                context.getOutStream().write(setMarker(2, 3));
                context.getOutStream().writeDouble(value);
            }
            break;
        }
    }

    @Override
    protected void deserialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
        case BINARY:
            BinaryContext b_ctx = (BinaryContext) context;
            int marker = b_ctx.buffer.get();
            // 4 bytes are a float, 8 bytes a double
            setValue((marker & 0x0f) == 2 ? (double) b_ctx.buffer.getFloat() : b_ctx.buffer.getDouble());
            break;
        }
    }

    @Override
    public ElementType getType() {
        return ElementType.REAL;
    }
}
