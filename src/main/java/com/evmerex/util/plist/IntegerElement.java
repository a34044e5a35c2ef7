/*
 * Wraps a whole number as a property-list element, writing it as decimal text between integer tags
 * for XML, and as a binary object of the smallest power-of-two width that holds it. Reading
 * handles the binary form, taking the width from the marker's low four bits as a power of two.
 */
package com.evmerex.util.plist;

import java.io.IOException;

/**
 * Holds a whole number as a Long; get() gives an Integer when it fits.
 */
public class IntegerElement extends AbstractPElement<Long> {
    private static final byte[] OPEN_INTEGER = "<integer>".getBytes();
    private static final byte[] CLOSE_INTEGER = "</integer>".getBytes();

    public IntegerElement(long value) {
        super(value);
    }

    protected IntegerElement(SerializationContext context) throws IOException {
        super(context, 0L);
    }

    @Override
    protected void serialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
        case ZXML:
        case XML:
            context.getOutStream().write(OPEN_INTEGER);
            context.getOutStream().write(String.valueOf(value).getBytes());
            context.getOutStream().write(CLOSE_INTEGER);
            break;
        case BINARY:
        case ZBINARY:
            if (((BinaryContext) context).add(this, context.getOutStream())) {
                // 1, 2 or 4 bytes for what fits unsigned, 8 bytes (signed) for the rest
                int size = value < 0 ? 8 : value < 0x100L ? 1 : value < 0x10000L ? 2 : value < 0x100000000L ? 4 : 8;
                // The second argument is log2 of the width, the same exponent deserialize reads
                // from the marker's low four bits: 300 takes 2 bytes and exponent 1, a negative
                // value 8 bytes and exponent 3.
                context.getOutStream().write(setMarker(1, Integer.numberOfTrailingZeros(size)));
                writeAlignedNumber(context.getOutStream(), value, size);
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
            int size = 1 << (marker & 0x0f);
            // A width longer than the bytes left in the buffer is rejected before reading; low
            // bits of 4, for instance, ask for 16 bytes.
            if (size > b_ctx.buffer.remaining())
                throw new IOException("Invalid integer length: " + size);
            // A 16-byte integer keeps its low 8 bytes
            setValue(readAlignedNumber(b_ctx.buffer, size));
            break;
        }
    }

    @Override
    public ElementType getType() {
        return ElementType.INTEGER;
    }
}
