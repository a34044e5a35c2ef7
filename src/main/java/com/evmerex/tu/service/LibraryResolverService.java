/*
 * Makes sure the cache directory exists, puts it first on the JNA library search path and reads
 * the libraries descriptor plist; fetchLibraries hands that plist and a callback to TinyLibrary to
 * load.
 */
package com.evmerex.tu.service;

import com.evmerex.util.TinyCallback;
import com.evmerex.util.TinyLibrary;
import com.evmerex.util.plist.PList;

import java.io.File;

public class LibraryResolverService {
    private static PreferencesService preferencesService = PreferencesService.getInstance();
    private static CacheFileService cacheFileService = CacheFileService.getInstance();
    /**
     * Declared after the two static service fields, so they are already set when the constructor
     * runs; placed above them, it would see null.
     */
    private static final LibraryResolverService instance = new LibraryResolverService();
    private PList libraries;

    public static LibraryResolverService getInstance() {
        return instance;
    }

    private LibraryResolverService() {
        File cachePath = new File(preferencesService.getString("cachePathFormat"));
        if (!cachePath.exists() && !cachePath.mkdirs()) {
            System.err.println("Unable create cache files! Is your Home directory read only?");
            // Exits the whole process with status -1 when the directory cannot be created.
            System.exit(-1);
        }
        // Libraries are installed in the cache folder; JNA looks there first when LibraryFinder
        // loads them.
        System.setProperty("jna.library.path", cachePath.getAbsolutePath() + File.pathSeparator + System.getProperty("jna.library.path", ""));

        String libFileName = preferencesService.getString("librariesCacheFile");
        String librariesUrl = preferencesService.getString("librariesUrl");
        libraries = cacheFileService.readCached(libFileName, librariesUrl, false);
    }

    public void fetchLibraries(TinyCallback callback) {
        TinyLibrary tinyLibrary = TinyLibrary.build(libraries, callback);
        tinyLibrary.loadLibrary(libraries);
    }
}
