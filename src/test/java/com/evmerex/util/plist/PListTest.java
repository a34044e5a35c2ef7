package com.evmerex.util.plist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmerex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PListTest {

    /** Runs python3's plistlib on the script, feeding it input, and returns what it prints. */
    private static byte[] python(String script, byte[] input) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("python3", "-c", "import plistlib, sys, datetime\n" + script).start();
        process.getOutputStream().write(input);
        process.getOutputStream().close();
        byte[] out;
        try (InputStream in = process.getInputStream()) {
            out = in.readAllBytes();
        }
        assertEquals(0, process.waitFor(), new String(process.getErrorStream().readAllBytes()));
        return out;
    }

    // Every cache and SHSH file is written with toZXML and read back with new PList(File).
    @Test
    void gzipCacheFileReadsBack(@TempDir Path dir) throws Exception {
        PList saved = new PList();
        saved.set("1234/9A334/Erase", new PList("<?xml version=\"1.0\"?><plist><dict><key>ApImg4Ticket</key>"
                + "<data>AAEC</data></dict></plist>").get());
        File file = dir.resolve("1234.shsh").toFile();
        FileUtil.writeFile(file, saved.toZXML());

        byte[] raw = FileUtil.readFile(file);
        assertEquals(0x1f, raw[0] & 0xff);
        assertEquals(0x8b, raw[1] & 0xff);
        PList read = new PList(file);
        assertEquals(saved, read);
        assertArrayEquals(new byte[] {0, 1, 2}, read.get("1234/9A334/Erase/ApImg4Ticket").asData());
    }

    // A device's property list comes as a binary plist (CFPropertyList.getPlist).
    @Test
    void binaryDevicePlistReads() throws Exception {
        byte[] bplist = python("sys.stdout.buffer.write(plistlib.dumps({'DeviceName': 'Tom & Jerry', "
                + "'UniqueChipID': 1234567890123, 'ChipID': 35168, 'HostAttached': True, "
                + "'ProductType': 'iPhone5,1', 'capacity': {'TotalDiskCapacity': 16000000000, 'Ratio': 0.5}, "
                + "'Activated': datetime.datetime(2020, 1, 2, 3, 4, 5), 'Cert': b'\\x00\\xff', "
                + "'Ref': plistlib.UID(300), 'Backup': bytes(70000)}, fmt=plistlib.FMT_BINARY))",
                new byte[0]);
        PList info = new PList(ByteBuffer.wrap(bplist));

        assertEquals("Tom & Jerry", info.get("DeviceName").get());
        assertEquals(1234567890123L, info.get("UniqueChipID").asLong());
        assertEquals(35168, (int) info.get("ChipID").get());
        assertTrue(info.get("HostAttached").asBool());
        assertEquals(16000000000L, info.get("capacity/TotalDiskCapacity").asLong());
        assertEquals(0.5, info.get("capacity/Ratio").asDouble());
        assertEquals(1577934245000L, info.get("Activated").asDate().getTime());
        assertArrayEquals(new byte[] {0, (byte) 0xff}, info.get("Cert").asData());
        // A UID keeps its number, and a count past 65535 its size, when we write the plist again.
        assertEquals("300 70000", new String(python("d = plistlib.loads(sys.stdin.buffer.read())\n"
                + "print(d['Ref'].data, len(d['Backup']), end='')", info.serialize(SerializationMode.BINARY))));
    }

    // DeviceService reads build manifests by path and fills its device cache with setPath.
    @Test
    void pathReadAndWrite() {
        PList manifest = new PList("<plist><dict><key>BuildIdentities</key><array>"
                + "<dict><key>ApBoardID</key><string>0x00</string><key>Info</key><dict><key>DeviceClass</key><string>n41ap</string></dict></dict>"
                + "<dict><key>ApBoardID</key><string>0x02</string></dict></array></dict></plist>");
        assertEquals("0x00", manifest.get("BuildIdentities[0]/ApBoardID").asString());
        assertEquals("0x02", manifest.get("BuildIdentities[1]/ApBoardID").asString());
        assertEquals("n41ap", manifest.get("BuildIdentities[0]/Info/DeviceClass").asString());
        assertEquals("BuildIdentities[0]/Info/DeviceClass", manifest.get("BuildIdentities[0]/Info/DeviceClass").path().getFullPath());
        assertNull(manifest.get("Missing/ApBoardID"));
        assertNull(manifest.get("Missing[0]/ApBoardID"));
        assertFalse(manifest.contains("Missing[0]/ApBoardID"));
        assertFalse(manifest.contains("BuildIdentities[2]"));
        assertEquals(2, manifest.get("BuildIdentities").size());

        PList cache = new PList();
        cache.setPath("0x00", "iPhone5,1", "BoardId");
        cache.setPath("n41ap", "iPhone5,1", "DeviceClass");
        assertEquals("0x00", cache.get("iPhone5,1", "BoardId").get());
        assertEquals("n41ap", new PList(cache.toXML()).get("iPhone5,1/DeviceClass").get());
        assertTrue(cache.contains("iPhone5,1", "BoardId"));
        assertFalse(cache.contains("iPhone5,1", "ChipId"));
        assertFalse(cache.contains("iPhone6,1"));
        assertNull(cache.get("iPhone6,1"));

        cache.remove("iPhone5,1/BoardId");
        assertEquals(List.of("DeviceClass"), List.copyOf(cache.get("iPhone5,1").keys()));
        assertNull(cache.remove("iPhone6,1"));

        // Without a value, set gives the container at the end of the path, made if missing.
        assertSame(cache.get("iPhone5,1"), cache.set("iPhone5,1"));
        assertEquals("iPhone6,1/Info", cache.set("iPhone6,1/Info").path().getFullPath());
        assertEquals(List.of("DeviceClass"), List.copyOf(cache.get("iPhone5,1").keys()));

        // Each stored Boolean knows its own place.
        cache.set("iPhone5,1/Hidden", true);
        cache.set("iPhone6,1/Hidden", true);
        assertEquals(List.of("iPhone5,1/Hidden", "iPhone6,1/Hidden"),
                cache.findRegex("true").stream().map(found -> found.path().getFullPath()).collect(Collectors.toList()));

        cache.remove();
        assertTrue(cache.empty());
    }

    // Binary plists share equal objects through references; each place must still get its own
    // parent, and what we write must be a bplist another reader takes.
    @Test
    void binaryReferences() throws Exception {
        byte[] bplist = python("sys.stdout.buffer.write(plistlib.dumps({'Assets': ["
                + "{'Build': '10A1', 'SupportedDevices': ['iPhone5,1', 'iPhone5,2']},"
                + "{'Build': '10A2', 'SupportedDevices': ['iPhone5,1']}], "
                + "'Many': list(range(300)), 'Big': -5, 'Text': 'caf\\u00e9'}, fmt=plistlib.FMT_BINARY))", new byte[0]);
        PList catalog = new PList(bplist);

        List<String> builds = catalog.findRegex("^iPhone5,1$").stream()
                .map(found -> found.parent().parent().get("Build").asString())
                .collect(Collectors.toList());
        assertEquals(List.of("10A1", "10A2"), builds);
        assertEquals(299, catalog.get("Many[299]").asInt());
        assertEquals(-5, catalog.get("Big").asInt());
        assertEquals("café", catalog.get("Text").asString());

        // Our binary and gzip forms read back the same, and python reads our binary as its own.
        assertEquals(catalog, new PList(catalog.toBinary()));
        assertEquals(catalog, new PList(catalog.toZBinary()));
        assertEquals(catalog, new PList(catalog.toZXML()));
        byte[] xml = python("sys.stdout.buffer.write(plistlib.dumps(plistlib.loads(sys.stdin.buffer.read())))",
                catalog.serialize(SerializationMode.BINARY));
        assertEquals(catalog, new PList(xml));
    }

    // "name[]" appends; SignatureService keeps OTA and unknown signatures that way, and a PList
    // built from such an array keeps it under its own key.
    @Test
    void emptyBracketsAppend() {
        PList erase = new PList("<plist><dict><key>ApImg4Ticket</key><data>AQ==</data></dict></plist>");
        PList saved = new SynchronizedPList();
        saved.set("42/10A1/OTA[]", erase.get());
        saved.set("42/10A1/OTA[]", erase.get());
        saved.set("42/Unknown[]", erase.get());

        PList file = new PList((DictionaryElement) saved.entries().iterator().next().getValue());
        assertEquals(2, file.get("10A1/OTA").size());
        assertEquals(1, file.get("Unknown").size());
        PList ota = new PList(file.get("10A1").get("OTA"));
        assertEquals(List.of("OTA"), List.copyOf(ota.keys()));
        assertEquals(2, ota.get("OTA").values().stream().map(PList::new).filter(p -> p.contains("ApImg4Ticket")).count());
    }

    // merge as SignatureService uses it on stored SHSH files.
    @Test
    void mergeWithAndWithoutOverwrite() {
        String old = "<plist><dict><key>a</key><integer>1</integer><key>d</key><dict><key>x</key><string>1</string></dict>"
                + "<key>arr</key><array><string>p</string></array></dict></plist>";
        String with = "<plist><dict><key>a</key><integer>2</integer><key>d</key><dict><key>y</key><string>2</string></dict>"
                + "<key>arr</key><array><string>q</string></array><key>b</key><true/></dict></plist>";

        PList kept = new PList(old);
        kept.merge(new PList(with));
        assertEquals(List.of(1, 2), kept.get("a").values().stream().map(PElement::get).collect(Collectors.toList()));
        assertEquals(List.of("x", "y"), List.copyOf(kept.get("d").keys()));
        assertEquals(List.of("p", "q"), kept.get("arr").values().stream().map(PElement::asString).collect(Collectors.toList()));
        assertTrue(kept.get("b").asBool());

        PList overwritten = new PList(old);
        overwritten.merge(new PList(with), true);
        assertEquals(2, (int) overwritten.get("a").get());
        assertEquals(List.of("x", "y"), List.copyOf(overwritten.get("d").keys()));
        assertEquals(List.of("q"), overwritten.get("arr").values().stream().map(PElement::asString).collect(Collectors.toList()));
    }

    // Real XML plists are indented, carry a DOCTYPE, and now and then a stray invalid character.
    @Test
    void xmlWithWhitespaceBetweenTags() {
        String xml = "\ufeff<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n"
                + "<plist version=\"1.0\">\r\n<dict>\r\n\t<key>DeviceName</key>\r\n\t<string>Tom\u2019s\u0001 &amp; iPhone</string>\r\n"
                + "\t<key>Data</key>\r\n\t<data>\r\n\tAAEC\r\n\tAwQ=\r\n\t</data>\r\n"
                + "\t<key>List</key>\n    <array>\n        <integer>7</integer>\n        <real>1.5</real>\n    </array>\n"
                + "\t<key>Empty</key> <dict/>\n\t<key>Space</key> <string> </string>\n</dict>\n</plist>\n";
        PList plist = new PList(xml.getBytes(StandardCharsets.UTF_8));

        assertEquals("Tom's & iPhone", plist.get("DeviceName").asString());
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, plist.get("Data").asData());
        assertEquals(7, plist.get("List[0]").asInt());
        assertEquals(1.5, plist.get("List[1]").asDouble());
        assertEquals(0, plist.get("Empty").size());
        assertEquals(" ", plist.get("Space").asString());
        assertEquals(plist, new PList(plist.toXML()));
        assertEquals(1, plist.find("Tom", false).size());
        assertEquals(0, plist.find("tom", false).size());
        assertNotNull(assertThrows(IOException.class, () -> new PList().deserialize("<plist><dict>")).getCause());
    }
}
