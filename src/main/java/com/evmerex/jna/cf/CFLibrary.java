package com.evmerex.jna.cf;

import com.evmerex.jna.LibraryFinder;
import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * Bindings for Apple's CoreFoundation (macOS, and Apple Application Support on Windows). INSTANCE
 * is null where the library is not found.
 */
public interface CFLibrary extends Library {
	CFLibrary INSTANCE = LibraryFinder.getCFLibrary();

	/**
	 * The CFSTR macro: a constant string that is never released.
	 */
	CFString __CFStringMakeConstantString(String cStr);

	NativeLong CFStringGetLength(CFString theString);

	NativeLong CFStringGetMaximumSizeForEncoding(NativeLong length, int encoding);

	/**
	 * Returns a Boolean (one byte), nonzero on success.
	 */
	byte CFStringGetCString(CFString theString, byte[] buffer, NativeLong bufferSize, int encoding);

	NativeLong CFDataGetLength(CFData theData);

	Pointer CFDataGetBytePtr(CFData theData);

	/**
	 * format is a CFPropertyListFormat and options a CFOptionFlags, both pointer-sized.
	 */
	CFData CFPropertyListCreateData(CFAllocator allocator, CFPropertyList propertyList, long format, long options,
			PointerByReference error);

	void CFRelease(CFType cf);

	void CFRunLoopRun();
}
