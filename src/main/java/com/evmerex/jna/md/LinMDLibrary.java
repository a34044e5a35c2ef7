package com.evmerex.jna.md;

import com.evmerex.jna.LibraryFinder;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

/**
 * Bindings for libimobiledevice on Linux. Every call returns 0 on success. INSTANCE is null on
 * other platforms or when the library is not found.
 */
public interface LinMDLibrary extends Library {
	LinMDLibrary INSTANCE = LibraryFinder.getLMDLibrary();

	/**
	 * idevice_event_type
	 */
	int IDEVICE_DEVICE_ADD = 1;
	int IDEVICE_DEVICE_REMOVE = 2;

	/**
	 * idevice_connection_type
	 */
	int CONNECTION_USBMUXD = 1;

	/**
	 * idevice_t
	 */
	class idevice_int extends PointerType {
		public idevice_int() {
			super();
		}

		public idevice_int(Pointer address) {
			super(address);
		}
	}

	/**
	 * lockdownd_client_t
	 */
	class lockdownd_client_int extends PointerType {
		public lockdownd_client_int() {
			super();
		}

		public lockdownd_client_int(Pointer address) {
			super(address);
		}
	}

	@Structure.FieldOrder({"event", "udid", "conn_type"})
	class idevice_event_t extends Structure {
		public int event;
		public String udid;
		public int conn_type;

		public idevice_event_t() {
		}

		public idevice_event_t(Pointer p) {
			super(p);
			read();
		}
	}

	interface idevice_event_cb_t extends Callback {
		void invoke(idevice_event_t event, Pointer user_data);
	}

	/**
	 * The callback runs on libusbmuxd's listener thread, first for every device already attached.
	 */
	int idevice_event_subscribe(idevice_event_cb_t callback, Pointer user_data);

	int idevice_new(PointerByReference device, String udid);

	int idevice_free(idevice_int device);

	/**
	 * A plain client: no pairing handshake and no session.
	 */
	int lockdownd_client_new(idevice_int device, PointerByReference client, String label);

	int lockdownd_client_free(lockdownd_client_int client);

	/**
	 * A null key reads every value of the domain. The plist node written into value belongs to the
	 * caller.
	 */
	int lockdownd_get_value(lockdownd_client_int client, String domain, String key, PointerByReference value);

	/**
	 * The value node belongs to the request afterwards.
	 */
	int lockdownd_set_value(lockdownd_client_int client, String domain, String key, Pointer value);

	int lockdownd_enter_recovery(lockdownd_client_int client);
}
