/*
 * Represents a normal-mode device through the native mobile-device library, and through OSXDevice
 * on macOS as well. The constructors hold the device info as a PList and add the disk-usage domain
 * under capacity. The identifier getters then read from that held PList instead of asking the
 * device again. Connect, disconnect, session, recovery, rename and service calls go to the native
 * library on each use and log a warning when it returns nonzero.
 */
package com.evmerex.jna.idevice.win;

import com.evmerex.jna.cf.CFLibrary;
import com.evmerex.jna.cf.CFPropertyList;
import com.evmerex.jna.cf.CFString;
import com.evmerex.jna.idevice.IDevice;
import com.evmerex.jna.md.AMSVC;
import com.evmerex.jna.md.MDLibrary;
import com.evmerex.tu.service.Device;
import com.evmerex.util.plist.PList;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinDevice implements IDevice {
    protected MDLibrary.am_device dev;
    /**
     * Set once in the constructor and only read afterward; setName does not change it, so getName
     * keeps returning the name held at construction.
     */
    protected PList deviceInfo;
    protected Logger log = LoggerFactory.getLogger(getClass());
    protected Device current;

    /**
     * Reads the full property list, then the disk-usage domain; a domain the device does not
     * return becomes an empty PList, so capacity is set either way.
     */
    public WinDevice(MDLibrary.am_device dev) {
        this.dev = dev;
        this.deviceInfo = _getDeviceInfo();
        this.deviceInfo.set("capacity", _getDeviceInfo("com.apple.disk_usage").get());
    }

    /**
     * Reuses the given info without reading it again, but still queries disk usage and writes it
     * into that same PList, which must not be null since set is called on it.
     */
    public WinDevice(MDLibrary.am_device dev, PList deviceInfo) {
        this.dev = dev;
        this.deviceInfo = deviceInfo;
        this.deviceInfo.set("capacity", _getDeviceInfo("com.apple.disk_usage").get());
    }

    @Override
    public boolean enterRecovery() {
        return dev.enterRecovery();
    }

    protected PList _getDeviceInfo() {
        CFPropertyList plist = dev.getPropertyList();
        return plist.getPlist();
    }

    /**
     * A null result for the domain becomes an empty PList instead of null.
     */
    protected PList _getDeviceInfo(String domain) {
        CFPropertyList plist = dev.getPropertyList(domain);
        return plist == null ? new PList() : plist.getPlist();
    }

    @Override
    public PList getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public String getName() {
        // A missing key or a value that is not a String is caught and gives an empty string.
        try {
            return (String) this.deviceInfo.get(new String[]{"DeviceName"}).get();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void setName(String name) {
        try {
            dev.setValue("DeviceName", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getUDID() {
        try {
            return (String) this.deviceInfo.get(new String[]{"UniqueDeviceID"}).get();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public long getECID() {
        try {
            // The cast needs UniqueChipID stored as a Long; any other type, or no value, falls to
            // -1.
            return (Long) this.deviceInfo.get(new String[]{"UniqueChipID"}).get();
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int getChipID() {
        try {
            // ChipID and BoardId must be stored as Integer for the cast; a Long value there throws
            // and gives -1.
            return (Integer) this.deviceInfo.get(new String[]{"ChipID"}).get();
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int getBoardID() {
        try {
            return (Integer) this.deviceInfo.get(new String[]{"BoardId"}).get();
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public Device getDevice() {
        if (this.current == null) {
            this.current = Device.getDevice(getBoardID(), getChipID());
            return this.current;
        } else {
            return this.current;
        }
    }

    @Override
    public boolean isWireless() {
        // Wireless when info exists and HostAttached is either absent or false; null info counts
        // as not wireless.
        return deviceInfo != null &&
                (!deviceInfo.contains("HostAttached") ||
                !deviceInfo.get(new String[]{"HostAttached"}).asBool());
    }

    @Override
    public boolean connect() {
        // Zero means success; any other status is logged with the native object's hash code and
        // gives false.
        if (MDLibrary.INSTANCE.AMDeviceConnect(dev) != 0) {
            log.warn("Unable to connect to device [" + dev.hashCode() + "]");
            return false;
        }
        return true;
    }

    @Override
    public boolean disconnect() {
        if (MDLibrary.INSTANCE.AMDeviceDisconnect(dev) != 0) {
            log.warn("Unable to disconnect from device [" + dev.hashCode() + "]");
            return false;
        }
        return true;
    }

    @Override
    public boolean startSession() {
        if (MDLibrary.INSTANCE.AMDeviceStartSession(dev) != 0) {
            log.warn("Unable to start session on device [" + dev.hashCode() + "]");
            return false;
        }
        return true;
    }

    @Override
    public boolean stopSession() {
        if (MDLibrary.INSTANCE.AMDeviceStopSession(dev) != 0) {
            log.warn("Unable to stop session on device [" + dev.hashCode() + "]");
            return false;
        }
        return true;
    }

    @Override
    public NativeLongByReference startService(AMSVC service) {
        NativeLongByReference handle = new NativeLongByReference();
        NativeLong zero = new NativeLong(0);

        // The service name becomes a constant CFString and is started with zero as the last
        // argument.
        CFString serviceName = CFLibrary.INSTANCE.__CFStringMakeConstantString(service.getName());
        int value = MDLibrary.INSTANCE.AMDeviceStartService(dev, serviceName, handle, zero);

        if (value == 0) {
            log.info("Started service!");
            return handle;
        } else {
            // The status is printed as at least two hex digits, e.g. 14 as 0e and -1 as ffffffff;
            // a new handle holding zero is returned.
            log.info("Error {}", String.format("%02x", value));
            return new NativeLongByReference(zero);
        }
    }
}
