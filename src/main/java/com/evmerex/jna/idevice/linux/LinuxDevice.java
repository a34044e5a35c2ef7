/*
 * Implements the normal-mode device contract on Linux by asking a lockdown client for values
 * through the native library. Each getter reads one key into a fresh property-list holder. When
 * the call returns nonzero it falls back to an empty string, -1 or true. Full device info is
 * fetched in one call, converted to XML and parsed into a PList. connect, disconnect and the
 * session methods return false without any native call, and startService returns a handle holding
 * zero.
 */
package com.evmerex.jna.idevice.linux;

import com.evmerex.jna.cf.LinPropertyList;
import com.evmerex.jna.idevice.IDevice;
import com.evmerex.jna.md.AMSVC;
import com.evmerex.jna.md.LinMDLibrary;
import com.evmerex.tu.service.Device;
import com.evmerex.util.plist.PList;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxDevice implements IDevice {
    /**
     * Native handles passed in by the caller; every getter uses client, while device is used only
     * by releaseDevice.
     */
    private LinMDLibrary.idevice_int device;
    private LinMDLibrary.lockdownd_client_int client;
    private Logger log = Logger.getLogger("LinuxDeviceLibrary");
    private Device current;

    public LinuxDevice(LinMDLibrary.idevice_int device, LinMDLibrary.lockdownd_client_int client) {
        this.device = device;
        this.client = client;
    }

    /**
     * Frees only the device handle; the lockdown client kept in client is not released here.
     */
    public void releaseDevice() {
        LinMDLibrary.INSTANCE.idevice_free(device);
    }

    @Override
    public PList getDeviceInfo() {
        LinPropertyList.pplist_t pplist = new LinPropertyList.pplist_t();
        try {
            if (LinMDLibrary.INSTANCE.lockdownd_get_value(this.client, null, null, pplist) == 0) {
                PointerByReference pxml = new PointerByReference();
                LinPropertyList.INSTANCE.plist_to_xml(pplist.getPList(), pxml, IntBuffer.allocate(1024768));
                String splist = pxml.getValue().getString(0);
                // The XML text lives in native memory, so it is freed right after getString has
                // copied it.
                Native.free(Pointer.nativeValue(pxml.getValue()));
                PList nplist = new PList();
                nplist.deserialize(splist);
                return nplist;
            } else {
                // A nonzero status returns null; the finally block still runs and frees the
                // holder.
                log.severe("ERROR: get value...");
                return null;
            }
        } catch (Exception e) {
        	log.log(Level.SEVERE, "ERROR: read value...", e);
        } finally {
            // Runs on the success, nonzero-status and exception paths alike.
            LinPropertyList.INSTANCE.plist_free(pplist.getPList());
        }
        // Reached only after an exception, which has already been logged.
        return null;
    }

    @Override
    public boolean enterRecovery() {
        try {
            return LinMDLibrary.INSTANCE.lockdownd_enter_recovery(this.client) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getName() {
        LinPropertyList.pplist_t value = new LinPropertyList.pplist_t();
        // Any nonzero status from lockdownd gives an empty string rather than null.
        if (LinMDLibrary.INSTANCE.lockdownd_get_value(this.client, null, "DeviceName", value) == 0) {
            return value.getString();
        } else {
            return "";
        }
    }

    @Override
    public void setName(String name) {
        // The status of the set call is not checked, so a failed rename returns normally.
        LinMDLibrary.INSTANCE.lockdownd_set_value(this.client, null, "DeviceName", LinPropertyList.INSTANCE.plist_new_string(name));
    }

    @Override
    public String getUDID() {
        LinPropertyList.pplist_t value = new LinPropertyList.pplist_t();
        if (LinMDLibrary.INSTANCE.lockdownd_get_value(this.client, null, "UniqueDeviceID", value) == 0) {
            return value.getString();
        } else {
            return "";
        }
    }

    @Override
    public long getECID() {
        LinPropertyList.pplist_t value = new LinPropertyList.pplist_t();
        // UniqueChipID is read as a long; -1 stands for a failed read.
        if (LinMDLibrary.INSTANCE.lockdownd_get_value(this.client, null, "UniqueChipID", value) == 0) {
            return value.getLong();
        } else {
            return -1;
        }
    }

    @Override
    public int getChipID() {
        LinPropertyList.pplist_t value = new LinPropertyList.pplist_t();
        // ChipID, and BoardId below, are read as long and narrowed to int by the cast.
        if (LinMDLibrary.INSTANCE.lockdownd_get_value(this.client, null, "ChipID", value) == 0) {
            return (int) value.getLong();
        } else {
            return -1;
        }
    }

    @Override
    public int getBoardID() {
        LinPropertyList.pplist_t value = new LinPropertyList.pplist_t();
        if (LinMDLibrary.INSTANCE.lockdownd_get_value(this.client, null, "BoardId", value) == 0) {
            return (int) value.getLong();
        } else {
            return -1;
        }
    }

    @Override
    public Device getDevice() {
        // The model is looked up once from board and chip IDs and kept in current. If the lookup
        // gives null, the next call looks it up again.
        if (this.current == null) {
            this.current = Device.getDevice(getBoardID(), getChipID());
            return this.current;
        } else {
            return this.current;
        }
    }

    @Override
    public boolean isWireless() {
        LinPropertyList.pplist_t value = new LinPropertyList.pplist_t();
        if (LinMDLibrary.INSTANCE.lockdownd_get_value(this.client, null, "HostAttached", value) == 0) {
            // A true HostAttached means attached, so wireless is its negation; a failed read
            // counts as wireless.
            return !value.getBool();
        } else {
            return true;
        }
    }

    @Override
    public boolean disconnect() {
        return false;
    }

    @Override
    public boolean connect() {
        return false;
    }

    @Override
    public boolean startSession() {
        return false;
    }

    @Override
    public boolean stopSession() {
        return false;
    }

    @Override
    public NativeLongByReference startService(AMSVC service) {
        return new NativeLongByReference(new NativeLong(0));
    }
}
