/*
 * Opaque JNA pointer type for a native run loop handle; it adds no behaviour.
 */
package com.evmerex.jna.cf;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public class CFRunLoop extends PointerType {
	public CFRunLoop() {
		super();
	}

	protected CFRunLoop(Pointer address) {
		super(address);
	}
}
