package com.evmerex.jna.idevice.osx;

import com.evmerex.jna.idevice.win.WinRecoveryDevice;
import com.evmerex.jna.md.MDLibrary;

/**
 * Uses WinRecoveryDevice behaviour unchanged and differs only in type.
 */
public class OSXRecoveryDevice extends WinRecoveryDevice {
	public OSXRecoveryDevice(MDLibrary.am_recovery_device device) {
		super(device);
	}
}
