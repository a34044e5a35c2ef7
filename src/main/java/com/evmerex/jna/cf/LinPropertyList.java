/*
 * JNA binding to the Linux plist C library, where every Pointer is a native plist node handle.
 * INSTANCE comes from LibraryFinder.getLPLLib, so it is null outside Linux or when the library is
 * absent, and calls through it then throw NullPointerException. Several functions are declared
 * twice: a deprecated form with JNA ByReference out-parameters, and a form with NIO buffers,
 * String or byte[]. JNA picks the form by argument types, and both bind the same native symbol.
 * pplist_t wraps an out-parameter holding a node and reads typed values from it, and plist_type
 * names the node-type codes.
 */
package com.evmerex.jna.cf;

import com.evmerex.jna.LibraryFinder;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

public interface LinPropertyList extends Library {
	/**
	 * Initialising this interface triggers LibraryFinder's static set-up if it has not run yet.
	 */
	LinPropertyList INSTANCE = LibraryFinder.getLPLLib();

	Pointer plist_new_dict();

	Pointer plist_new_array();

	Pointer plist_new_string(String val);

	/**
	 * Booleans cross as a single byte, here and in plist_set_bool_val.
	 */
	Pointer plist_new_bool(byte val);

	Pointer plist_new_uint(long val);

	Pointer plist_new_real(double val);

	Pointer plist_new_data(byte[] val, long length);

	Pointer plist_new_date(int sec, int usec);

	void plist_free(Pointer plist);

	Pointer plist_copy(Pointer node);

	int plist_array_get_size(Pointer node);

	Pointer plist_array_get_item(Pointer node, int n);

	int plist_array_get_item_index(Pointer node);

	void plist_array_set_item(Pointer node, Pointer item, int n);

	void plist_array_append_item(Pointer node, Pointer item);

	void plist_array_insert_item(Pointer node, Pointer item, int n);

	void plist_array_remove_item(Pointer node, int n);

	int plist_dict_get_size(Pointer node);

	/**
	 * The native iterator is written into iter, and its value is passed back to
	 * plist_dict_next_item, which returns each key and value through the two out-references.
	 */
	void plist_dict_new_iter(Pointer node, PointerByReference iter);

	void plist_dict_next_item(Pointer node, Pointer iter, PointerByReference key, PointerByReference val);

	void plist_dict_get_item_key(Pointer node, PointerByReference key);

	Pointer plist_dict_get_item(Pointer node, String key);

	void plist_dict_set_item(Pointer node, String key, Pointer item);

	void plist_dict_insert_item(Pointer node, String key, Pointer item);

	void plist_dict_remove_item(Pointer node, String key);

	Pointer plist_get_parent(Pointer node);

	int plist_get_node_type(Pointer node);

	void plist_get_key_val(Pointer node, PointerByReference val);

	void plist_get_string_val(Pointer node, PointerByReference val);

	void plist_get_bool_val(Pointer node, java.nio.ByteBuffer val);

	@Deprecated
	void plist_get_uint_val(Pointer node, LongByReference val);

	void plist_get_uint_val(Pointer node, java.nio.LongBuffer val);

	@Deprecated
	void plist_get_real_val(Pointer node, DoubleByReference val);

	void plist_get_real_val(Pointer node, java.nio.DoubleBuffer val);

	@Deprecated
	void plist_get_data_val(Pointer node, PointerByReference val, LongByReference length);

	void plist_get_data_val(Pointer node, PointerByReference val, java.nio.LongBuffer length);

	@Deprecated
	void plist_get_date_val(Pointer node, IntByReference sec, IntByReference usec);

	void plist_get_date_val(Pointer node, java.nio.IntBuffer sec, java.nio.IntBuffer usec);

	void plist_set_type(Pointer node, int val);

	@Deprecated
	void plist_set_key_val(Pointer node, Pointer val);

	void plist_set_key_val(Pointer node, String val);

	@Deprecated
	void plist_set_string_val(Pointer node, Pointer val);

	void plist_set_string_val(Pointer node, String val);

	void plist_set_bool_val(Pointer node, byte val);

	void plist_set_uint_val(Pointer node, long val);

	void plist_set_real_val(Pointer node, double val);

	@Deprecated
	void plist_set_data_val(Pointer node, Pointer val, long length);

	void plist_set_data_val(Pointer node, byte[] val, long length);

	void plist_set_date_val(Pointer node, int sec, int usec);

	@Deprecated
	void plist_to_xml(Pointer plist, PointerByReference plist_xml, IntByReference length);

	void plist_to_xml(Pointer plist, PointerByReference plist_xml, java.nio.IntBuffer length);

	@Deprecated
	void plist_to_bin(Pointer plist, PointerByReference plist_bin, IntByReference length);

	void plist_to_bin(Pointer plist, PointerByReference plist_bin, java.nio.IntBuffer length);

	@Deprecated
	void plist_from_xml(Pointer plist_xml, int length, PointerByReference plist);

	void plist_from_xml(String plist_xml, int length, PointerByReference plist);

	@Deprecated
	void plist_from_bin(Pointer plist_bin, int length, PointerByReference plist);

	void plist_from_bin(byte[] plist_bin, int length, PointerByReference plist);

	/**
	 * JNA passes the Object varargs as C variadic arguments.
	 */
	Pointer plist_access_path(Pointer plist, int length, Object... args);

	byte plist_compare_node_value(Pointer node_l, Pointer node_r);


	/**
	 * Because it extends PointerByReference, it can be passed directly as a node out-parameter;
	 * afterwards getValue holds the node that every helper reads.
	 */
	class pplist_t extends PointerByReference {
		public Pointer getPList() {
			return this.getValue();
		}

		public int getType() {
			return INSTANCE.plist_get_node_type(this.getValue());
		}

		public String getString() {
			try {
				PointerByReference pbr = new PointerByReference();
				INSTANCE.plist_get_string_val(this.getValue(), pbr);
				// Reads the NUL-terminated string at the returned pointer; any exception, such as
				// a NullPointerException when nothing was written, yields an empty string.
				return pbr.getValue().getString(0l);
			} catch (Exception e) {
				return "";
			}
		}

		public long getLong() {
			try {
				// The native call writes one 64-bit value at index 0, which get reads from
				// position 0; any exception returns -9999.
				java.nio.LongBuffer lbr = java.nio.LongBuffer.allocate(16);
				INSTANCE.plist_get_uint_val(this.getValue(), lbr);
				return lbr.get();
			} catch (Exception e) {
				return -9999;
			}
		}

		public boolean getBool() {
			// A single byte receives the value, and any non-zero byte is true; unlike the other
			// readers, exceptions here propagate.
			java.nio.ByteBuffer bbr = java.nio.ByteBuffer.allocate(1);
			INSTANCE.plist_get_bool_val(this.getValue(), bbr);
			return bbr.get() != 0;
		}
	}

	/**
	 * Named node-type codes, 0 through 9, for comparison with getType results.
	 */
	interface plist_type {
		int PLIST_BOOLEAN = 0;
		int PLIST_UINT = 1;
		int PLIST_REAL = 2;
		int PLIST_STRING = 3;
		int PLIST_ARRAY = 4;
		int PLIST_DICT = 5;
		int PLIST_DATE = 6;
		int PLIST_DATA = 7;
		int PLIST_KEY = 8;
		int PLIST_NONE = 9;
	}
}
