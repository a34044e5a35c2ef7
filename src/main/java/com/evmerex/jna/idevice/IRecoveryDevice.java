/*
 * Recovery-mode device: adds serial number and IMEI, leaving recovery and rebooting.
 */
package com.evmerex.jna.idevice;

public interface IRecoveryDevice extends INativeDevice {
    String getSerialNumber();

    String getIMEI();

    boolean exitRecovery();

    void reboot();
}
