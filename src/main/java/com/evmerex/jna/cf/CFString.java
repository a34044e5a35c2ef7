package com.evmerex.jna.cf;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

/**
 * A CoreFoundation string reference (CFStringRef).
 */
public class CFString extends CFType {
	/**
	 * kCFStringEncodingUTF8
	 */
	private static final int UTF8 = 0x08000100;

	public CFString() {
	}

	public CFString(Pointer address) {
		super(address);
	}

	/**
	 * Copies the characters out as UTF-8. The buffer holds the largest encoding of the string plus
	 * the terminating zero.
	 */
	public String getString() {
		NativeLong length = CFLibrary.INSTANCE.CFStringGetLength(this);
		NativeLong size = CFLibrary.INSTANCE.CFStringGetMaximumSizeForEncoding(length, UTF8);
		byte[] buffer = new byte[size.intValue() + 1];
		if (CFLibrary.INSTANCE.CFStringGetCString(this, buffer, new NativeLong(buffer.length), UTF8) == 0) {
			return "";
		}
		int end = 0;
		while (end < buffer.length && buffer[end] != 0) {
			end++;
		}
		return new String(buffer, 0, end, StandardCharsets.UTF_8);
	}
}
