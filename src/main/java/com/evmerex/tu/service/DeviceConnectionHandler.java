/*
 * Turns attach and detach events for normal, recovery and DFU connections into application state
 * and notifications. On connect it builds a DeviceModelItem, caches it by ECID, registers the
 * native device and its info record, and then posts ON_DEVICE_CONNECTED. On disconnect it
 * deregisters by ECID, drops the cached item and posts ON_DEVICE_DISCONNECTED with it. Recovery
 * and DFU records are looked up by ECID and filled with placeholder values when they carry no real
 * data of their own.
 */
package com.evmerex.tu.service;

import com.evmerex.jna.idevice.DeviceNotificationAdapter;
import com.evmerex.jna.idevice.IDevice;
import com.evmerex.jna.idevice.IDfuDevice;
import com.evmerex.jna.idevice.IRecoveryDevice;
import com.evmerex.notification.TinyNotification;
import com.evmerex.tu.ui.model.DeviceModelItem;
import com.evmerex.util.plist.PList;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DeviceConnectionHandler extends DeviceNotificationAdapter {
    private static final TinyNotification tiny = TinyNotification.getInstance();
    private NativeDeviceService nativeDeviceService = NativeDeviceService.getInstance();
    private DeviceInfoService deviceInfoService = DeviceInfoService.getInstance();

    /**
     * Maps each ECID to the item last posted for it, so the disconnect handlers can give listeners
     * that same object; a reconnect with the same ECID replaces the entry.
     */
    private Map<Long, DeviceModelItem> deviceCache = new HashMap<Long, DeviceModelItem>();

    public static final String ON_DEVICE_CONNECTED = "onDeviceConnected";
    public static final String ON_DEVICE_DISCONNECTED = "onDeviceDisconnected";
    public static final String ON_DEVICE_UPDATED = "onDeviceUpdated";

	@Override
	public void onDeviceConnected(IDevice device, PList deviceInfo) {
        log.info("Adding [{}] [{}] [{}] [{}]", device.getName(), device.getECID(), device.getUDID(), device.isWireless());

        DeviceModelItem item = new DeviceModelItem(deviceInfo);
        deviceCache.put(device.getECID(), item);

        nativeDeviceService.register(device);
        deviceInfoService.register(deviceInfo);

        // Posting comes last, so listeners find the device already cached and registered.
        tiny.postNotification(ON_DEVICE_CONNECTED, item);
	}

    @Override
    public void onDeviceDisconnected(IDevice device, PList deviceInfo) {
        // Read from the connect-time info: a device that is gone may no longer answer.
        long ecid = deviceInfo.get("UniqueChipID").asLong();
        log.info("Removing [{}] [{}] [{}] [{}]", device.getName(), device.getECID(), device.getUDID(), device.isWireless());

        // Uses the ECID from the connect-time record, the same key the item was cached under.
        nativeDeviceService.deregister(ecid);

        // If this ECID was never cached, remove returns null and the notification carries null.
        DeviceModelItem item = deviceCache.remove(ecid);
        tiny.postNotification(ON_DEVICE_DISCONNECTED, item);
    }

    @Override
    public void onRecoveryDeviceConnected(IRecoveryDevice device) {
        log.info("Adding [{}] [{}]", device.getECID(), device.getDevice());

        PList lookup = deviceInfoService.lookup(device.getECID());
        // The record is filled only when it holds a single entry or carries an ID beginning with
        // FFFFFFFF, the prefix given to IDs made up here, so a record saved from a normal
        // connection keeps its real values.
        if (lookup.size() == 1 || (lookup.contains("UniqueDeviceID") && lookup.get("UniqueDeviceID").asString().startsWith("FFFFFFFF"))) {
            lookup.set("ChipID", device.getChipID());
            lookup.set("BoardId", device.getBoardID());
            lookup.set("ProductType", device.getDevice().getProductType());
            lookup.set("HardwareModel", device.getDevice().getHardwareModel().toUpperCase());
            // The prefix plus the 32 hex digits of a random UUID gives a 40-character ID, and a
            // new one is made on every connect that reaches this branch.
            lookup.set("UniqueDeviceID", "FFFFFFFF" + UUID.randomUUID().toString().toUpperCase().replaceAll("-", ""));
            lookup.set("ProductVersion", "Unknown");
            lookup.set("BuildVersion", "Unknown");
            lookup.set("SerialNumber", "Unknown");
            lookup.set("DeviceName", "Recovery-" + device.getDevice().getProductType());
            lookup.set("HostAttached", true);
        }
        deviceInfoService.register(lookup);

        DeviceModelItem item = new DeviceModelItem(lookup);

        nativeDeviceService.register(device);
        deviceCache.put(device.getECID(), item);

        tiny.postNotification(ON_DEVICE_CONNECTED, item);
    }

    @Override
    public void onRecoveryDeviceDisconnected(IRecoveryDevice device) {
        log.info("Removing [{}] [{}]", device.getECID(), device.getDevice());

        // Deregisters by the same ECID that the connect handler used as the cache key.
        nativeDeviceService.deregister(device.getECID());

        DeviceModelItem item = deviceCache.remove(device.getECID());
        tiny.postNotification(ON_DEVICE_DISCONNECTED, item);
    }

    @Override
    public void onDFUDeviceConnected(IDfuDevice device) {
        log.info("Adding [{}] [{}]", device.getECID(), device.getDevice());

        PList lookup = deviceInfoService.lookup(device.getECID());
        // Follows the same fill rule as the recovery handler; only the DeviceName prefix differs.
        if (lookup.size() == 1 || (lookup.contains("UniqueDeviceID") && lookup.get("UniqueDeviceID").asString().startsWith("FFFFFFFF"))) {
            lookup.set("ChipID", device.getChipID());
            lookup.set("BoardId", device.getBoardID());
            lookup.set("ProductType", device.getDevice().getProductType());
            lookup.set("HardwareModel", device.getDevice().getHardwareModel().toUpperCase());
            lookup.set("UniqueDeviceID", "FFFFFFFF" + UUID.randomUUID().toString().toUpperCase().replaceAll("-", ""));
            lookup.set("ProductVersion", "Unknown");
            lookup.set("BuildVersion", "Unknown");
            lookup.set("SerialNumber", "Unknown");
            lookup.set("DeviceName", "DFU-" + device.getDevice().getProductType());
            lookup.set("HostAttached", true);
        }
        deviceInfoService.register(lookup);

        DeviceModelItem item = new DeviceModelItem(lookup);

        nativeDeviceService.register(device);
        deviceCache.put(device.getECID(), item);

        tiny.postNotification(ON_DEVICE_CONNECTED, item);
    }

    @Override
    public void onDFUDeviceDisconnected(IDfuDevice device) {
        log.info("Removing [{}] [{}]", device.getECID(), device.getDevice());

        nativeDeviceService.deregister(device.getECID());

        DeviceModelItem item = deviceCache.remove(device.getECID());
        tiny.postNotification(ON_DEVICE_DISCONNECTED, item);
    }
}
