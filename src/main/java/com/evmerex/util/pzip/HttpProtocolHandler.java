/*
 * Reads a ZIP archive over HTTP with byte-range requests, so only the tail, the central directory
 * and the requested entries are downloaded. getRecords first reads the headers for the total
 * length and fetches the last bytes to find the end-of-central-directory record. It then fetches
 * the directory and parses its records into the list that contains and getFile search. getFile
 * fetches the local header, then the entry data, and inflates or copies it, returning null when
 * the result does not match the recorded size.
 */
package com.evmerex.util.pzip;

import com.evmerex.util.TinyCallback;
import com.evmerex.util.TinyHttp;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;

public class HttpProtocolHandler implements ProtocolHandler {
    private String url;

    private List<CDFile> records;

    private TinyCallback callback;

    public HttpProtocolHandler(String url) {
        this(url, null);
    }

    public HttpProtocolHandler(String url, TinyCallback callback) {
        this.url = url;
        this.callback = callback;
        this.records = new ArrayList<>();
    }

    @Override
    public List<CDFile> getRecords() {
        records.clear();
        // This static setting applies to every HttpURLConnection in the JVM, not just to this
        // handler's requests.
        HttpURLConnection.setFollowRedirects(true);
        try {
            Map<String, List<String>> headers = TinyHttp.getHeaders(url);

            // The header name is matched case-insensitively; if no Content-Length is present,
            // get() throws and the catch below returns an empty list.
            long contentLen = Long.parseLong(headers.entrySet().stream().filter(h -> "Content-Length".equalsIgnoreCase(h.getKey())).findFirst().get().getValue().get(0));

            // 65535 is the maximum comment length, 22 the length of the end record, plus 100 extra bytes.

            long start = Math.max(0, contentLen - 65535 - EndOfCD.SIZE - 100);
            Map<String, String> iheaders = new HashMap<>();
            // HTTP range ends are inclusive, so a 1000-byte archive gives bytes=0-999.
            addRange(iheaders, start, contentLen - 1);

            ByteBuffer data = TinyHttp.getAndRead(url, iheaders, callback);

            byte[] bytes = data.array();

            ByteBuffer buff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            EndOfCD record = null;
            for (int k = bytes.length - EndOfCD.SIZE; k >= 0; k--) {
                buff.position(k);
                //end of central directory signature
                if (buff.getInt() == 0x06054B50) {
                    // Rewinds past the 4-byte signature just read, so EndOfCD parses from the
                    // start of the record.
                    buff.position(k);
                    record = new EndOfCD(buff);
                    break;
                }
            }

            if (record == null) {
                return records;
            }

            long s = record.getCdOffset();
            // An offset of 500 and a size of 100 request bytes=500-599.
            long e = s + record.getCdSize() - 1;

            // Replaces the tail range in the same header map.
            addRange(iheaders, s, e);

            data = TinyHttp.getAndRead(url, iheaders, callback);

            bytes = data.array();
            buff = ByteBuffer.wrap(bytes);
            buff = buff.order(ByteOrder.LITTLE_ENDIAN);
            int pos = 0;
            for (int h = 0; h < record.getCdEntries(); h++) {
                buff.position(pos);
                CDFile cfile = new CDFile(buff);
                records.add(cfile);
                pos += CDFile.SIZE + cfile.getLenFileName() + cfile.getLenExtra() +
                        cfile.getLenComment();
            }


        } catch (Exception e) {
            // Any failure, including a parse error, is printed, and the records parsed so far are
            // returned.
            e.printStackTrace();
        }
        return records;
    }

    @Override
    public boolean contains(String name) {
        for (CDFile file : records) {
            if (file.getFilename().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ByteBuffer getFile(String filename) {
        for (CDFile file : records) {
            if (file.getFilename().equals(filename)) {
                return getFile(file);
            }
        }
        return null;

    }

    @Override
    public ByteBuffer getFile(CDFile file) {
        long start = file.getOffset();
        // Requests CDFile.SIZE bytes starting at the local header offset for LocalFile to parse.
        long end = file.getOffset() + CDFile.SIZE - 1;
        Map<String, String> iheaders = new HashMap<>();
        addRange(iheaders, start, end);
        try {
            ByteBuffer data = TinyHttp.getAndRead(url, iheaders, callback);
            LocalFile localFile = new LocalFile(data);

            // Data starts after the 30-byte fixed local header plus the local name and extra
            // lengths, which can differ from the central record's lengths.
            start = file.getOffset() + 30 + localFile.getLenFileName() + localFile.getLenExtra();
            // The end is inclusive, so a 100-byte entry at offset 600 requests bytes=600-699.
            end = start + file.getCompressedSize() - 1;
            addRange(iheaders, start, end);
            data = TinyHttp.getAndRead(url, iheaders, callback);

            int size = file.getSize();
            byte[] result;

            // Deflated entries are inflated; other entries are copied as the first size bytes of
            // the response, and a negative size or a response shorter than size gives null.
            if (file.getMethod() == ZipEntry.DEFLATED) {
                //deflate
                result = inflate(data.array(), size);
            } else if (size >= 0 && data.capacity() >= size) {
                result = new byte[size];
                data.get(result);
            } else {
                return null;
            }

            // Inflated output shorter than the recorded size, from truncated or failing data,
            // gives null.
            if (result.length != size) {
                return null;
            }
            return ByteBuffer.wrap(result);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] inflate(byte[] input, int size) throws DataFormatException {
        // Raw deflate without a zlib wrapper, the form in which ZIP stores entries; the loop below
        // caps output at size and stops once no progress is made.
        Inflater inflater = new Inflater(true);
        inflater.setInput(input);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try {
            while (out.size() < size && !inflater.finished()) {
                int n = inflater.inflate(chunk, 0, Math.min(chunk.length, size - out.size()));
                if (n == 0) {
                    break;
                }
                out.write(chunk, 0, n);
            }
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * Sets or overwrites the single Range header, so reusing one map across requests sends only
     * the latest range.
     */
    private void addRange(Map<String, String> headers, long start, long end) {
        headers.put("Range", "bytes=" + start + "-" + end);
    }
}
