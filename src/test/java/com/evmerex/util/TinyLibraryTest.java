/*
 * Runs TinyLibrary against a RangeServer. Each test writes a libraries plist of packages, library
 * trees and expected SHAs, builds the tree from it and loads it. It then checks which files reach
 * the cache folder and how many bytes were served. jna.library.path points at a fresh temporary
 * folder during each test and gets its old value back afterwards. A repeated build over the same
 * plist shows which libraries are fetched again.
 */
package com.evmerex.util;

import com.evmerex.util.plist.PList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The library fetch at start: the list is read from a local server, the tree built from it and
 * loaded into the cache folder (the first folder of jna.library.path).
 */
class TinyLibraryTest {
    /**
     * The package Type meant to match the running system, chosen from the Platform checks.
     */
    private static final String OWN_TYPE = Platform.isLinux() ? (Platform.is64Bit() ? "NATIVELIN64" : "NATIVELIN")
            : Platform.isMac() ? "NATIVEMAC" : "NATIVEWIN";
    /**
     * Differs from OWN_TYPE on Linux, Mac and Windows, so a package with this type must be
     * skipped.
     */
    private static final String OTHER_TYPE = Platform.isWindows() ? "NATIVEMAC" : "NATIVEWIN";

    @TempDir
    Path cache;
    /**
     * Holds the caller's jna.library.path (null when it was unset) so tearDown can put it back.
     */
    private String jnaPath;
    private RangeServer server;
    /**
     * Names the callback received through loadStarted, in order.
     */
    private final List<String> started = new ArrayList<>();
    private final TinyCallback callback = new TinyCallbackAdapter() {
        @Override
        public void loadStarted(String name) {
            started.add(name);
        }
    };

    @BeforeEach
    void setUp() throws IOException {
        jnaPath = System.getProperty("jna.library.path");
        System.setProperty("jna.library.path", cache.toString());
        server = new RangeServer();
    }

    @AfterEach
    void tearDown() {
        server.close();
        // System.setProperty rejects a null value, so a property that was unset is cleared
        // instead.
        if (jnaPath == null) {
            System.clearProperty("jna.library.path");
        } else {
            System.setProperty("jna.library.path", jnaPath);
        }
    }

    @Test
    void firstStartDownloadsSecondDownloadsNothingAndAChangedFileIsFetchedAgain() throws Exception {
        // Fixed seeds give the same contents on every run, so the listed SHAs always match what
        // the zip holds.
        byte[] imd = random(40000, 1);
        byte[] plist = random(20000, 2);
        // Both files sit in one zip behind libimobiledevice's URL; libplist, its child, has no URL
        // and is taken from that same zip.
        server.files.put("/libs/linux.zip", RangeServer.zip(ZipEntry.DEFLATED, "libimobiledevice.so", imd,
                ZipEntry.DEFLATED, "libplist.so", plist));
        // Packages lists which package keys are read, and the SHA entries sit at the top level
        // under each library's name.
        server.files.put("/libraries.plist", plist("<key>Packages</key><array><string>Own</string></array>"
                + pkg("Own", OWN_TYPE, lib("libimobiledevice", server.url("/libs/linux.zip"), "libimobiledevice.so", null,
                        lib("libplist", null, "libplist.so", null, "")))
                + sha("libimobiledevice", imd) + sha("libplist", plist)).getBytes());

        PList libraries = new PList(TinyHttp.getAndRead(server.url("/libraries.plist")));
        assertTrue(TinyLibrary.build(libraries, callback).loadLibrary(libraries));
        assertArrayEquals(imd, Files.readAllBytes(cache.resolve("libimobiledevice.so")));
        assertArrayEquals(plist, Files.readAllBytes(cache.resolve("libplist.so")));
        assertTrue(started.contains("libimobiledevice"), started.toString());

        // Both cached files match their SHAs, so the second load must not send a single byte.
        long served = server.bytesSent.get();
        assertTrue(TinyLibrary.build(libraries, callback).loadLibrary(libraries));
        assertEquals(served, server.bytesSent.get(), "verified libraries are not downloaded again");

        // A changed libplist.so no longer matches its SHA, so the third load fetches from the
        // server again and restores the file.
        Files.write(cache.resolve("libplist.so"), new byte[] {1, 2, 3});
        assertTrue(TinyLibrary.build(libraries, callback).loadLibrary(libraries));
        assertArrayEquals(plist, Files.readAllBytes(cache.resolve("libplist.so")));
        assertTrue(server.bytesSent.get() > served);
    }

