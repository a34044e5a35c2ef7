/*
 * Tests PartialZip reading single entries out of a zip, both through RangeServer's HTTP range
 * requests and from local files. One test counts the bytes served, to show that only part of a
 * large zip is fetched. The other covers stored and deflated entries, a trailing zip comment,
 * three kinds of location, a missing entry and a file cut short.
 */
package com.evmerex.util;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PartialZipTest {
    /**
     * About 2.6 KB of repeated XML, so the deflated entry compresses and has to be inflated before
     * it can be compared.
     */
    private static final byte[] MANIFEST = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n"
            + "<dict><key>ProductVersion</key><string>9.3.5</string></dict>\n</plist>\n").repeat(20).getBytes();

    @Test
    void readsOneEntryOverHttpWithoutFetchingTheRest() throws Exception {
        // 300,000 random bytes, stored without compression, push the zip past 300 KB and place the
        // manifest entry near its end. Reading fewer than 100,000 bytes then shows that only the
        // tail and that one entry were fetched.
        byte[] firmware = new byte[300_000];
        new Random(7).nextBytes(firmware);
        byte[] zip = RangeServer.zip(ZipEntry.STORED, "Firmware/all.img", firmware,
                ZipEntry.DEFLATED, "AssetData/boot/BuildManifest.plist", MANIFEST);
        try (RangeServer server = new RangeServer()) {
            server.files.put("/ota.zip", zip);
            PartialZip pzip = new PartialZip(server.url("/ota.zip"));
            assertTrue(pzip.contains("AssetData/boot/BuildManifest.plist"));
            assertArrayEquals(MANIFEST, bytes(pzip.getFile("AssetData/boot/BuildManifest.plist")));
            assertTrue(server.bytesSent.get() < 100_000, "read " + server.bytesSent.get() + " of " + zip.length);
        }
    }

    /** Stored and deflated entries, a commented zip smaller than the tail read, a local file and one cut short, a missing entry or zip */
    @Test
    void storedAndDeflatedEntriesFromSmallZipsAndFiles(@TempDir Path dir) throws Exception {
        byte[] stored = "stored entry".getBytes();
        byte[] plain = RangeServer.zip(ZipEntry.STORED, "a.bin", stored, ZipEntry.DEFLATED, "b.plist", MANIFEST);
        // Nine extra bytes hold a zip comment, so the end record is no longer the file's last 22
        // bytes and the reader has to search for it.
        byte[] zip = Arrays.copyOf(plain, plain.length + 9);
        zip[plain.length - 2] = 9; // the end record's comment length: "a comment" follows it
        System.arraycopy("a comment".getBytes(), 0, zip, plain.length, 9);
        Path file = dir.resolve("small.zip");
        Files.write(file, zip);
        try (RangeServer server = new RangeServer()) {
            server.files.put("/small.zip", zip);
            for (String location : new String[] {server.url("/small.zip"), file.toString(), "file://" + file}) {
                PartialZip pzip = new PartialZip(location);
                assertArrayEquals(stored, bytes(pzip.getFile("a.bin")), location);
                assertArrayEquals(MANIFEST, bytes(pzip.getFile("b.plist")), location);
                assertFalse(pzip.contains("c.txt"), location);
                assertNull(pzip.getFile("c.txt"), location);
            }
            // An unserved path gets a 404; the helpers then return no headers and a last-modified
            // of 0.
            assertTrue(TinyHttp.getHeaders(server.url("/gone.zip")).isEmpty());
            assertEquals(0, TinyHttp.fetchLastModified(server.url("/gone.zip")));
        }
        // The zip is opened while whole and then cut to 45 bytes. a.bin's data starts at 35 (a
        // 30-byte local header plus the 5-byte name) and runs 12 bytes to 47, so the read comes up
        // short.
        PartialZip pzip = new PartialZip(file.toString());
        Files.write(file, Arrays.copyOf(zip, 45));
        assertNull(pzip.getFile("a.bin"), "a file cut short within the entry");
    }

    /**
     * Reads through a duplicate, so the caller's buffer keeps its position.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return data;
    }
}
