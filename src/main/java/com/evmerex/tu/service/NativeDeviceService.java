/*
 * Tracks attached native devices in a map keyed by ECID, where registering again under the same
 * ECID replaces the earlier device. isConnected is true only for an IDevice that is neither in DFU
 * nor in recovery mode.
 */
package com.evmerex.tu.service;

import com.evmerex.jna.idevice.IDevice;
import com.evmerex.jna.idevice.IDfuDevice;
import com.evmerex.jna.idevice.INativeDevice;
import com.evmerex.jna.idevice.IRecoveryDevice;

import java.util.HashMap;
import java.util.Map;

public class NativeDeviceService<T extends INativeDevice> {

    private static final NativeDeviceService<INativeDevice> instance = new NativeDeviceService<>();

    public static NativeDeviceService<INativeDevice> getInstance() {
        return instance;
    }

    private Map<Long, T> nativeDevices = new HashMap<>();

    private NativeDeviceService() {
    }

    public void register(T device) {
        nativeDevices.put(device.getECID(), device);
    }

    public void deregister(long ecid) {
        nativeDevices.remove(ecid);
    }

    public boolean isConnected(long ecid) {
        if (!nativeDevices.containsKey(ecid)) {
            return false;
        }
        INativeDevice device = nativeDevices.get(ecid);
        // E.g. a DFU device registered under ECID 5 gives false, although it is in the map.
        return !(device instanceof IDfuDevice) && !(device instanceof IRecoveryDevice) && device instanceof IDevice;
    }

    public T device(long ecid) {
        return nativeDevices.get(ecid);
    }

}