    /** a::b with a child from the inner zip, a plain download whose listed SHA differs, another platform's package */
    @Test
    void nestedZipsMismatchedShaAndOtherPlatforms() throws Exception {
        byte[] nested = random(3000, 3);
        byte[] child = random(2000, 4);
        byte[] direct = random(1000, 5);
        // The inner zip is STORED inside the outer one. "inner.zip::lib/nested.so" names an entry
        // of the inner zip, and the file lands in the cache as nested.so.
        byte[] inner = RangeServer.zip(ZipEntry.STORED, "lib/nested.so", nested, ZipEntry.DEFLATED, "child.so", child);
        server.files.put("/outer.zip", RangeServer.zip(ZipEntry.DEFLATED, "readme.txt", new byte[10], ZipEntry.STORED, "inner.zip", inner));
        server.files.put("/direct.so", direct);
        server.files.put("/foreign.so", random(100, 6));
        // direct lists the SHA of empty data, which its 1000 bytes never match, and the foreign
        // package carries the other platform's type.
        PList libraries = new PList(plist("<key>Packages</key><array><string>Own</string><string>Other</string></array>"
                + pkg("Own", OWN_TYPE, lib("nested", server.url("/outer.zip"), "inner.zip::lib/nested.so", null,
                        lib("nestedChild", null, "child.so", null, ""))
                        + lib("direct", server.url("/direct.so"), null, "renamed.so", ""))
                + pkg("Other", OTHER_TYPE, lib("foreign", server.url("/foreign.so"), null, null, ""))
                + sha("nested", nested) + sha("nestedChild", child) + sha("direct", new byte[0]) + sha("foreign", new byte[0])));

        // Loading still succeeds although direct's SHA does not match; renamed.so comes from its
        // Cache key, and foreign.so is never written.
        assertTrue(TinyLibrary.build(libraries, callback).loadLibrary(libraries));
        assertArrayEquals(nested, Files.readAllBytes(cache.resolve("nested.so")));
        assertArrayEquals(child, Files.readAllBytes(cache.resolve("child.so")));
        assertArrayEquals(direct, Files.readAllBytes(cache.resolve("renamed.so")));
        assertFalse(Files.exists(cache.resolve("foreign.so")));

        long served = server.bytesSent.get();
        assertTrue(TinyLibrary.build(libraries, callback).loadLibrary(libraries));
        // nested and its child now match and are skipped, while direct fails its SHA again, so
        // exactly 1000 more bytes are served.
        assertEquals(served + direct.length, server.bytesSent.get(), "only the library whose SHA differs is fetched again");
    }

    private static byte[] random(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static String plist(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>" + body + "</dict>\n</plist>\n";
    }

    private static String pkg(String name, String type, String libraries) {
        return "<key>" + name + "</key><dict><key>Type</key><string>" + type + "</string><key>Libraries</key><array>"
                + libraries + "</array></dict>";
    }

    /**
     * Leaves out each optional key whose argument is null, and leaves out Children when the string
     * is empty; children are lib strings joined together.
     */
    private static String lib(String name, String url, String file, String cache, String children) {
        return "<dict><key>Name</key><string>" + name + "</string>"
                + (url == null ? "" : "<key>URL</key><string>" + url + "</string>")
                + (file == null ? "" : "<key>File</key><string>" + file + "</string>")
                + (cache == null ? "" : "<key>Cache</key><string>" + cache + "</string>")
                + (children.isEmpty() ? "" : "<key>Children</key><array>" + children + "</array>") + "</dict>";
    }

    /**
     * Gives the expected SHA of the data, stored under the library's name next to Packages.
     */
    private static String sha(String name, byte[] data) {
        return "<key>" + name + "</key><string>" + FileUtil.getSHA(data) + "</string>";
    }
}
