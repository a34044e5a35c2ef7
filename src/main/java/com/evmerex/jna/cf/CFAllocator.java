package com.evmerex.jna.cf;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * A CoreFoundation allocator reference (CFAllocatorRef).
 */
public class CFAllocator extends PointerType {
	/**
	 * CoreFoundation defines kCFAllocatorDefault as NULL: the current default allocator.
	 */
	public static final CFAllocator kCFAllocatorDefault = new CFAllocator(Pointer.NULL);

	public CFAllocator() {
		super();
	}

	public CFAllocator(Pointer address) {
		super(address);
	}
}
