/*
 * Checks how ManifestUtil turns a build manifest into a signing request: it picks the build
 * identity whose Info/RestoreBehavior fits the requested type, turns its hex fields into integers
 * and copies over only some components. Helpers build identities and components as plain maps. The
 * first test reads the request back through XML; the second covers a missing identity and
 * components with a partial digest.
 */
package com.evmerex.util;

import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.SerializationMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManifestUtilTest {
    private final ManifestUtil manifestUtil = ManifestUtil.getInstance();

    @Test
    void requestCarriesTheIdentityOfTheBehaviorAndItsDigests() throws Exception {
        // Erase holds only iBSS and Update holds three components, so the UniqueBuildID and
        // components in the request show which identity was chosen.
        PList manifest = new PList();
        manifest.set("BuildIdentities", List.of(
                identity("Erase", new byte[] {1}, Map.of("iBSS", component(new byte[] {9, 9}, null))),
                identity("Update", new byte[] {2}, Map.of(
                        "KernelCache", component(new byte[] {7, 7, 7}, null),
                        "BasebandFirmware", component(new byte[] {5}, null),
                        "RestoreLogo", Map.of("Info", Map.of("Path", "logo"))))));

        PList request = manifestUtil.convertToRequest(manifest, ManifestUtil.Type.UPDATE);
        // The manifest has no ApECID; it is set on the request afterwards and must come back from
        // XML as a string.
        request.set("ApECID", "1234");
        // read back as the signing server gets it
        PList sent = new PList(request.serialize(SerializationMode.XML));
        // The identity holds "0x8960", "0x02" and "0x01" as strings, and the request must carry
        // them as the integers 0x8960, 2 and 1.
        assertEquals(0x8960, sent.get("ApChipID").asInt());
        assertEquals(2, sent.get("ApBoardID").asInt());
        assertEquals(1, sent.get("ApSecurityDomain").asInt());
        assertTrue(sent.get("ApProductionMode").asBool());
        assertArrayEquals(new byte[] {2}, sent.get("UniqueBuildID").asData());
        assertEquals("1234", sent.get("ApECID").asString());
        assertTrue(sent.get("@ApImg4Ticket").asBool());
        // KernelCache keeps Digest and Trusted but not Info. BasebandFirmware is dropped although
        // it has a digest, RestoreLogo has no Digest, and iBSS belongs only to the Erase identity.
        assertArrayEquals(new byte[] {7, 7, 7}, sent.get("KernelCache").get("Digest").asData());
        assertTrue(sent.get("KernelCache").get("Trusted").asBool());
        assertFalse(sent.get("KernelCache").contains("Info"));
        assertFalse(sent.contains("BasebandFirmware"));
        assertFalse(sent.contains("RestoreLogo"));
        assertFalse(sent.contains("iBSS"));

        // Asking for ERASE picks the other identity, so UniqueBuildID is {1} rather than {2}.
        assertArrayEquals(new byte[] {1}, manifestUtil.convertToRequest(manifest, ManifestUtil.Type.ERASE).get("UniqueBuildID").asData());
    }

    /** no identity of the behavior; IMG3 components (partial digests) ask for an APTicket */
    @Test
    void missingBehaviorGivesNullAndPartialDigestsAskForAnApTicket() {
        PList manifest = new PList();
        manifest.set("BuildIdentities", List.of(identity("Update", new byte[] {3},
                Map.of("iBEC", component(new byte[] {4}, new byte[] {6, 6})))));
        // Here no identity has the Erase behavior, and an empty plist has no BuildIdentities at
        // all; both cases give null.
        assertNull(manifestUtil.convertToRequest(manifest, ManifestUtil.Type.ERASE));
        assertNull(manifestUtil.convertToRequest(new PList(), ManifestUtil.Type.UPDATE));

        PList request = manifestUtil.convertToRequest(manifest, ManifestUtil.Type.UPDATE);
        // A component with a PartialDigest turns the ticket key into @APTicket instead of
        // @ApImg4Ticket, and the partial digest is copied too.
        assertTrue(request.get("@APTicket").asBool());
        assertFalse(request.contains("@ApImg4Ticket"));
        assertArrayEquals(new byte[] {6, 6}, request.get("iBEC").get("PartialDigest").asData());
    }

    /**
     * Builds one BuildIdentities entry with hex strings for chip, board and security domain, the
     * behavior and a fixed device class under Info, and the components under Manifest.
     */
    private static Map<String, Object> identity(String behavior, byte[] uniqueBuildId, Map<String, Object> components) {
        Map<String, Object> identity = new HashMap<>();
        identity.put("ApChipID", "0x8960");
        identity.put("ApBoardID", "0x02");
        identity.put("ApSecurityDomain", "0x01");
        identity.put("UniqueBuildID", uniqueBuildId);
        identity.put("Info", Map.of("RestoreBehavior", behavior, "DeviceClass", "n51ap"));
        identity.put("Manifest", components);
        return identity;
    }

    /**
     * The component is always Trusted with an Info path; PartialDigest is put only when given, so
     * a null never shows up as a key.
     */
    private static Map<String, Object> component(byte[] digest, byte[] partialDigest) {
        Map<String, Object> component = new HashMap<>();
        component.put("Digest", digest);
        component.put("Trusted", true);
        component.put("Info", Map.of("Path", "path/to/file"));
        if (partialDigest != null) {
            component.put("PartialDigest", partialDigest);
        }
        return component;
    }
}
