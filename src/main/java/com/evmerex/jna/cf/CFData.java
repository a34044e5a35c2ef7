/*
 * Wraps a native CFData object and copies its bytes into Java arrays through CFLibrary.INSTANCE.
 */
package com.evmerex.jna.cf;

import com.sun.jna.Pointer;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class CFData extends CFType {

	public CFData(Pointer address) {
		super(address);
	}

	public CFData() {
	}

	public int getLength() {
		return CFLibrary.INSTANCE.CFDataGetLength(this).intValue();
	}

	public byte[] getBytes() {
		Pointer pointer = CFLibrary.INSTANCE.CFDataGetBytePtr(this);
		return pointer.getByteArray(0, getLength());
	}

	public ByteBuffer getBuffer() {
		Pointer pointer = CFLibrary.INSTANCE.CFDataGetBytePtr(this);
		byte[] bytes = pointer.getByteArray(0, getLength());
		return ByteBuffer.wrap(bytes);
	}

	public BigInteger asBigInteger() {
		ByteBuffer buffer = getBuffer();
		// The bytes are read as big-endian two's complement; a negative result gets a leading zero
		// byte, so {0xFF} gives 255 instead of -1.
		BigInteger bi = new BigInteger(buffer.array());
		if (bi.signum() == -1) {
			byte[] data = buffer.array();
			byte[] ndata = new byte[data.length + 1];
			ndata[0] = (byte) 0;
			System.arraycopy(data, 0, ndata, 1, data.length);
			bi = new BigInteger(ndata);
		}
		return bi;
	}
}
