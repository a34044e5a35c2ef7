package com.evmerex.jna.idevice.linux;

import com.evmerex.jna.idevice.IDeviceLibrary;
import com.evmerex.jna.idevice.IDeviceNotificationHandler;
import com.evmerex.jna.md.LinMDLibrary;
import com.evmerex.util.plist.PList;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hears libimobiledevice's attach and detach events (on libusbmuxd's listener thread) and forwards
 * them to a single handler. devices maps each attached UDID to its handles and the property list
 * read at attach time.
 */
public class LinuxDeviceLibrary implements IDeviceLibrary, LinMDLibrary.idevice_event_cb_t {
    protected Logger log = LoggerFactory.getLogger(getClass());
    protected IDeviceNotificationHandler handler;
    protected Map<String, Attached> devices = new HashMap<>();

    @Override
    public void addNotificationHandler(IDeviceNotificationHandler callback) {
        // Only one handler is kept. A later call replaces it and subscribes again. This object is
        // passed to native code and must stay reachable while events can arrive.
        handler = callback;
        int error = LinMDLibrary.INSTANCE.idevice_event_subscribe(this, Pointer.NULL);
        if (error != 0) {
            log.error("Unable to subscribe to device events [{}]", error);
        }
    }

    @Override
    public void invoke(LinMDLibrary.idevice_event_t event, Pointer userData) {
        // idevice_new looks devices up over USB only, so network events are left out.
        if (event.conn_type != LinMDLibrary.CONNECTION_USBMUXD) {
            return;
        }
        if (event.event == LinMDLibrary.IDEVICE_DEVICE_ADD) {
            attach(event.udid);
        } else if (event.event == LinMDLibrary.IDEVICE_DEVICE_REMOVE) {
            detach(event.udid);
        }
    }

    /**
     * Opens the device and a plain lockdownd client. A device that cannot be opened or read is
     * logged and the handler is never told.
     */
    private void attach(String udid) {
        PointerByReference ref = new PointerByReference();
        if (LinMDLibrary.INSTANCE.idevice_new(ref, udid) != 0) {
            log.warn("Unable to open device [{}]", udid);
            return;
        }
        LinMDLibrary.idevice_int idevice = new LinMDLibrary.idevice_int(ref.getValue());
        PointerByReference cref = new PointerByReference();
        if (LinMDLibrary.INSTANCE.lockdownd_client_new(idevice, cref, null) != 0) {
            log.warn("Unable to connect to lockdownd on device [{}]", udid);
            LinMDLibrary.INSTANCE.idevice_free(idevice);
            return;
        }
        LinMDLibrary.lockdownd_client_int client = new LinMDLibrary.lockdownd_client_int(cref.getValue());
        LinuxDevice device = new LinuxDevice(idevice, client);
        PList deviceInfo = device.getDeviceInfo();
        if (deviceInfo == null) {
            log.warn("Unable to read device [{}]", udid);
            LinMDLibrary.INSTANCE.lockdownd_client_free(client);
            device.releaseDevice();
            return;
        }
        devices.put(udid, new Attached(device, client, deviceInfo));
        handler.onDeviceConnected(device, deviceInfo);
    }

    /**
     * The attach-time property list is removed and passed to the handler, then the handles are
     * freed.
     */
    private void detach(String udid) {
        Attached attached = devices.remove(udid);
        if (attached == null) {
            return;
        }
        handler.onDeviceDisconnected(attached.device, attached.deviceInfo);
        LinMDLibrary.INSTANCE.lockdownd_client_free(attached.client);
        attached.device.releaseDevice();
    }

    protected static class Attached {
        final LinuxDevice device;
        final LinMDLibrary.lockdownd_client_int client;
        final PList deviceInfo;

        Attached(LinuxDevice device, LinMDLibrary.lockdownd_client_int client, PList deviceInfo) {
            this.device = device;
            this.client = client;
            this.deviceInfo = deviceInfo;
        }
    }
}
