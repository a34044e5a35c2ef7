/*
 * Wraps a Date as a property-list element and converts it to and from two encodings: XML text at
 * second precision, and a binary object whose marker is followed by an 8-byte double of seconds
 * relative to EPOCH_2001. In binary mode the bytes are written only when the context's add returns
 * true.
 */
package com.evmerex.util.plist;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Holds a point in time. XML writes it as ISO 8601 in UTC ("2011-06-01T12:00:00Z"); binary as
 * the seconds since 2001-01-01T00:00:00Z.
 */
public class DateElement extends AbstractPElement<Date> {
    private static final byte[] OPEN_DATE = "<date>".getBytes();
    private static final byte[] CLOSE_DATE = "</date>".getBytes();
    /** 2001-01-01T00:00:00Z in milliseconds since 1970 */
    private static final long EPOCH_2001 = 978307200000L;

    public DateElement(Date value) {
        super(value);
    }

    public DateElement(String value) {
        this(Date.from(Instant.parse(value.trim())));
    }

    protected DateElement(SerializationContext context) throws IOException {
        super(context, null);
    }

    @Override
    protected void serialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
        case ZXML:
        case XML:
            context.getOutStream().write(OPEN_DATE);
            // Milliseconds are dropped before formatting, so a round trip through XML loses any
            // sub-second part.
            context.getOutStream().write(DateTimeFormatter.ISO_INSTANT.format(value.toInstant().truncatedTo(ChronoUnit.SECONDS)).getBytes());
            context.getOutStream().write(CLOSE_DATE);
            break;
        case BINARY:
        case ZBINARY:
            if (((BinaryContext) context).add(this, context.getOutStream())) {
                context.getOutStream().write(setMarker(3, 3));
                // Example: a time 1500 ms after EPOCH_2001 is written as 1.5, and earlier times
                // give negative values.
                context.getOutStream().writeDouble((value.getTime() - EPOCH_2001) / 1000d);
            }
            break;
        }
    }

    @Override
    protected void deserialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
        case BINARY:
            BinaryContext b_ctx = (BinaryContext) context;
            // Skips the marker byte; the next eight bytes are the double.
            b_ctx.buffer.get();
            // Rounding restores whole milliseconds, so 1.5 reads back as EPOCH_2001 + 1500.
            setValue(new Date(EPOCH_2001 + Math.round(b_ctx.buffer.getDouble() * 1000)));
            break;
        }
    }

    @Override
    public ElementType getType() {
        return ElementType.DATE;
    }
}
