/*
 * Drives one device through its connected life: the Python script under stubs/device answers as
 * usbmuxd, and libusbmuxd is pointed at it through the process environment. A
 * DeviceConnectionHandler subclass forwards every connect and disconnect to a queue. The test
 * steers the script by writing commands to its standard input. Each step waits on the queue with a
 * timeout, so a missing event fails the test instead of hanging it. Library path, appHome and
 * socket address are all set before the listener starts.
 */
package com.evmerex.tu.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmerex.jna.cf.LinPropertyList;
import com.evmerex.jna.idevice.IDevice;
import com.evmerex.util.plist.PList;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.PointerByReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A device plugged into the stand-in usbmuxd (stubs/device) reaches DeviceConnectionHandler through
 * DeviceListenerService and the Linux device library, is renamed, and leaves when sent to recovery.
 */
class DeviceListenerServiceTest {
    /**
     * Path, relative to the working directory, handed to the script's attach command.
     */
    private static final String DEVICE = "stubs/device/iPhone10,6.plist";
    /**
     * ECID the attached device reports; the same value names its known-devices file and goes
     * through the binary plist round trip below.
     */
    private static final long ECID = 4886718345L;

    /** libusbmuxd reads USBMUXD_SOCKET_ADDRESS from the process environment on every connect. */
    interface C extends Library {
        /**
         * Bound from libc because System properties never reach the native environment; an
         * overwrite of 1 replaces any value already set.
         */
        int setenv(String name, String value, int overwrite);
    }

    @Test
    void deviceIsPluggedInRenamedAndSentToRecovery() throws Exception {
        // LibraryFinder loads "imobiledevice" and "plist" from jna.library.path, where the program
        // keeps its copies; Debian installs them under their versioned names.
        Path libs = Files.createTempDirectory("devices-libs");
        // NativeLibrary resolves the versioned system names, and getFile gives the resolved file
        // that each unversioned link points to.
        Files.createSymbolicLink(libs.resolve("libimobiledevice.so"), NativeLibrary.getInstance("imobiledevice-1.0").getFile().toPath());
        Files.createSymbolicLink(libs.resolve("libplist.so"), NativeLibrary.getInstance("plist-2.0").getFile().toPath());
        // Prepended so the temporary folder is searched first; an unset property becomes an empty
        // trailing entry.
        System.setProperty("jna.library.path", libs + File.pathSeparator + System.getProperty("jna.library.path", ""));
        if (System.getProperty("appHome") == null) {
            System.setProperty("appHome", Files.createTempDirectory("devices-home").toString());
        }

        // Port 0 lets the script choose a free port; stderr is merged, so the first line read is
        // whatever the script prints first.
        Process stand = new ProcessBuilder("python3", "stubs/device/device.py", "--port", "0").redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(stand.getInputStream(), StandardCharsets.UTF_8));
            Writer in = new java.io.OutputStreamWriter(stand.getOutputStream(), StandardCharsets.UTF_8);
            // Blocks until the first line arrives. The text after the prefix is used as the
            // address as is.
            String address = out.readLine().replace("listening on ", "");
            Native.load("c", C.class).setenv("USBMUXD_SOCKET_ADDRESS", address, 1);

            // Handler threads add and the test thread polls; the blocking queue passes each event
            // across threads in arrival order.
            BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
            DeviceListenerService listener = DeviceListenerService.getInstance();
            // Each override calls super before recording the event, so the handler's own work is
            // already done when the test sees it: the NativeDeviceService registration and the
            // known-devices file checked below.
            listener.setNotificationHandler(new DeviceConnectionHandler() {
                @Override
                public void onDeviceConnected(IDevice device, PList deviceInfo) {
                    super.onDeviceConnected(device, deviceInfo);
                    events.add(new Object[]{device, deviceInfo});
                }

                @Override
                public void onDeviceDisconnected(IDevice device, PList deviceInfo) {
                    super.onDeviceDisconnected(device, deviceInfo);
                    events.add(new Object[]{device, deviceInfo});
                }
            });
            listener.startService();

            // The newline ends the command, and the flush pushes the buffered text to the script.
            in.write("attach " + DEVICE + "\n");
            in.flush();
            // A null after 30 seconds means no connect arrived; assertNotNull turns that into a
            // failure with a message.
            Object[] connected = events.poll(30, TimeUnit.SECONDS);
            assertNotNull(connected, "no attach event");
            IDevice device = (IDevice) connected[0];
            assertEquals(ECID, device.getECID());
            assertEquals("Test iPhone", device.getName());
            assertEquals(32789, device.getChipID());
            assertEquals(14, device.getBoardID());
            assertEquals("5e0f7c2a9b31d4e68a7c0b2f41d9e3a6c8b17f20", device.getUDID());
            assertFalse(device.isWireless());
            // The second slot is the info plist given to the handler, and it carries the same
            // ECID.
            assertEquals(ECID, ((PList) connected[1]).get("UniqueChipID").asLong());
            NativeDeviceService<?> natives = NativeDeviceService.getInstance();
            assertTrue(natives.isConnected(ECID));
            assertTrue(new File(PreferencesService.getInstance().getString("knownDevicesPathFormat"), ECID + ".plist").isFile());

            // A rename made through the registered device shows on the device's next read.
            ((IDevice) natives.device(ECID)).setName("Renamed iPhone");
            // The rename goes through the object NativeDeviceService holds, while the read goes
            // through the device taken from the event.
            assertEquals("Renamed iPhone", device.getName());

            // A binary property list is parsed from its bytes (the ECID holds a byte above 0x7F).
            PointerByReference bin = new PointerByReference();
            IntBuffer length = IntBuffer.allocate(1);
            // Serializes an integer node to binary: bin receives the native buffer, and length
            // receives its size in bytes.
            LinPropertyList.INSTANCE.plist_to_bin(LinPropertyList.INSTANCE.plist_new_uint(ECID), bin, length);
            LinPropertyList.pplist_t parsed = new LinPropertyList.pplist_t();
            // Copies exactly length bytes out of the native buffer and parses them back; the round
            // trip must return the same ECID.
            LinPropertyList.INSTANCE.plist_from_bin(bin.getValue().getByteArray(0, length.get(0)), length.get(0), parsed);
            assertEquals(ECID, parsed.getLong());

            // Sent to recovery mode, the device leaves usbmuxd.
            assertTrue(device.enterRecovery());
            // The next event is the disconnect that follows entering recovery.
            Object[] gone = events.poll(30, TimeUnit.SECONDS);
            assertNotNull(gone, "no detach event");
            // Compares identity, not equality: the disconnect must carry the very PList object
            // from the connect.
            assertTrue(gone[1] == connected[1], "detach carries the info read at attach");
            assertFalse(natives.isConnected(ECID));
            listener.stopService();
            // A stopped listener starts again on a fresh thread.
            listener.startService();
            listener.stopService();
        } finally {
            // The script is asked to end even when an assertion fails.
            stand.destroy();
        }
    }
}
