/*
 * Serialises a native property list to binary form and parses those bytes into a Java PList.
 */
package com.evmerex.jna.cf;

import com.evmerex.util.plist.PList;
import com.sun.jna.Pointer;

public class CFPropertyList extends CFType {

	public CFPropertyList() {
	}

	public CFPropertyList(Pointer pointer) {
		super(pointer);
	}

	public PList getPlist() {
		// 200 = binary property list format
		CFData data =
				CFLibrary.INSTANCE.CFPropertyListCreateData(CFAllocator.kCFAllocatorDefault, this,
						200, 0,
						null);
		PList plist = new PList(data.getBuffer());
		// The data came from a Create call, so it is owned here; it is released after getBuffer
		// has copied its bytes into the Java heap.
		CFLibrary.INSTANCE.CFRelease(data);
		return plist;
	}
}
