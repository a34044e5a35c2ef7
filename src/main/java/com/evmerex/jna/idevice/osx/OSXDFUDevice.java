package com.evmerex.jna.idevice.osx;

import com.evmerex.jna.idevice.win.WinDFUDevice;
import com.evmerex.jna.md.MDLibrary;

/**
 * Uses WinDFUDevice behaviour unchanged and differs only in type.
 */
public class OSXDFUDevice extends WinDFUDevice {
	public OSXDFUDevice(MDLibrary.am_recovery_device device) {
		super(device);
	}
}
