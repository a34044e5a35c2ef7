/*
 * Runs SignatureService's fetch, prefetch, import and merge paths against the Python server. Each
 * test uses its own ECID, so one test's posts and files are not read by another. Results are read
 * two ways: the list posted under SIGNATURE_FETCHED, taken from one queue the whole class shares,
 * and the ECID's .shsh file under appHome, read through stored(). d221ap 16C50 (12.1) is signed as
 * Erase, Update and two OTA tickets, while 16A366 is refused.
 */
package com.evmerex.tu.service;

import static com.evmerex.tu.service.StandInServer.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmerex.tu.shsh.TinySignature;
import com.evmerex.tu.ui.model.DeviceModelItem;
import com.evmerex.util.FileUtil;
import com.evmerex.util.ManifestUtil;
import com.evmerex.util.plist.PList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Saving, fetching, importing and merging SHSH tickets through SignatureService against the
 * stand-in server.
 */
class SignatureServiceTest {

    /**
     * App data folder returned by StandInServer.start; every .shsh file checked here lies under
     * its shsh folder.
     */
    private static Path appHome;
    private static SignatureService service;
    /**
     * One queue for every SIGNATURE_FETCHED post in the class. nextFetched checks each post's
     * ECID, so a post left over from another ECID fails the test instead of being read as this
     * one.
     */
    private static BlockingQueue<Object[]> fetched;

    @BeforeAll
    static void startServer() throws Exception {
        // Started first, so the system properties it sets are in place before
        // SignatureService.getInstance below.
        appHome = StandInServer.start();
        PreferencesService.getInstance().set("tssFetchCooldown", 10);
        service = SignatureService.getInstance();
        service.checkStorageDirectory();
        // Registered once, before any test fetches, so no post is missed.
        fetched = StandInServer.listen(SignatureService.SIGNATURE_FETCHED);
    }

    /**
     * Minimal info for a DeviceModelItem: name, ECID and product type.
     */
    private static DeviceModelItem item(long ecid, String productType) {
        PList info = new PList();
        info.set("DeviceName", "Test");
        info.set("UniqueChipID", ecid);
        info.set("ProductType", productType);
        return new DeviceModelItem(info);
    }

    @SuppressWarnings("unchecked")
    private static List<TinySignature> nextFetched(long ecid) throws InterruptedException {
        // Payload layout of SIGNATURE_FETCHED: slot 0 holds the signature list and slot 1 the ECID
        // as a Number.
        Object[] payload = next(fetched);
        // longValue makes an Integer and a Long ECID compare alike.
        assertEquals(ecid, ((Number) payload[1]).longValue());
        return (List<TinySignature>) payload[0];
    }

    /**
     * One string per ticket, collected into a set, so equal descriptions merge: the four tickets
     * of saveThenSaveAgain give three strings, because both OTA tickets read the same.
     */
    private static Set<String> describe(List<TinySignature> signatures) {
        return signatures.stream().map(s -> s.getEcid() + " " + s.getDeviceFirmware().getDevice().getProductType() + " "
                + s.getDeviceFirmware().getBuild() + "(" + s.getDeviceFirmware().getVersion() + ") "
                + s.getDeviceFirmware().getBehavior() + (s.isValid() ? "" : " invalid")).collect(Collectors.toSet());
    }

    /**
     * The ECID's file once the fetches before are written: they post before they write, and a fetch
     * for a device with no signed builds queued behind them posts once they are done.
     */
    private static PList stored(long ecid) throws InterruptedException {
        // The product type iPhone0,0 has no signed builds, so this fetch posts an empty list.
        service.fetchSigned(ecid, false, new Device("0x0E", "0x8015", "d221ap", "none signed", "iPhone0,0"));
        assertTrue(nextFetched(ecid).isEmpty());
        // The file is named by the ECID and read afresh on each call.
        return new PList(appHome.resolve("shsh").resolve(ecid + ".shsh").toFile());
    }

    @Test
    void saveThenSaveAgain() throws Exception {
        long ecid = 4886718345L;
        DeviceModelItem item = item(ecid, "iPhone10,6");
        // The name is unique to this test, so its count posts stay apart from fetchOTA's.
        BlockingQueue<Object[]> counted = StandInServer.listen("countedSigned");

        // The prefetch posts its count under the given name, in slot 2. Here it is 4: one Erase,
        // one Update and two OTA tickets.
        service.prefetchSigned(item, true, "countedSigned");
        assertEquals(4, next(counted)[2]);
        service.fetchSigned(ecid, true, item.getDevice());
        List<TinySignature> signatures = nextFetched(ecid);
        assertEquals(4, signatures.size());
        assertEquals(Set.of(ecid + " iPhone10,6 16C50(12.1) Erase", ecid + " iPhone10,6 16C50(12.1) Update",
                ecid + " iPhone10,6 16C50(12.1) OTA"), describe(signatures));
        // stored is called twice, and each call issues its own empty fetch before reading.
        assertTrue(stored(ecid).contains("16C50", "Erase") && stored(ecid).contains("16C50", "Update"));

        // stored builds are skipped, and with them the OTA tickets; the count still holds the OTA manifests
        service.prefetchSigned(item, true, "countedSigned");
        // With 16C50 Erase and Update stored, the count drops from 4 to 2, the two OTA manifests.
        assertEquals(2, next(counted)[2]);
        service.fetchSigned(ecid, true, item.getDevice());
        // Nothing is fetched, so the posted list is empty.
        assertTrue(nextFetched(ecid).isEmpty());
    }

