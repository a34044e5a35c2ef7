/*
 * Describes a device in normal mode: connecting, opening a session, reading its info as a property
 * list, renaming it, sending it to recovery and starting a named service. It adds these to the
 * hardware identifiers it inherits.
 */
package com.evmerex.jna.idevice;

import com.evmerex.jna.md.AMSVC;
import com.evmerex.util.plist.PList;
import com.sun.jna.ptr.NativeLongByReference;

public interface IDevice extends INativeDevice {

    public boolean disconnect();

    public boolean connect();

    public boolean startSession();

    public boolean stopSession();

    public PList getDeviceInfo();

    public boolean enterRecovery();

    public String getName();

    public void setName(String name);

    public String getUDID();

    public boolean isWireless();

    public NativeLongByReference startService(AMSVC service);
}
