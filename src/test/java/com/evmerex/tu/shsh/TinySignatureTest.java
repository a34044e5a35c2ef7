/*
 * Builds TinySignature objects from the server's answers to ticket requests and checks what each
 * is identified as: its subclass, ECID, device, and firmware build, version and behavior. The
 * cases are an IM4M ticket for d221ap, an APTicket for n42ap, an OTA ticket, an APTicket with no
 * known digest, and a refused request. Each answer comes from TestTickets, which fetches a
 * manifest from the server and posts it back for signing.
 */
package com.evmerex.tu.shsh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmerex.tu.service.AppleWebService;
import com.evmerex.tu.service.Device;
import com.evmerex.tu.service.StandInServer;
import com.evmerex.tu.service.TestTickets;
import com.evmerex.tu.service.model.DeviceFirmware;
import com.evmerex.util.ManifestUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tickets identified through the digest lookup of the stand-in server. */
class TinySignatureTest {

    @BeforeAll
    static void startServer() throws Exception {
        // Started once for the class; every manifest and answer below comes from this server.
        StandInServer.start();
    }

    /**
     * Fetches the build manifest, asks the server to sign it for the given type and ECID, and
     * parses the whole answer.
     */
    private static TinySignature sign(String model, String build, ManifestUtil.Type type, long ecid) throws Exception {
        return TinySignature.buildSignature(TestTickets.answer(TestTickets.manifest(model, build), type, ecid));
    }

    /**
     * Validity is asserted first, so an invalid ticket fails before any firmware field is
     * compared.
     */
    private static void assertFirmware(TinySignature signature, long ecid, String productType, String build, String version, String behavior) {
        DeviceFirmware firmware = signature.getDeviceFirmware();
        assertTrue(signature.isValid());
        assertEquals(ecid, signature.getEcid());
        assertEquals(productType, firmware.getDevice().getProductType());
        // Build, version and behavior are joined into one string, so a mismatch shows all three at
        // once.
        assertEquals(build + "(" + version + ") " + behavior, firmware.getBuild() + "(" + firmware.getVersion() + ") " + firmware.getBehavior());
    }

    @Test
    void identifiesIM4M() throws Exception {
        TinySignature signature = sign("d221ap", "16C50", ManifestUtil.Type.ERASE, 4886718345L);
        // The d221ap 16C50 answer parses as the IM4M subclass.
        assertTrue(signature instanceof TinySignatureIM4M);
        assertFirmware(signature, 4886718345L, "iPhone10,6", "16C50", "12.1", "Erase");
        assertFalse(signature.isOTA());
    }

    @Test
    void identifiesAPTicket() throws Exception {
        TinySignature signature = sign("n42ap", "14G60", ManifestUtil.Type.UPDATE, 77L);
        // The n42ap 14G60 answer parses as the IMG3 subclass.
        assertTrue(signature instanceof TinySignatureIMG3);
        assertFirmware(signature, 77L, "iPhone5,2", "14G60", "10.3.3", "Update");
    }

    @Test
    void otaUnknownAndRefusedTickets() throws Exception {
        // an OTA's ramdisk is not in the lookup: the firmware is that of its other digests, as OTA
        Device device = Device.getDeviceByProductType("iPhone10,6");
        // The device's first OTA manifest, signed as UPDATE; the ticket still identifies as OTA.
        TinySignature ota = TinySignature.buildSignature(TestTickets.answer(AppleWebService.getInstance().findDeviceAllOTA(device).get(0),
                ManifestUtil.Type.UPDATE, 78L));
        assertFirmware(ota, 78L, "iPhone10,6", "16C50", "12.1", "OTA");
        assertTrue(ota.isOTA() && ota.getDeviceFirmware().isOTA());

        // no digest known: the device from chip and board, the build and behavior unknown
        TinySignature unknown = TinySignature.buildSignature(TestTickets.unknownApTicket(79L));
        // The product type iPhone5,2 comes from chip and board alone.
        assertFirmware(unknown, 79L, "iPhone5,2", "Unknown or Beta", "Unknown", "Unknown");

        TinySignature refused = sign("d221ap", "16A366", ManifestUtil.Type.ERASE, 80L);
        assertEquals(94, refused.getStatus());
        assertFalse(refused.isValid());
        // A refused answer carries DeviceFirmware.UNKNOWN, compared with equals.
        assertEquals(DeviceFirmware.UNKNOWN, refused.getDeviceFirmware());
    }
}
