/*
 * Fills the shsh folder and a legacy folder with ticket files, then runs checkStorageDirectory and
 * processLegacy and checks the result. a.shsh and b.shsh, both for ECID 11, become 11.shsh; c.shsh
 * becomes 12.shsh; the legacy d.shsh becomes 13.shsh. e.shsh remains beside the 14.shsh folder.
 * Finally loadStoredSignatures must list every ticket with its ECID, build and behavior.
 */
package com.evmerex.tu.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmerex.tu.shsh.TinySignature;
import com.evmerex.util.FileUtil;
import com.evmerex.util.ManifestUtil;
import com.evmerex.util.plist.PList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Stored SHSH at start: single-ticket files merged per ECID, the legacy folder imported, all listed. */
class StoredSignaturesTest {

    @Test
    void storedSignaturesAtStart() throws Exception {
        // Fresh home for this JVM, so the shsh folder holds no files from other test classes.
        Path appHome = StandInServer.start();
        File shsh = appHome.resolve("shsh").toFile();
        FileUtil.writeFile(new File(shsh, "a.shsh"), ByteBuffer.wrap(TestTickets.ticketFile("d221ap", "16C50", ManifestUtil.Type.ERASE, 11)));
        FileUtil.writeFile(new File(shsh, "b.shsh"), ByteBuffer.wrap(TestTickets.ticketFile("d221ap", "16C50", ManifestUtil.Type.UPDATE, 11)));
        // A ticket whose only digest no firmware has, for ECID 12, written with toZXML.
        FileUtil.writeFile(new File(shsh, "c.shsh"), TestTickets.unknownApTicket(12).toZXML());
        // ECID 14's merged file cannot be written (a folder is in its place): its ticket stays.
        FileUtil.writeFile(new File(shsh, "e.shsh"), ByteBuffer.wrap(TestTickets.ticketFile("d221ap", "16C50", ManifestUtil.Type.ERASE, 14)));
        // A folder named like ECID 14's merged file, so that file cannot be written.
        new File(shsh, "14.shsh").mkdir();
        FileUtil.writeFile(appHome.resolve("legacy/shsh/d.shsh").toFile(),
                ByteBuffer.wrap(TestTickets.ticketFile("n42ap", "14G60", ManifestUtil.Type.ERASE, 13)));

        SignatureService service = SignatureService.getInstance();
        service.checkStorageDirectory();
        service.processLegacy();

        assertEquals(Set.of("11.shsh", "12.shsh", "13.shsh", "14.shsh", "e.shsh"), Set.of(shsh.list()));
        // The folder is removed before the load, and ECID 14's ticket is still expected below.
        new File(shsh, "14.shsh").delete();
        PList merged = new PList(new File(shsh, "11.shsh"));
        assertTrue(merged.contains("16C50", "Erase") && merged.contains("16C50", "Update"));
        // a ticket of unknown build and behavior goes to the Unknown array
        assertEquals(1, new PList(new File(shsh, "12.shsh")).get("Unknown").size());

        Set<String> loaded = service.loadStoredSignatures().stream()
                .map(s -> s.getEcid() + " " + s.getDeviceFirmware().getBuild() + " " + s.getDeviceFirmware().getBehavior())
                .collect(Collectors.toSet());
        // Five entries: two from the merged 11.shsh and one each for ECIDs 12, 13 and 14. The
        // unknown ticket reads back with build Unknown or Beta and behavior Unknown.
        assertEquals(Set.of("11 16C50 Erase", "11 16C50 Update", "12 Unknown or Beta Unknown", "13 14G60 Erase", "14 16C50 Erase"), loaded);
    }
}
