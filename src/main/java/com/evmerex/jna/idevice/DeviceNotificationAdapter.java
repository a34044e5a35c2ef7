/*
 * Gives empty bodies to the six connect and disconnect callbacks for normal, recovery and DFU
 * devices. A subclass then overrides only the events it needs and inherits silent no-ops for the
 * rest.
 */
package com.evmerex.jna.idevice;

import com.evmerex.tu.BaseUtil;
import com.evmerex.util.plist.PList;

public abstract class DeviceNotificationAdapter extends BaseUtil implements IDeviceNotificationHandler {
    public void onDeviceConnected(IDevice device, PList plist) {
    }

    public void onDeviceDisconnected(IDevice device, PList plist) {
    }

    public void onRecoveryDeviceConnected(IRecoveryDevice device) {
    }

    public void onRecoveryDeviceDisconnected(IRecoveryDevice device) {
    }

    public void onDFUDeviceConnected(IDfuDevice device) {
    }

    public void onDFUDeviceDisconnected(IDfuDevice device) {
    }
}
