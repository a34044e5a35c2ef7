package com.evmerex.jna.idevice;

import com.evmerex.util.plist.PList;

/**
 * Attach and detach events of normal, recovery and DFU devices. plist is the device's property
 * list, on disconnect the one taken at connect time.
 */
public interface IDeviceNotificationHandler {

    public void onDeviceConnected(IDevice device, PList plist);

    public void onDeviceDisconnected(IDevice device, PList plist);

    public void onRecoveryDeviceConnected(IRecoveryDevice device);

    public void onRecoveryDeviceDisconnected(IRecoveryDevice device);

    public void onDFUDeviceConnected(IDfuDevice device);

    public void onDFUDeviceDisconnected(IDfuDevice device);
}