    @Test
    void fetchOTA() throws Exception {
        long ecid = 1001L;
        DeviceModelItem item = item(ecid, "iPhone10,6");
        BlockingQueue<Object[]> counted = StandInServer.listen("countedOTA");

        service.prefetchOTA(item, "countedOTA");
        // prefetchOTA posts its count in slot 1, not in slot 2 as prefetchSigned does.
        assertEquals(2, next(counted)[1]);
        service.fetchOTA(ecid, item.getDevice());
        List<TinySignature> signatures = nextFetched(ecid);
        assertEquals(2, signatures.size());
        // Both tickets are valid OTA tickets, yet describe yields one string because they share
        // build and behavior.
        assertTrue(signatures.stream().allMatch(s -> s.isValid() && s.getDeviceFirmware().isOTA()));
        assertEquals(Set.of(ecid + " iPhone10,6 16C50(12.1) OTA"), describe(signatures));
        // OTA tickets are kept as an array under the build
        assertEquals(2, stored(ecid).get("16C50", "OTA").size());
    }

    @Test
    void fetchOnboardAndRefusedBuild() throws Exception {
        long ecid = 1002L;
        // The model comes from Device.getDeviceByProductType, which DeviceServiceTest checks field
        // by field.
        Device device = Device.getDeviceByProductType("iPhone10,6");

        // Manifest served for d221ap 16C50. containsAll below allows more tickets than the three
        // named.
        service.fetchManifest(ecid, device, TestTickets.manifest("d221ap", "16C50"));
        Set<String> onboard = describe(nextFetched(ecid));
        assertTrue(onboard.containsAll(Set.of(ecid + " iPhone10,6 16C50(12.1) Erase", ecid + " iPhone10,6 16C50(12.1) Update",
                ecid + " iPhone10,6 16C50(12.1) OTA")), onboard.toString());

        // 16A366 is not signed: both tickets are refused, nothing of them is stored
        service.fetchManifest(ecid, device, TestTickets.manifest("d221ap", "16A366"));
        // Only the refused entries are kept from the post.
        List<TinySignature> refused = nextFetched(ecid).stream().filter(s -> !s.isValid()).collect(Collectors.toList());
        assertEquals(2, refused.size());
        // Each refused ticket carries status 94.
        assertTrue(refused.stream().allMatch(s -> s.getStatus() == 94));
        PList stored = stored(ecid);
        assertTrue(stored.contains("16C50", "Erase") && !stored.contains("16A366"));
        // Checks that no file named for ECID -1 was written either.
        assertFalse(appHome.resolve("shsh").resolve("-1.shsh").toFile().exists());
    }

    @Test
    void importSignatureFile() throws Exception {
        long ecid = 2002L;
        File file = appHome.resolve("import.shsh").toFile();
        // Writes the ticket plist in the form a single-ticket file holds it, for ECID 2002.
        FileUtil.writeFile(file, ByteBuffer.wrap(TestTickets.ticketFile("n42ap", "14G60", ManifestUtil.Type.ERASE, ecid)));

        // Parsed straight from the file. storeSignatures then posts them the same way a fetch
        // does, as the next assertion shows.
        List<TinySignature> signatures = TinySignature.buildSignatures(file);
        service.storeSignatures(signatures, ecid);
        assertEquals(Set.of(ecid + " iPhone5,2 14G60(10.3.3) Erase"), describe(nextFetched(ecid)));
        assertTrue(stored(ecid).contains("14G60", "Erase"));
    }

    @Test
    void mergeIntoExistingFile() throws Exception {
        long ecid = 3003L;
        PList old = new PList();
        // Old file: one 16A366 Erase ticket and one entry under Unknown or Beta, written below
        // with toZXML.
        old.set("16A366/Erase/ApImg4Ticket", new byte[] {1});
        old.set("Unknown or Beta/Unknown/ApImg4Ticket", new byte[] {2});
        FileUtil.writeFile(appHome.resolve("shsh").resolve(ecid + ".shsh").toFile(), old.toZXML());

        service.fetchSigned(ecid, false, Device.getDeviceByProductType("iPhone10,6"));
        // Only the two new 16C50 tickets are posted; the old entries show up only in the merged
        // file.
        assertEquals(2, nextFetched(ecid).size());
        PList merged = stored(ecid);
        assertTrue(merged.contains("16A366", "Erase") && merged.contains("16C50", "Erase") && merged.contains("16C50", "Update"));
        // the old "Unknown or Beta" entry moves to the Unknown array
        assertFalse(merged.contains("Unknown or Beta"));
        // The Unknown array holds one element, the ticket from the old entry.
        assertEquals(1, merged.get("Unknown").size());
    }
}
