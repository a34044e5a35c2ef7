/*
 * Holds a plist UID as a UUID whose low 64 bits carry the number, written as text inside <uid> in
 * XML modes or as a type-8 binary object. Reading handles only BINARY mode and rebuilds the UUID
 * with zero high bits.
 */
package com.evmerex.util.plist;

import java.io.IOException;
import java.math.BigInteger;
import java.util.UUID;

public class UIDElement extends AbstractPElement<UUID> {
	private static final byte[] OPEN_UID = "<uid>".getBytes();
	private static final byte[] CLOSE_UID = "</uid>".getBytes();

	public UIDElement() {
	}

	public UIDElement(UUID value) {
		super(value);
	}

	protected UIDElement(SerializationContext context) throws IOException {
		super(context, null);
	}

	public UIDElement(String value) {
		super(UUID.fromString(value));
	}

	@Override
	protected void serialize(SerializationContext context) throws IOException {
		switch (context.getMode()) {
		case ZXML:
		case XML:
			context.getOutStream().write(OPEN_UID);
			context.getOutStream().write(value==null ? "".getBytes() : value.toString().getBytes());
			context.getOutStream().write(CLOSE_UID);
			break;
		case BINARY:
		case ZBINARY:
			if (((BinaryContext) context).add(this, context.getOutStream())) {
				// The UID number is held in the UUID's low bits and written in 1, 2, 4 or 8 bytes
				long uid = value == null ? 0 : value.getLeastSignificantBits();
				int length = 1 << getTwoPower(getByteSize(uid));
				// The marker's low nibble stores length minus one, so a 4-byte UID gets nibble 3.
				context.getOutStream().write(setMarker(0x8, length - 1));
				writeAlignedNumber(context.getOutStream(), uid, length);
			}
			break;
		}
	}

	@Override
	protected void deserialize(SerializationContext context) throws IOException {
		switch (context.getMode()) {
		case BINARY:
			BinaryContext binaryContext = ((BinaryContext) context);
			int marker = binaryContext.buffer.get();
			// This reverses the marker encoding: nibble 3 means 4 bytes, and counts above 4 are
			// rejected.
			int count = (marker & 0xf) + 1;
			if (count > 4)
				throw new RuntimeException("parseUID: unsupported byte count: " + count);
			byte[] uid = new byte[count];
			binaryContext.buffer.get(uid);
			// BigInteger with signum 1 reads the bytes as an unsigned big-endian number: 0x01 0x02
			// gives 258.
			setValue(new UUID(0, new BigInteger(1, uid).longValue()));
			break;

		}
	}

	public ElementType getType() {
		return ElementType.UID;
	}

}
