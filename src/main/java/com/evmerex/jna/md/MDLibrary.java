/*
 * Maps the MobileDevice C API onto JNA: the structures mirror the native normal-mode device,
 * notification and recovery-device records, the interface methods bind exported functions, and
 * helper methods on am_device and am_recovery_device wrap common calls. The helpers turn Java
 * strings into constant CFStrings through CFLibrary, so both this INSTANCE and CFLibrary.INSTANCE
 * must be non-null before any helper runs. Native callbacks hand these structures in, and callers
 * pass them back to the same library.
 */
package com.evmerex.jna.md;

import com.evmerex.jna.LibraryFinder;
import com.evmerex.jna.cf.CFLibrary;
import com.evmerex.jna.cf.CFPropertyList;
import com.evmerex.jna.cf.CFString;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;

/**
 * Bindings for Apple's MobileDevice library (MobileDevice.framework on macOS,
 * iTunesMobileDevice.dll on Windows). The structures keep the published packed layouts; the
 * program only passes them back to the library. INSTANCE is null where the library is not found.
 */
public interface MDLibrary extends Library {
	/**
	 * Resolved once when the interface is first initialised; every helper method below calls
	 * through it.
	 */
	MDLibrary INSTANCE = LibraryFinder.getMDLibrary();

	/**
	 * A device in normal mode.
	 */
	@Structure.FieldOrder({"unknown0", "device_id", "product_id", "serial", "unknown1", "unknown2", "lockdown_conn", "unknown3"})
	class am_device extends Structure {
		// With ALIGN_NONE no padding is added, so each array's length fixes the offset of every
		// named field after it; changing a size shifts all later fields.
		public byte[] unknown0 = new byte[16];
		public int device_id;
		public int product_id;
		public Pointer serial;
		public int unknown1;
		public byte[] unknown2 = new byte[4];
		public int lockdown_conn;
		public byte[] unknown3 = new byte[8];

		// ALIGN_NONE packs the fields back to back, matching the packed native layout.
		public am_device() {
			super(ALIGN_NONE);
		}

		// A structure built on a pointer is not read by JNA on its own, so read() copies the
		// native fields into the Java ones here.
		public am_device(Pointer p) {
			super(p, ALIGN_NONE);
			read();
		}

		public String udid() {
			// The library creates the identifier string, and getString copies it out as UTF-8.
			return INSTANCE.AMDeviceCopyDeviceIdentifier(this).getString();
		}

		/**
		 * Every value of the default domain. Needs a connection and a session.
		 */
		public CFPropertyList getPropertyList() {
			// A null domain and a null key select every value in the default domain.
			return INSTANCE.AMDeviceCopyValue(this, null, null);
		}

		/**
		 * Every value of the domain, or null when the device has none.
		 */
		public CFPropertyList getPropertyList(String domain) {
			// A null key asks for the whole domain rather than a single value.
			return INSTANCE.AMDeviceCopyValue(this, CFLibrary.INSTANCE.__CFStringMakeConstantString(domain), null);
		}

		public CFPropertyList getActivationInfo() {
			// Reads the single ActivationInfo key from the default domain, since the domain
			// argument is null.
			return INSTANCE.AMDeviceCopyValue(this, null, CFLibrary.INSTANCE.__CFStringMakeConstantString("ActivationInfo"));
		}

		public int setValue(String key, String value) {
			// Key and value both become constant CFStrings in the default domain; the library's
			// status code is returned unchanged.
			return INSTANCE.AMDeviceSetValue(this, null, CFLibrary.INSTANCE.__CFStringMakeConstantString(key),
					CFLibrary.INSTANCE.__CFStringMakeConstantString(value));
		}

		public boolean enterRecovery() {
			// Only a zero status counts as success; any other code becomes false and the code
			// itself is not kept.
			return INSTANCE.AMDeviceEnterRecovery(this) == 0;
		}

		// ByReference makes JNA treat a field of this type as a pointer to the record, the form
		// am_device_notification_callback_info holds.
		public static class ByReference extends am_device implements Structure.ByReference {
			public ByReference() {
			}

			public ByReference(Pointer p) {
				super(p);
			}
		}
	}

	/**
	 * What a device notification reports: msg is 1 when connected, 2 when disconnected and 3 when
	 * unsubscribed.
	 */
	@Structure.FieldOrder({"dev", "msg"})
	class am_device_notification_callback_info extends Structure {
		// Being a ByReference type, this field is followed as a pointer and the device record is
		// read along with the info.
		public am_device.ByReference dev;
		public int msg;

		public am_device_notification_callback_info() {
			super(ALIGN_NONE);
		}

		public am_device_notification_callback_info(Pointer p) {
			super(p, ALIGN_NONE);
			read();
		}
	}

	interface am_device_notification_callback extends Callback {
		/**
		 * arg is handed over as a raw pointer and is not read here.
		 */
		void invoke(am_device_notification_callback_info info, Pointer arg);
	}

