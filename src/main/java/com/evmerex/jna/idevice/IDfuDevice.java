/*
 * Gives a DFU-mode device the same identifier getters and model lookup as every native device.
 */
package com.evmerex.jna.idevice;

import com.evmerex.tu.service.Device;

public interface IDfuDevice extends INativeDevice {
    long getECID();

    int getBoardID();

    int getChipID();

    Device getDevice();
}
