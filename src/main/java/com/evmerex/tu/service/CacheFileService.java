/*
 * Keeps local copies of remote property lists and raw files, fetching them over HTTP or, for one
 * member of a remote zip, through PartialZip. Only the cooldown-aware readCached compares the
 * local file's time with the server's last-modified time. The other readers download once and then
 * always serve the local file. Parsed lists are stored as ZXML and read back by parsing the bytes.
 * Failures are printed and become an empty PList or, for raw reads, null.
 */
package com.evmerex.tu.service;

import com.evmerex.util.FileUtil;
import com.evmerex.util.PartialZip;
import com.evmerex.util.TinyHttp;
import com.evmerex.util.plist.PList;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Date;

public class CacheFileService {
    private static final String FILE_ACCESS_COOLDOWN = "fileAccessCooldown";
    private static CacheFileService instance = new CacheFileService();

    public static CacheFileService getInstance() {
        return instance;
    }

    private PreferencesService prefs = PreferencesService.getInstance();

    /**
     * The cooldown, 3600000 ms (one hour) by default, is added to the local time, so a newer
     * server copy is fetched only once it is more than that much newer. Example: the cached copy
     * is dated 10:00, so the compare time is 11:00; a server time of 10:30 keeps the cache, while
     * 11:30 downloads.
     */
    public PList readCached(String cacheFileName, String cacheFileURL, boolean honorCooldown) {
        long fileAccessCooldown = prefs.<Long>get(FILE_ACCESS_COOLDOWN, 3600000l);
        PList retval = new PList();

        try {
            File localCacheFile = new File(cacheFileName);
            // A missing file counts as time 0, so with the cooldown off fileAccess is 0 and the
            // download branch is taken.
            long fileAccess = (localCacheFile.exists() ? localCacheFile.lastModified() : 0) + (honorCooldown ? fileAccessCooldown : 0);
            // The server is asked for its time on every call, even when the cached copy ends up
            // being used.
            long remoteModified = TinyHttp.fetchLastModified(cacheFileURL);
            Date local = new Date(fileAccess);
            Date remote = new Date(remoteModified);

            if (fileAccess == 0 || !localCacheFile.exists() || local.before(remote)) {
                ByteBuffer data = TinyHttp.getAndRead(cacheFileURL);
                retval = new PList(data);
                FileUtil.writeFile(localCacheFile, retval.toZXML());
                // Giving the file the server's time means the next comparison is between server
                // times rather than against the moment of download.
                localCacheFile.setLastModified(remoteModified);
            } else {
                retval = new PList(localCacheFile);
            }

        } catch (Exception e) {
            // If parsing succeeded and only the write failed, retval already holds the downloaded
            // list and is returned.
            System.err.printf("Unable to fetch cache [%s] [%s]", cacheFileName, cacheFileURL);
        }

        return retval;
    }

    /**
     * Has no freshness check: once the file exists, it is always read from disk.
     */
    public PList readCached(String cacheFileName, String cacheFileURL) {
        PList retval = new PList();

        try {
            File localCacheFile = new File(cacheFileName);

            if (!localCacheFile.exists()) {
                ByteBuffer data = TinyHttp.getAndRead(cacheFileURL);
                retval = new PList(data);
                FileUtil.writeFile(localCacheFile, retval.toZXML());
            } else {
                ByteBuffer data = ByteBuffer.wrap(FileUtil.readFile(localCacheFile));
                retval = new PList(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retval;
    }

    /**
     * Fetches only cacheSubFileName out of the zip at the URL and caches that member, parsed,
     * under cacheFileName.
     */
    public PList readCachedPartialZip(String cacheFileName, String pzipCacheUrl, String cacheSubFileName) {
        PList retval = new PList();
        try {
            File localCacheFile = new File(cacheFileName);

            if (!localCacheFile.exists()) {
                PartialZip partialZip = new PartialZip(pzipCacheUrl);
                ByteBuffer data = partialZip.getFile(cacheSubFileName);
                retval = new PList(data);
                FileUtil.writeFile(localCacheFile, retval.toZXML());
            } else {
                ByteBuffer data = ByteBuffer.wrap(FileUtil.readFile(localCacheFile));
                retval = new PList(data);
            }

        } catch (Exception e) {
            System.err.printf("Unable to fetch cache pzip [%s] [%s]", cacheFileName, pzipCacheUrl);
        }

        return retval;
    }

    /**
     * Returns the bytes unparsed and stores them as-is; null when both fetch and read fail.
     */
    public ByteBuffer readRawCached(String cacheFileName, String cacheFileURL) {
        ByteBuffer data = null;

        try {
            File localCacheFile = new File(cacheFileName);

            if (!localCacheFile.exists()) {
                data = TinyHttp.getAndRead(cacheFileURL);
                FileUtil.writeFile(localCacheFile, data);
            } else {
                data = ByteBuffer.wrap(FileUtil.readFile(localCacheFile));
            }

        } catch (Exception e) {
            System.err.printf("Unable to fetch raw cache [%s] [%s]", cacheFileName, cacheFileURL);
        }

        return data;
    }

    public ByteBuffer readRawCachedPartialZip(String cacheFileName, String pzipCacheUrl, String cacheSubFileName) {
        ByteBuffer data = null;
        try {
            File localCacheFile = new File(cacheFileName);

            if (!localCacheFile.exists()) {
                PartialZip partialZip = new PartialZip(pzipCacheUrl);
                data = partialZip.getFile(cacheSubFileName);
                FileUtil.writeFile(localCacheFile, data);
            } else {
                data = ByteBuffer.wrap(FileUtil.readFile(localCacheFile));
            }

        } catch (Exception e) {
            System.err.printf("Unable to fetch raw cache pzip [%s] [%s : %s]", cacheFileName, pzipCacheUrl, cacheSubFileName);
        }

        return data;
    }
}
