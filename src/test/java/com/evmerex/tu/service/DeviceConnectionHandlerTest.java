package com.evmerex.tu.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmerex.jna.idevice.IDfuDevice;
import com.evmerex.jna.idevice.IRecoveryDevice;
import com.evmerex.util.plist.PList;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Recovery and DFU devices report only ECID, chip and board: DeviceConnectionHandler writes
 * placeholder info for them unless the device is known from a normal connection.
 */
class DeviceConnectionHandlerTest {

    /** A recovery or DFU device as the native library reports it: an iPhone X. */
    private static <T> T device(Class<T> type, long ecid) {
        Device model = new Device("14", "0x8015", "d221ap", "iPhone X", "iPhone10,6");
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "getECID" -> ecid;
                    case "getChipID" -> 0x8015;
                    case "getBoardID" -> 14;
                    case "getDevice" -> model;
                    default -> null;
                }));
    }

    @Test
    void placeholdersKeepKnownInfoAndReplaceTheirOwn() throws Exception {
        if (System.getProperty("appHome") == null) {
            System.setProperty("appHome", Files.createTempDirectory("devices-home").toString());
        }
        DeviceConnectionHandler handler = new DeviceConnectionHandler();
        DeviceInfoService infos = DeviceInfoService.getInstance();
        long unknown = 0x7000000001L, known = 0x7000000002L;

        // Never seen: a recovery placeholder is written, named by the product type.
        IRecoveryDevice recovery = device(IRecoveryDevice.class, unknown);
        handler.onRecoveryDeviceConnected(recovery);
        PList placeholder = infos.lookup(unknown);
        String udid = placeholder.get("UniqueDeviceID").asString();
        assertTrue(udid.startsWith("FFFFFFFF") && udid.length() == 40, udid);
        assertEquals("Recovery-iPhone10,6", placeholder.get("DeviceName").asString());
        assertEquals("D221AP", placeholder.get("HardwareModel").asString());
        assertEquals("Unknown", placeholder.get("ProductVersion").asString());
        assertTrue(new File(PreferencesService.getInstance().getString("knownDevicesPathFormat"), unknown + ".plist").isFile());
        assertSame(recovery, NativeDeviceService.getInstance().device(unknown));
        assertFalse(NativeDeviceService.getInstance().isConnected(unknown));
        handler.onRecoveryDeviceDisconnected(recovery);

        // The same device back in DFU mode: its own placeholder is replaced.
        handler.onDFUDeviceConnected(device(IDfuDevice.class, unknown));
        PList dfu = infos.lookup(unknown);
        assertEquals("DFU-iPhone10,6", dfu.get("DeviceName").asString());
        assertTrue(dfu.get("UniqueDeviceID").asString().startsWith("FFFFFFFF"));
        assertNotEquals(udid, dfu.get("UniqueDeviceID").asString());

        // Known from a normal connection: recovery and DFU leave the info as it is.
        PList normal = new PList();
        normal.set("UniqueChipID", known);
        normal.set("UniqueDeviceID", "5e0f7c2a9b31d4e68a7c0b2f41d9e3a6c8b17f20");
        normal.set("DeviceName", "Test iPhone");
        normal.set("ProductType", "iPhone10,6");
        normal.set("ProductVersion", "12.1");
        infos.register(normal);
        handler.onRecoveryDeviceConnected(device(IRecoveryDevice.class, known));
        handler.onDFUDeviceConnected(device(IDfuDevice.class, known));
        PList kept = infos.lookup(known);
        assertEquals("Test iPhone", kept.get("DeviceName").asString());
        assertEquals("5e0f7c2a9b31d4e68a7c0b2f41d9e3a6c8b17f20", kept.get("UniqueDeviceID").asString());
        assertEquals("12.1", kept.get("ProductVersion").asString());
    }
}