	/**
	 * The subscription handle AMDeviceNotificationSubscribe writes back.
	 */
	@Structure.FieldOrder({"unknown0", "unknown1", "unknown2", "callback", "unknown3"})
	class am_device_notification extends Structure {
		public int unknown0;
		public int unknown1;
		public int unknown2;
		// A Callback field is written as a native function pointer, and per JNA the Java object
		// behind it must stay referenced while the library may still call it.
		public am_device_notification_callback callback;
		public int unknown3;

		public am_device_notification() {
			super(ALIGN_NONE);
		}

		public am_device_notification(Pointer p) {
			super(p, ALIGN_NONE);
			read();
		}

		public static class ByReference extends am_device_notification implements Structure.ByReference {
			public ByReference() {
			}

			public ByReference(Pointer p) {
				super(p);
			}
		}
	}

	/**
	 * A device in recovery or DFU mode.
	 */
	@Structure.FieldOrder({"unknown0", "callback", "user_info", "unknown1", "readwrite_pipe", "read_pipe", "write_ctrl_pipe",
			"read_unknown_pipe", "write_file_pipe", "write_input_pipe"})
	class am_recovery_device extends Structure {
		public byte[] unknown0 = new byte[8];
		public am_restore_device_notification_callback callback;
		public Pointer user_info;
		public byte[] unknown1 = new byte[12];
		// An int followed by five single-byte pipe numbers, so the record ends unaligned;
		// ALIGN_NONE keeps those bytes contiguous.
		public int readwrite_pipe;
		public byte read_pipe;
		public byte write_ctrl_pipe;
		public byte read_unknown_pipe;
		public byte write_file_pipe;
		public byte write_input_pipe;

		public am_recovery_device() {
			super(ALIGN_NONE);
		}

		public am_recovery_device(Pointer p) {
			super(p, ALIGN_NONE);
			read();
		}

		/**
		 * Boots into the operating system: auto-boot is switched on before the reboot.
		 */
		public int exitRecovery() {
			// The status of the auto-boot call is not checked; only the reboot's status is
			// returned.
			INSTANCE.AMRecoveryModeDeviceSetAutoBoot(this, (byte) 1);
			return INSTANCE.AMRecoveryModeDeviceReboot(this);
		}

		public int reboot() {
			// Reboots without touching auto-boot, so the current auto-boot setting is kept.
			return INSTANCE.AMRecoveryModeDeviceReboot(this);
		}
	}

	interface am_restore_device_notification_callback extends Callback {
		/**
		 * One callback type serves all four registration slots, each receiving the recovery or DFU
		 * device record.
		 */
		void invoke(am_recovery_device rdev);
	}

	/**
	 * The notification array is the out-parameter through which the subscription handle comes
	 * back; the three int arguments are passed as given.
	 */
	int AMDeviceNotificationSubscribe(am_device_notification_callback callback, int unused0, int unused1, int unused2,
			am_device_notification.ByReference[] notification);

	/**
	 * The four callbacks are, in order, DFU connect, recovery connect, DFU disconnect and recovery
	 * disconnect; userInfo is passed through.
	 */
	int AMRestoreRegisterForDeviceNotifications(am_restore_device_notification_callback dfuConnect,
			am_restore_device_notification_callback recoveryConnect, am_restore_device_notification_callback dfuDisconnect,
			am_restore_device_notification_callback recoveryDisconnect, int unknown0, Pointer userInfo);

	/**
	 * These connection and session calls return the library's status codes, which callers read as
	 * 0 for success in the same way enterRecovery does.
	 */
	int AMDeviceConnect(am_device device);

	int AMDeviceDisconnect(am_device device);

	int AMDeviceStartSession(am_device device);

	int AMDeviceStopSession(am_device device);

	/**
	 * The service handle is written into handle; the last argument is passed as given.
	 */
	int AMDeviceStartService(am_device device, CFString serviceName, NativeLongByReference handle, NativeLong unknown);

	CFString AMDeviceCopyDeviceIdentifier(am_device device);

	CFPropertyList AMDeviceCopyValue(am_device device, CFString domain, CFString key);

	int AMDeviceSetValue(am_device device, CFString domain, CFString key, CFString value);

	int AMDeviceEnterRecovery(am_device device);

	/**
	 * ECIDs come back as 64-bit longs, chip and board IDs as 32-bit ints.
	 */
	long AMRecoveryModeDeviceGetECID(am_recovery_device device);

	int AMRecoveryModeDeviceGetChipID(am_recovery_device device);

	int AMRecoveryModeDeviceGetBoardID(am_recovery_device device);

	CFString AMRecoveryModeDeviceCopySerialNumber(am_recovery_device device);

	CFString AMRecoveryModeDeviceCopyIMEI(am_recovery_device device);

	int AMRecoveryModeDeviceSetAutoBoot(am_recovery_device device, byte autoBoot);

	int AMRecoveryModeDeviceReboot(am_recovery_device device);

	/**
	 * The DFU getters take the same am_recovery_device record as the recovery ones; each mode has
	 * its own set.
	 */
	long AMDFUModeDeviceGetECID(am_recovery_device device);

	int AMDFUModeDeviceGetChipID(am_recovery_device device);

	int AMDFUModeDeviceGetBoardID(am_recovery_device device);
}
