/*
 * Installs one library into its cache file and checks it against a SHA listed in a PList. checkSha
 * runs first, putting libraries for other platforms, and those whose cached file already matches,
 * into the inherited skipSet. load then either downloads the url whole or pulls the named entry
 * out of a remote zip through PartialZip, writes it to cacheFile(), and loads the children from
 * that zip through load(PartialZip). Callback events bracket the library and each child.
 */
package com.evmerex.util;

import com.evmerex.util.plist.PList;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * TinyLib.java
 * A {@link TinyLibrary} to download and install libraries and check them against their SHA
 *
 */
public class TinyLib extends TinyLibrary {

	/**
	 * Overloads without a callback pass the inherited stubCallback; the others forward their
	 * arguments unchanged to TinyLibrary.
	 */
	protected TinyLib(final String name, final String url, final String file, final String cache, final Type type) {
		super(name, url, file, cache, type, stubCallback);
	}
	
	protected TinyLib(final String name, final String url, final String file, final String cache, final Type type, final TinyCallback callback) {
		super(name, url, file, cache, type, callback);
	}

	/**
	 * @param name The name of the library
	 * @param url The location to download from
	 * @param file
	 * @param cache
	 * @param type
	 * @param platform
	 */
	protected TinyLib(final String name, final String url, final String file, final String cache, final Type type, final int platform) {
		super(name, url, file, cache, type, platform, stubCallback);
	}
	
	protected TinyLib(final String name, final String url, final String file, final String cache, final Type type, final int platform, final TinyCallback callback) {
		super(name, url, file, cache, type, platform, callback);
	}

	protected TinyLib(final String name, final String file, final String cache, final Type type) {
		super(name, file, cache, type, stubCallback);
	}
	
	protected TinyLib(final String name, final String file, final String cache, final Type type, final TinyCallback callback) {
		super(name, file, cache, type, callback);
	}
	
	protected TinyLib(final String name, final String file, final String cache, final Type type, final int platform) {
		super(name, file, cache, type, platform, stubCallback);
	}

	protected TinyLib(final String name, final String file, final String cache, final Type type, final int platform, final TinyCallback callback) {
		super(name, file, cache, type, platform, callback);
	}

	/**
	 * load()
	 * Executed to install the TinyLibrary
	 */
	@Override
	public boolean load() {
		// A library is skipped only when checkSha put it in skipSet and it has no children; with
		// children it is fetched again so they can be extracted from the zip.
		if(skipSet.contains(this) && children.size() == 0) {
			return true;
		}		
		callback.loadStarted(name);
		ByteBuffer libraryBuffer = null;
		PartialZip zip = null;
		// On another platform nothing is fetched, yet loadComplete still fires and true is
		// returned.
		if(hasPlatform(Platform.getOSType())) {
			// An empty file means the url itself is the library; children are not loaded here
			// because zip stays null.
			if(StringUtil.isEmpty(file)) {
				try {
					libraryBuffer = TinyHttp.getAndRead(url, callback);
				} catch(Exception e) {
					System.err.printf("Unable to load library %s %s", file, StringUtil.getStackTrace(e));
					return false;
				}
			} else {
				zip = new PartialZip(url, callback);
				// file may chain nested archives with ::, e.g. outer.zip::lib.jar reads outer.zip
				// from the remote zip, writes it to a temp file, opens that as a PartialZip and
				// reads lib.jar from it; the last entry becomes the library.
				String[] combos = file.contains("::") ? file.split("::") : new String[] {file};
				for(int i = 0; i < combos.length; i++) {
					libraryBuffer = zip.getFile(combos[i]);
					if(i+1 < combos.length) {
						final File tmp = FileUtil.createTempFile(libraryBuffer.array());
						zip = new PartialZip(tmp.getAbsolutePath(), callback);
					}
				}
			}
			try {
				final File cacheFile = cacheFile();
				FileUtil.writeFile(cacheFile, libraryBuffer);
				if(zip != null) {
					// Children are read from the innermost zip; a child in skipSet is passed over,
					// and the first failing child aborts without loadComplete for this library.
					for(TinyLibrary child: children) {
						if(skipSet.contains(child)) {
							continue;
						}
						callback.loadStarted(child.name);
						if(!child.load(zip)) {
							return false;
						}
						callback.loadComplete();
					}
				}
			} catch (Exception e) {
				System.err.printf("Unable to load library %s %s", file, StringUtil.getStackTrace(e));
				return false;
			}
		}
		callback.loadComplete();
		return true;
	}

	@Override
	protected boolean load(PartialZip zip) {
		if(skipSet.contains(this)) {
			return true;
		}
		ByteBuffer libraryBuffer = null;
		// Entries are looked up inside the parent's zip, with the same :: nesting as load().
		String[] combos = file.contains("::") ? file.split("::") : new String[] {file};
		for(int i = 0; i < combos.length; i++) {
			libraryBuffer = zip.getFile(combos[i]);
			if(i+1 < combos.length) {
				final File tmp = FileUtil.createTempFile(libraryBuffer.array());
				zip = new PartialZip(tmp.getAbsolutePath(), callback);
			}
		}
		try {
			final File cacheFile = cacheFile();
			FileUtil.writeFile(cacheFile, libraryBuffer);
			if(zip != null) {
				for(TinyLibrary child: children) {
					// Unlike load(), children are not filtered here; each TinyLib child checks
					// skipSet in its own load(zip).
					if(!child.load(zip)) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			System.err.printf("Unable to load library %s %s", file, StringUtil.getStackTrace(e));
			return false;
		}
		return true;
	}

	@Override
	protected boolean checkSha(final PList version) {
		// A library for another platform counts as verified and is skipped by load.
		if(!hasPlatform(Platform.getOSType())) {
			skipSet.add(this);
			return true;
		}
		if(version != null && version.contains(name)) {
			// Children are checked first; the first failing child returns false before this
			// library's own SHA is compared, so this library stays out of skipSet.
			for(TinyLibrary child: children) {
				if(!child.checkSha(version)) {
					return false;
				}
			}
			final String expectedSha = (String) version.get(new String[] {name}).get();
			final File cacheFile = cacheFile();
			if(!cacheFile.exists()) {
				return false;
			}
			final String cacheSHA = FileUtil.getSHA(cacheFile);
			// Compared ignoring case, so hashes that differ only in letter case still match.
			final boolean shaMatches = StringUtil.equalsIgnoreCase(cacheSHA, expectedSha);
			if(shaMatches) {
				skipSet.add(this);
			}
			return shaMatches;
		}
		// With no PList or no entry for name, the library is treated as out of date.
		return false;
	}
}
