package com.evmerex.jna.cf;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * A CoreFoundation object reference (CFTypeRef). JNA creates return values through the public
 * no-argument constructor.
 */
public class CFType extends PointerType {

	public CFType() {
		super();
	}

	public CFType(Pointer address) {
		super(address);
	}
}
