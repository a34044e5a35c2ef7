/*
 * Wraps a DFU-mode native device and reads its ECID, board ID and chip ID straight from the native
 * library, returning -1 when a call throws. The model found from board and chip IDs is kept after
 * the first non-null lookup.
 */
package com.evmerex.jna.idevice.win;

import com.evmerex.jna.idevice.IDfuDevice;
import com.evmerex.jna.md.MDLibrary;
import com.evmerex.tu.service.Device;

public class WinDFUDevice implements IDfuDevice {
    private MDLibrary.am_recovery_device device;
    private Device current;

    public WinDFUDevice(MDLibrary.am_recovery_device device) {
        this.device = device;
    }

    @Override
    public long getECID() {
        // Nothing is stored, so every call goes to native code again.
        try {
            return MDLibrary.INSTANCE.AMDFUModeDeviceGetECID(this.device);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int getBoardID() {
        try {
            return MDLibrary.INSTANCE.AMDFUModeDeviceGetBoardID(this.device);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int getChipID() {
        try {
            return MDLibrary.INSTANCE.AMDFUModeDeviceGetChipID(this.device);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public Device getDevice() {
        // A null lookup leaves current null, so the next call retries.
        if (this.current == null) {
            this.current = Device.getDevice(getBoardID(), getChipID());
            return this.current;
        } else {
            return this.current;
        }
    }
}
