/*
 * Wraps a plist string and writes it either as an escaped <string> XML element or as a binary
 * object, type 5 for single-byte text or type 6 for two-byte characters. The constructors cache
 * the character count and the UTF-8 and default-charset bytes, which both the binary writer and
 * equals and hashCode rely on.
 */
package com.evmerex.util.plist;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.util.Arrays;

public class StringElement extends AbstractPElement<String> {
	private static final byte[] OPEN_STRING = "<string>".getBytes();
	private static final byte[] CLOSE_STRING = "</string>".getBytes();
	protected static final byte[] EMPTY = "".getBytes();

	/**
	 * len counts Java chars, not bytes; the binary writer compares it with utf8.length to tell
	 * ASCII text from the rest.
	 */
	protected byte[] utf8;
	protected byte[] ascii;
	protected int len;

	public StringElement(String value) {
		super(value);
		try {
			len = value.length();
			utf8 = value.getBytes("UTF-8");
			ascii = value.getBytes();
		} catch (UnsupportedEncodingException ignored) {
			ignored.printStackTrace();
		}
	}

	protected StringElement(SerializationContext context) throws IOException {
		super(context, "");
		try {
			len = value.length();
			utf8 = value.getBytes("UTF-8");
			ascii = value.getBytes();
		} catch (UnsupportedEncodingException ignored) {
			ignored.printStackTrace();
		}
	}

	@Override
	protected void serialize(SerializationContext context) throws IOException {
		switch (context.getMode()) {
		case ZXML:
		case XML:
			context.getOutStream().write(OPEN_STRING);
			// A null value writes an empty element, so null and the empty string look alike in
			// XML.
			context.getOutStream().write(value == null ? EMPTY : escape(value).getBytes("UTF-8"));
			context.getOutStream().write(CLOSE_STRING);
			break;
		case BINARY:
		case ZBINARY:
			// The body is written only when the binary context's add call returns true.
			if (((BinaryContext) context).add(this, context.getOutStream())) {
				int len = value == null ? 0 : this.len;
				int alen = value == null ? 0 : utf8.length;
				// non-ASCII content is written as UTF-16 big-endian
				if (len != alen) {
					// Example: "é" has len 1 but two UTF-8 bytes, so it lands here and is written
					// as a type-6 count of 1 followed by 0x00 0xE9.
					writeCount(context.getOutStream(), 6, len);
					for (int i = 0; i < len; i++) {
						int v = value.charAt(i);
						context.getOutStream().write(v >>> 8 & 0xff);
						context.getOutStream().write(v & 0xff);
					}
				} else {
					writeCount(context.getOutStream(), 5, this.len);
					context.getOutStream().write(ascii);
				}
			}
			break;
		}
	}

	@Override
	protected void deserialize(SerializationContext context) throws IOException {
		switch (context.getMode()) {
		case BINARY:
			BinaryContext binaryContext = ((BinaryContext) context);
			// Only BINARY mode is read; the marker's high nibble gives the type and the low nibble
			// the count, with 0x0F meaning a longer count follows.
			int marker = binaryContext.buffer.get();
			int count = (marker & 0x0f);
			if (count == 0x0F)
				count = readCount(binaryContext.buffer);
			switch ((marker & 0xf0) >> 4) {
			case 0x5: {
				// The count is checked against the bytes left before allocating, so a bad count
				// throws BufferUnderflowException instead of building an oversized array.
				if (count < 0 || count > binaryContext.buffer.remaining())
					throw new BufferUnderflowException();
				byte[] buf = new byte[count];
				binaryContext.buffer.get(buf);
				try {
					String str = new String(buf, "ASCII");
					setValue(str);
				} catch (Exception e) {
				}
				break;
			}
			case 0x6: {
				// Each character takes two bytes, hence the halved limit; getChar reads them in
				// the buffer's byte order.
				if (count < 0 || count > binaryContext.buffer.remaining() / 2)
					throw new BufferUnderflowException();
				char[] buf = new char[count];
				for (int i = 0; i < count; i++)
					buf[i] = binaryContext.buffer.getChar();
				String str =  new String(buf);
				setValue(str);
				break;
			}

			}
			break;
		}
	}

	public ElementType getType() {
		return ElementType.STRING;
	}

	/** Escapes the characters XML text cannot hold as they are. */
	protected static String escape(String text) {
		// & is replaced first so the & of the later &lt; and &gt; is not escaped again: "a<b&c"
		// becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof StringElement)) return false;
		if (!super.equals(o)) return false;

		StringElement that = (StringElement) o;

		// Besides the superclass check, equality needs the same cached count and both byte arrays;
		// hashCode mixes the same three fields.
		if (len != that.len) return false;
		if (!Arrays.equals(ascii, that.ascii)) return false;
		if (!Arrays.equals(utf8, that.utf8)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (utf8 != null ? Arrays.hashCode(utf8) : 0);
		result = 31 * result + (ascii != null ? Arrays.hashCode(ascii) : 0);
		result = 31 * result + len;
		return result;
	}
}
