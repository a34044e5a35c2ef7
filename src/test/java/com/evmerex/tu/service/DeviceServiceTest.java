package com.evmerex.tu.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmerex.util.plist.PList;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Device models: the device cache, and product types it lacks read from their current firmware. */
class DeviceServiceTest {

    @Test
    void deviceModels() throws Exception {
        StandInServer.start();
        assertEquals("Device{boardId=0x0E, chipId=0x8015, hardwareModel='d221ap', canonicalName='iPhone X (GSM)', productType='iPhone10,6'}",
                Device.getDeviceByProductType("iPhone10,6").toString());
        // iPhone8,1 is in the version data only: its firmware's BuildManifest gives the model
        assertEquals("Device{boardId=0x04, chipId=0x8000, hardwareModel='n71ap', canonicalName='iPhone 6s', productType='iPhone8,1'}",
                Device.getDeviceByProductType("iPhone8,1").toString());
        PList cache = new PList(new File(PreferencesService.getInstance().getString("deviceCachePathFormat")));
        assertEquals("n71ap", cache.get("iPhone8,1", "deviceClass").asString());
    }
}
