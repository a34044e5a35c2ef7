/*
 * Runs a background thread that registers the notification handler with the native device library;
 * on Linux the thread then stays alive, sleeping, until stopService interrupts it.
 * setNotificationHandler must be called before startService, since run reads the handler when the
 * thread starts.
 */
package com.evmerex.tu.service;

import com.evmerex.jna.idevice.DeviceLibraryRegistry;
import com.evmerex.jna.idevice.IDeviceLibrary;
import com.evmerex.jna.idevice.IDeviceNotificationHandler;
import com.sun.jna.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceListenerService implements Runnable {
    private static Logger log = LoggerFactory.getLogger(DeviceListenerService.class);
    private static DeviceListenerService _instance = new DeviceListenerService();

    public static DeviceListenerService getInstance() {
        return _instance;
    }

    private Thread runner;
    /**
     * Handed to the device library each time a thread runs; null unless set first.
     */
    private IDeviceNotificationHandler handler;

    private DeviceListenerService() {
        init();
    }

    public void setNotificationHandler(IDeviceNotificationHandler handler) {
        this.handler = handler;
    }

    private void init() {
        runner = new Thread(this);
    }

    public void startService() {
        log.debug("Start device listener");
        // A Thread can be started only once, so a listener started before is stopped and a fresh
        // Thread is created.
        if (runner.getState() != Thread.State.NEW) {
            log.debug("Existing device listener... stopping");
            stopService();
            log.debug("Starting new device listener");
            runner = new Thread(this);
        }
        runner.start();
    }

    public void stopService() {
        try {
            log.debug("Interrupting device listener");
            // The interrupt ends the Linux sleep loop, join waits at most six seconds, and any
            // exception from either call is ignored.
            runner.interrupt();
            try {
                log.debug("Waiting 6s for stop confirmation...");
                runner.join(6000);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
        log.debug("Stopped device listener");
    }


    @Override
    public void run() {
        IDeviceLibrary lib = DeviceLibraryRegistry.getDeviceLibrary();
        lib.addNotificationHandler(handler);
        // On Linux, keep this thread alive until it is interrupted
        while (!Thread.interrupted() && Platform.isLinux()) {
            try {
                Thread.sleep(5000);
            } catch (Exception ex) {
                break;
            }
        }
    }
}
