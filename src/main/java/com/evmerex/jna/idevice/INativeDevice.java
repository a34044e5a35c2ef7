/*
 * Common identity of a device in any mode: ECID, chip ID, board ID and model lookup.
 */
package com.evmerex.jna.idevice;

import com.evmerex.tu.service.Device;

public interface INativeDevice {
    public long getECID();

    public int getChipID();

    public int getBoardID();

    public Device getDevice();
}
