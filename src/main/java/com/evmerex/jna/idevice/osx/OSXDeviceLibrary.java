/*
 * Adapts the Windows notification library to macOS by swapping in callbacks that build OSX
 * wrappers and by running the Core Foundation run loop after subscribing. Normal-device connects
 * go through the parent's connect-and-session step. The device info is then stored under the UDID
 * hash and passed to the handler. Disconnects remove that entry and hand it on with a new
 * OSXDevice.
 */
package com.evmerex.jna.idevice.osx;

import com.evmerex.jna.cf.CFLibrary;
import com.evmerex.jna.idevice.IDeviceNotificationHandler;
import com.evmerex.jna.idevice.win.WinDeviceLibrary;
import com.evmerex.jna.md.MDLibrary;
import com.evmerex.util.plist.PList;
import com.sun.jna.Pointer;

public class OSXDeviceLibrary extends WinDeviceLibrary {

    /**
     * The parent constructor installs its Windows callbacks first. All four are replaced here,
     * before registration, which happens only in addNotificationHandler.
     */
    public OSXDeviceLibrary() {
        super();
        dfuConnect = new OSXDfuDeviceConnectedCallback();
        recoveryConnect = new OSXRecoveryDeviceConnectedCallback();
        dfuDisconnect = new OSXDfuDeviceDisconnectedCallback();
        recoveryDisconnect = new OSXRecoveryDeviceDisconnectedCallback();
        
    }
    
    @Override
    public void addNotificationHandler(IDeviceNotificationHandler callback) {
    	super.addNotificationHandler(callback);
    	// CFRunLoopRun blocks the calling thread while the run loop runs, so this method does not
    	// return until the loop stops.
    	CFLibrary.INSTANCE.CFRunLoopRun();
    }
    
    @Override
    public void invoke(MDLibrary.am_device_notification_callback_info info, Pointer arg) {
        // Message 1 is handled as a connect and 2 or 3 as a disconnect; any other value is
        // ignored.
        if (info.msg == 1) {
        	if (super.handleConnect(info.dev)) {
	        	String udid = info.dev.udid();
	            OSXDevice device = new OSXDevice(info.dev);
	            PList deviceInfo = device.getDeviceInfo();
	            deviceInfo.set("ActivationInfo", info.dev.getActivationInfo().getPlist().get());
	            // Keyed by the UDID's hash so the disconnect branch can find this same info again.
	            devices.put(udid.intern().hashCode(), deviceInfo);
	            handler.onDeviceConnected(device, deviceInfo);
            }
        } else if (info.msg == 2 || info.msg == 3) {
        	String udid = info.dev.udid();
            // The entry is removed, so each disconnect consumes the info stored at connect.
            PList deviceInfo = devices.remove(udid.intern().hashCode());
            OSXDevice device = new OSXDevice(info.dev, deviceInfo);
            handler.onDeviceDisconnected(device, deviceInfo);
        }
    }

    private class OSXRecoveryDeviceConnectedCallback implements MDLibrary.am_restore_device_notification_callback {

        @Override
        public void invoke(MDLibrary.am_recovery_device rdev) {
            // Recovery and DFU entries are keyed by the native object's hashCode and hold an empty
            // PList, unlike the UDID key used for normal devices.
            devices.put(rdev.hashCode(), new PList());
            handler.onRecoveryDeviceConnected(new OSXRecoveryDevice(rdev));
        }
    }

    private class OSXRecoveryDeviceDisconnectedCallback implements MDLibrary.am_restore_device_notification_callback {

        @Override
        public void invoke(MDLibrary.am_recovery_device rdev) {
            devices.remove(rdev.hashCode());
            handler.onRecoveryDeviceDisconnected(new OSXRecoveryDevice(rdev));
        }
    }

    private class OSXDfuDeviceConnectedCallback implements MDLibrary.am_restore_device_notification_callback {

        @Override
        public void invoke(MDLibrary.am_recovery_device rdev) {
            devices.put(rdev.hashCode(), new PList());
            handler.onDFUDeviceConnected(new OSXDFUDevice(rdev));
        }
    }

    private class OSXDfuDeviceDisconnectedCallback implements MDLibrary.am_restore_device_notification_callback {

        @Override
        public void invoke(MDLibrary.am_recovery_device rdev) {
            devices.remove(rdev.hashCode());
            handler.onDFUDeviceDisconnected(new OSXDFUDevice(rdev));
        }
    }
}
