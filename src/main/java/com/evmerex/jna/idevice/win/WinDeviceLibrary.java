/*
 * Receives device notifications from the native library and turns them into handler calls carrying
 * device wrappers. addNotificationHandler stores the handler, subscribes this object for
 * normal-device events and registers four callbacks for DFU and recovery arrivals and departures.
 * Every callback calls the handler, so it must be set before events arrive. On connect a device is
 * first connected and put in a session. Its info, with activation info added, is then stored under
 * its UDID hash and handed over; on disconnect that stored info is removed and reused.
 */
package com.evmerex.jna.idevice.win;

import com.evmerex.jna.idevice.IDeviceLibrary;
import com.evmerex.jna.idevice.IDeviceNotificationHandler;
import com.evmerex.jna.md.MDLibrary;
import com.evmerex.util.plist.PList;
import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinDeviceLibrary implements IDeviceLibrary, MDLibrary.am_device_notification_callback {
    protected IDeviceNotificationHandler handler;
    protected Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Shared by the normal-device and recovery callbacks; recovery entries use the native object's
     * hash as key, and the DFU callbacks here do not touch it.
     */
    protected Map<Integer, PList> devices = new HashMap<>();
    /**
     * Protected so a subclass constructor can replace these callbacks before registration.
     */
    protected MDLibrary.am_restore_device_notification_callback dfuConnect;
    protected MDLibrary.am_restore_device_notification_callback recoveryConnect;
    protected MDLibrary.am_restore_device_notification_callback dfuDisconnect;
    protected MDLibrary.am_restore_device_notification_callback recoveryDisconnect;

    public WinDeviceLibrary() {
        dfuConnect = new WinDfuDeviceConnectedCallback();
        recoveryConnect = new WinRecoveryDeviceConnectedCallback();
        dfuDisconnect = new WinDfuDeviceDisconnectedCallback();
        recoveryDisconnect = new WinRecoveryDeviceDisconnectedCallback();
    }

    @Override
    public void addNotificationHandler(IDeviceNotificationHandler callback) {
        handler = callback;
        // The out array receives the subscription reference, which is not kept once this method
        // returns.
        MDLibrary.am_device_notification.ByReference[] notif = new MDLibrary.am_device_notification.ByReference[1];
        MDLibrary.INSTANCE.AMDeviceNotificationSubscribe(this, 0, 0, 0, notif);
        // Argument order is DFU connect, recovery connect, DFU disconnect, recovery disconnect.
        MDLibrary.INSTANCE.AMRestoreRegisterForDeviceNotifications(dfuConnect, recoveryConnect, dfuDisconnect, recoveryDisconnect, 0, Pointer.NULL);
    }

    @Override
    public void invoke(MDLibrary.am_device_notification_callback_info info, Pointer arg) {
        // Message 1 is a connect and 2 or 3 a disconnect; other values are ignored.
        if (info.msg == 1) {
        	// A device that cannot be connected or put in a session is skipped, so no entry exists
        	// for its later disconnect.
        	if (handleConnect(info.dev)) {		
	        	String udid = info.dev.udid();
	            WinDevice device = new WinDevice(info.dev);
	            PList deviceInfo = device.getDeviceInfo();
	            // This PList is the one the WinDevice holds, so the activation info is seen by the
	            // device, the map and the handler.
	            deviceInfo.set("ActivationInfo", info.dev.getActivationInfo().getPlist().get());
	            devices.put(udid.intern().hashCode(), deviceInfo);
	            handler.onDeviceConnected(device, deviceInfo);
            }
        } else if (info.msg == 2 || info.msg == 3) {
            String udid = info.dev.udid();
            // The entry is removed, so a second disconnect for the same UDID finds null.
            PList deviceInfo = devices.remove(udid.intern().hashCode());
            WinDevice device = new WinDevice(info.dev, deviceInfo);
            handler.onDeviceDisconnected(device, deviceInfo);
        }
    }
    
    /**
     * Connects, then opens a session. Returns false at the first step that fails, and the connect
     * step always runs before the session. A failed session disconnects the device again.
     */
    protected boolean handleConnect(MDLibrary.am_device.ByReference dev) {
    	if (MDLibrary.INSTANCE.AMDeviceConnect(dev) != 0) {
            log.warn("Unable to connect to device [" + dev.hashCode() + "]");
            return false;
        }
    	
    	if (MDLibrary.INSTANCE.AMDeviceStartSession(dev) != 0) {
    		log.warn("Unable to start session on device [" + dev.hashCode() + "]");
    		MDLibrary.INSTANCE.AMDeviceDisconnect(dev);
    		return false;
    	}
    	
    	return true;
    }

    private class WinRecoveryDeviceConnectedCallback implements MDLibrary.am_restore_device_notification_callback {

        @Override
        public void invoke(MDLibrary.am_recovery_device rdev) {
            // Recovery devices get an empty PList keyed by the native object's hash code.
            devices.put(rdev.hashCode(), new PList());
            handler.onRecoveryDeviceConnected(new WinRecoveryDevice(rdev));
        }
    }

    private class WinRecoveryDeviceDisconnectedCallback implements MDLibrary.am_restore_device_notification_callback {

        @Override
        public void invoke(MDLibrary.am_recovery_device rdev) {
            devices.remove(rdev.hashCode());
            handler.onRecoveryDeviceDisconnected(new WinRecoveryDevice(rdev));
        }
    }

    private class WinDfuDeviceConnectedCallback implements MDLibrary.am_restore_device_notification_callback {

        @Override
        public void invoke(MDLibrary.am_recovery_device rdev) {
            // DFU events go straight to the handler with no map entry.
            handler.onDFUDeviceConnected(new WinDFUDevice(rdev));
        }
    }

    private class WinDfuDeviceDisconnectedCallback implements MDLibrary.am_restore_device_notification_callback {

        @Override
        public void invoke(MDLibrary.am_recovery_device rdev) {
            handler.onDFUDeviceDisconnected(new WinDFUDevice(rdev));
        }
    }
}
