/*
 * Reads a ZIP archive from the local file system by random access, loading its central directory
 * and extracting single entries without reading the whole file. getRecords must run first: it
 * fills the records list that contains and both getFile methods search, and each call clears and
 * rebuilds that list. Entry data is located through the local header at each record's offset,
 * inflated when deflated, and checked against the recorded uncompressed size.
 */
package com.evmerex.util.pzip;

import com.evmerex.util.TinyCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;

public class FileProtocolHandler implements ProtocolHandler {
    private String zipfile;

    private List<CDFile> records;

    private TinyCallback callback;

    public FileProtocolHandler(String filePath) {
        this(filePath, null);
    }

    public FileProtocolHandler(String filePath, TinyCallback callback) {
        if (filePath.startsWith("file://")) {
            filePath = filePath.substring("file://".length());
        }
        this.zipfile = filePath;
        this.callback = callback;
        this.records = new ArrayList<>();
    }

    @Override
    public List<CDFile> getRecords() {
        records.clear();
        try {
            File f = new File(zipfile);
            // 65535 is the maximum comment length, 22 the length of the end record, plus 100 extra bytes.
            long s = Math.max(0, f.length() - 65535 - EndOfCD.SIZE - 100);
            // For a 200000-byte file s is 134343 and len is 65657; a file smaller than that window
            // is read whole from s = 0.
            long len = f.length() - s;
            byte[] bytes = readRandomAccessFile(zipfile, s, len);
            ByteBuffer buff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            EndOfCD record = null;
            // Scans from the last offset where a full 22-byte record fits down to 0, so the
            // signature nearest the end is used; fewer than 22 bytes means no scan and an empty
            // list.
            for (int k = bytes.length - EndOfCD.SIZE; k >= 0; k--) {
                buff.position(k);
                //end of central directory signature
                if (buff.getInt() == 0x06054B50) {
                    // Rewinds because the signature check advanced the position by 4 bytes.
                    buff.position(k);
                    record = new EndOfCD(buff);
                    break;
                }
            }
            if (record == null) {
                return records;
            }
            buff = ByteBuffer.wrap(readRandomAccessFile(zipfile, record.getCdOffset(), record.getCdSize())).order(ByteOrder.LITTLE_ENDIAN);
            int pos = 0;
            for (int h = 0; h < record.getCdEntries(); h++) {
                buff.position(pos);
                CDFile cfile = new CDFile(buff);
                records.add(cfile);
                // Steps past the name, extra and comment fields, since CDFile does not consume the
                // last two.
                pos += CDFile.SIZE + cfile.getLenFileName() + cfile.getLenExtra() + cfile.getLenComment();
            }
        } catch (IOException e) {
            // On an I/O error, the records parsed so far are still returned.
            e.printStackTrace();
        }
        return records;
    }

    private byte[] readRandomAccessFile(String file, long start, long length) throws IOException {
        // length is cast to int, so each read must fit in one array; readFully throws EOFException
        // when the file ends before length bytes.
        byte[] bytes = new byte[(int) length];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            raf.readFully(bytes);
        }
        return bytes;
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
                // The first record with an equal name wins; no match, or no earlier getRecords
                // call, gives null.
                return getFile(file);
            }
        }
        return null;
    }

    @Override
    public ByteBuffer getFile(CDFile file) {
        long start = file.getOffset();
        long len = 45;
        try {
            ByteBuffer buff = ByteBuffer.wrap(readRandomAccessFile(zipfile, start, len)).order(ByteOrder.LITTLE_ENDIAN);
            LocalFile localFile = new LocalFile(buff);
            // Entry data follows the 30-byte fixed local header plus the name and extra lengths
            // taken from the local header itself rather than from the central record.
            start = file.getOffset() + 30 + localFile.getLenFileName() + localFile.getLenExtra();
            len = file.getCompressedSize();
            byte[] output = readRandomAccessFile(zipfile, start, len);
            buff = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN);
            int resultLength = buff.array().length;
            // Only deflated entries are decoded; entries with other methods return the stored
            // bytes as read.
            if (file.getMethod() == ZipEntry.DEFLATED) {
                //deflate
                byte[] result = inflate(buff.array(), file.getSize());
                resultLength = result.length;
                buff = ByteBuffer.wrap(result);
            }
            // Output that does not match the recorded size is rejected, e.g. 900 inflated bytes
            // for a 1000-byte entry give null.
            if (resultLength != file.getSize()) {
                return null;
            }
            return buff;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] inflate(byte[] input, int size) throws DataFormatException {
        // nowrap mode expects raw deflate data with no zlib header or checksum, the form in which
        // ZIP stores entries.
        Inflater inflater = new Inflater(true);
        inflater.setInput(input);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try {
            // Output is capped at size, and the loop stops when the stream ends or inflate makes
            // no progress, so truncated input returns fewer bytes; a size of 20000 is read as
            // 8192, 8192 and 3616.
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


}
