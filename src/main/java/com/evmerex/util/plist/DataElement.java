/*
 * Holds raw bytes, built from a byte array, a Base64 string, a ByteBuffer or a file. XML output is
 * the Base64 text cut into lines of 60 characters between data tags. Binary output is a length
 * marker followed by the bytes, and binary reading reads that length and copies that many bytes.
 * Equality compares byte content rather than the array reference.
 */
package com.evmerex.util.plist;

import com.evmerex.util.Base64;
import com.evmerex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds a binary data as byte[].
 *
 */
public class DataElement extends AbstractPElement<byte[]> {
 
    /** XML opening tag */
    private static final byte[] START_DATA = "<data>".getBytes();
    
    /** XML closing tag */
    private static final byte[] CLOSE_DATA = "</data>".getBytes();

    /**
     * Create new instance.
     *
     * @param value Base64 encoded data
     */
    public DataElement(String value) {
        // All whitespace is removed first, so Base64 text spread over indented lines decodes as
        // one block.
        this(Base64.decode(value.replaceAll("\\s+", "")));
    }

    /**
     * Create new instance.
     *
     * @param value data
     */
    public DataElement(ByteBuffer value) {
        // Takes the whole backing array, ignoring position and limit; buffers without an
        // accessible array make array() throw.
        this(value.array());
    }

    /**
     * Create new instance.
     *
     * @param value data
     */
    public DataElement(byte[] value) {
        super(value);
    }

    protected DataElement(SerializationContext context) throws IOException {
    	// Starts with a null value until deserialize sets it.
    	super(context, null);
    }

    /**
     * Create new instance, with data loaded from a file.
     *
     * @param file data input file
     */
    public DataElement(File file) {
        this(FileUtil.readFile(file));
    }

    @Override
    protected void serialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
            case XML:
            case ZXML:
                XMLContext xmlContext = (XMLContext)context;
                String svalue = Base64.encodeBytes(this.value);
                // Any line breaks from the encoder are removed so that chop alone decides the
                // layout.
                svalue = svalue.replaceAll("\\s", "");
                // Lines are chopped at width 60 and indented one level deeper than the data tag.
                String dValue = chop(svalue, 60, xmlContext.indentLevel + 1, xmlContext.indentString);
                context.getOutStream().write(START_DATA);
                context.getOutStream().write(dValue.getBytes());
                // Indentation before the closing tag is written only when the chopped text
                // contains a line break, so short data stays on the tag's line.
                if (dValue.indexOf('\n') > -1) 
                	context.getOutStream().write(doIndent(xmlContext.indentLevel, xmlContext.indentString).getBytes());
                context.getOutStream().write(CLOSE_DATA);
                break;
            case BINARY:
            case ZBINARY:
                if (((BinaryContext)context).add(this, context.getOutStream())) {
                    // A null value is written as a data object of length 0 with no bytes after it.
                    int length = (this.value == null) ? 0 : this.value.length;
                    writeCount(context.getOutStream(), 4, length);
                    if (length > 0) context.getOutStream().write(this.value);
                }
                break;
        }
    }

    @Override
    protected void deserialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
            case BINARY:
                BinaryContext b_ctx = (BinaryContext)context;
                int marker = b_ctx.buffer.get();
                int small = (marker & 0x0f);
                // E.g. a low nibble of 5 means five data bytes follow; 0x0f means the length comes
                // next as its own number.
                int count = (small == 0x0f) ? readCount(b_ctx.buffer) : small;
                // Rejects negative lengths and lengths beyond the bytes left, before the array is
                // allocated.
                if (count < 0 || count > b_ctx.buffer.remaining())
                    throw new IOException("Invalid data length: " + count);
                byte[] data = new byte[count];
                b_ctx.buffer.get(data);
                setValue(data);
                break;
        }
    }

    @Override
    public ElementType getType() {
        return ElementType.DATA;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DataElement)) return false;

        DataElement that = (DataElement) o;

        // Arrays.equals compares contents, so two elements holding equal bytes in different arrays
        // are equal.
        if (!Arrays.equals(value, that.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the parent class hash with the content hash of the bytes, giving 0 for the content
        // part when the value is null.
        int result = super.hashCode();
        result = 31 * result + (this.value != null ? Arrays.hashCode(this.value) : 0);
        return result;
    }
}
