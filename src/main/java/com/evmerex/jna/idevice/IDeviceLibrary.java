package com.evmerex.jna.idevice;

/**
 * A platform's native device library: it tells one handler about devices coming and going.
 */
public interface IDeviceLibrary {

    public void addNotificationHandler(IDeviceNotificationHandler handler);
}
