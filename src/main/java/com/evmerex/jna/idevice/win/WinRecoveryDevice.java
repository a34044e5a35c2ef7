/*
 * Wraps a recovery-mode native device. Identifiers, serial number and IMEI are read through the
 * native library on each call. Exit and reboot act only when the handle is not null. Failures give
 * an empty string or -1, and the model from board and chip IDs is kept once found.
 */
package com.evmerex.jna.idevice.win;

import com.evmerex.jna.cf.CFString;
import com.evmerex.jna.idevice.IRecoveryDevice;
import com.evmerex.jna.md.MDLibrary;
import com.evmerex.tu.service.Device;

public class WinRecoveryDevice implements IRecoveryDevice {
    private MDLibrary.am_recovery_device device;
    private Device current;

    public WinRecoveryDevice(MDLibrary.am_recovery_device device) {
        this.device = device;
    }

    @Override
    public boolean exitRecovery() {
        // True only when the handle exists and the native call returns zero.
        return device != null && device.exitRecovery() == 0;
    }

    @Override
    public void reboot() {
        if (device != null)
            device.reboot();
    }

    @Override
    public String getSerialNumber() {
        // A null serial-number result becomes an empty string; the IMEI getter instead catches any
        // exception.
        CFString sNum = MDLibrary.INSTANCE.AMRecoveryModeDeviceCopySerialNumber(device);
        return sNum == null ? "" : sNum.getString();
    }

    @Override
    public String getIMEI() {
        try {
            return MDLibrary.INSTANCE.AMRecoveryModeDeviceCopyIMEI(device).getString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public long getECID() {
        try {
            return MDLibrary.INSTANCE.AMRecoveryModeDeviceGetECID(device);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int getBoardID() {
        try {
            return MDLibrary.INSTANCE.AMRecoveryModeDeviceGetBoardID(device);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int getChipID() {
        try {
            return MDLibrary.INSTANCE.AMRecoveryModeDeviceGetChipID(device);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public Device getDevice() {
        if (this.current == null) {
            // A null lookup leaves current null, so the next call retries.
            this.current = Device.getDevice(getBoardID(), getChipID());
            return this.current;
        } else {
            return this.current;
        }
    }

    @Override
    public String toString() {
        // Reads the ECID and model each time, e.g. iDevice:-1:null when both fail.
        return "iDevice:" + getECID() + ":" + getDevice();
    }
}
