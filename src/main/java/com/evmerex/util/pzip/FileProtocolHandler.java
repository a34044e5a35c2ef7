package com.evmerex.util.pzip;

import com.evmerex.util.TinyCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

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
        File f = new File(zipfile);
        //22 being the length of EOCD info
        long s = f.length() - 22;
        long len = f.length() - s;
        byte[] bytes = readRandomAccessFile(zipfile, s, len);
        ByteBuffer buff = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        EndOfCD record = null;
        for (int k = 0; k < bytes.length; k++) {
            buff.position(k);
            //end of central directory signature
            if (buff.getInt() == 0x06054B50) {
                buff.position(k);
                record = new EndOfCD(buff);
                break;
            }
        }
        if (record == null) {
            return records;
        }
        buff = ByteBuffer.wrap(readRandomAccessFile(zipfile, record.getCdOffset(), record.getCdSize())).order(ByteOrder.nativeOrder());
        int pos = 0;
        for (int h = 0; h < record.getCdEntries(); h++) {
            buff.position(pos);
            CDFile cfile = new CDFile(buff);
            records.add(cfile);
            pos += CDFile.SIZE + cfile.getLenFileName() + cfile.getLenExtra() + cfile.getLenComment();
        }
        return records;
    }

    private byte[] readRandomAccessFile(String file, long start, long length) {
        byte[] bytes = new byte[(int) length];
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            raf.seek(start);
            raf.read(bytes);
            raf.close();
        } catch (Exception e) {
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
            ByteBuffer buff = ByteBuffer.wrap(readRandomAccessFile(zipfile, start, len)).order(ByteOrder.nativeOrder());
            LocalFile localFile = new LocalFile(buff);
            start = file.getOffset() + 30 + localFile.getLenFileName() + localFile.getLenExtra();
            len = file.getCompressedSize();
            byte[] output = readRandomAccessFile(zipfile, start, len);
            buff = ByteBuffer.wrap(output).order(ByteOrder.nativeOrder());
            int resultLength = buff.array().length;
            if (file.getMethod() == 8) {
                //deflate
                byte[] result = inflate(buff.array(), file.getSize());
                resultLength = result.length;
                buff = ByteBuffer.wrap(result);
            }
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


}
