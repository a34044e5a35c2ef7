/*
 * Creates one IDeviceLibrary for the running operating system on first use and hands that same
 * instance to every later caller.
 */
package com.evmerex.jna.idevice;

import com.evmerex.jna.idevice.linux.LinuxDeviceLibrary;
import com.evmerex.jna.idevice.osx.OSXDeviceLibrary;
import com.evmerex.jna.idevice.win.WinDeviceLibrary;
import com.sun.jna.Platform;

/**
 * Picks the native device library of the running platform, created once.
 */
public class DeviceLibraryRegistry {
    private static IDeviceLibrary library;

    public static synchronized IDeviceLibrary getDeviceLibrary() {
        // The method is synchronized, so two first callers still create only one library; any
        // platform not macOS or Windows gets the Linux one.
        if (library == null) {
            if (Platform.isMac()) {
                library = new OSXDeviceLibrary();
            } else if (Platform.isWindows()) {
                library = new WinDeviceLibrary();
            } else {
                library = new LinuxDeviceLibrary();
            }
        }
        return library;
    }
}
