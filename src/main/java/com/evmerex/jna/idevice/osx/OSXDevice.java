/*
 * Runs the Windows device implementation unchanged on macOS; both constructors only forward to the
 * parent, which reads the disk-usage info.
 */
package com.evmerex.jna.idevice.osx;

import com.evmerex.jna.idevice.win.WinDevice;
import com.evmerex.jna.md.MDLibrary;
import com.evmerex.util.plist.PList;

public class OSXDevice extends WinDevice {
	public OSXDevice(MDLibrary.am_device dev) {
		super(dev);
	}
	
	public OSXDevice(MDLibrary.am_device dev, PList deviceInfo) {
		super(dev, deviceInfo);
	}
}
