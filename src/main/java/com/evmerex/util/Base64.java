package com.evmerex.util;

/**
 * Base64.java
 * Standard Base64 (RFC 4648) on one line.
 */
public final class Base64 {

	private Base64() {}

	public static String encodeBytes(final byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(final String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
