package com.evmerex.util;

import com.evmerex.util.plist.PElement;
import com.evmerex.util.plist.PList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * TinyLibrary.java
 * A node of the tree of libraries fetched at start: packages ({@link TinyPkg}) hold the libraries
 * ({@link TinyLib}) of one platform type; a library is downloaded from a URL, or read from a file
 * in the zip at that URL, and its children come out of the same zip.
 *
 * The libraries list (the served list and the bundled /libraries.plist) is a dictionary in which
 * every node of the tree is a top-level key, so the list is also the table of versions the nodes
 * check themselves against:
 * <pre>
 * Packages            array of package names: the root package
 * (package name)      dict: Type (a {@link Type} name, the platform of its libraries) and
 *                     Libraries (array of library dicts)
 * (library name)      string: the SHA-1 (hex) of the library's file
 * </pre>
 * A library dict holds Name, URL (left out for children), File (the entry in the zip at URL;
 * a::b is entry b of the zip that is entry a; left out when URL is the library itself),
 * Cache (the installed file's name; defaults to the last part of File or URL) and Children
 * (library dicts of files in the same zip).
 *
 * Libraries are installed in the first folder on JNA's library path (jna.library.path), where
 * Native.loadLibrary finds them.
 */
public abstract class TinyLibrary {

	protected static final Set<TinyLibrary> skipSet = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
	protected static final TinyCallback stubCallback = new StubTinyCallback();

	private static final String BUNDLED = "/libraries.plist";
	private static final String PACKAGES = "Packages";
	private static final String TYPE = "Type";
	private static final String LIBRARIES = "Libraries";
	private static final String NAME = "Name";
	private static final String URL = "URL";
	private static final String FILE = "File";
	private static final String CACHE = "Cache";
	private static final String CHILDREN = "Children";

	protected final String name;
	protected final String url;
	protected final String file;
	protected final String cache;
	protected final Type type;
	/** The OS type (see {@link Platform#getOSType()}) the library is for, or -1 to take it from its type */
	protected final int platform;
	protected final TinyCallback callback;
	protected final List<TinyLibrary> children = new ArrayList<>();

	protected TinyLibrary(final String name, final String url, final String file, final String cache, final Type type, final int platform, final TinyCallback callback) {
		this.name = name;
		this.url = url;
		this.file = file;
		this.cache = cache;
		this.type = type;
		this.platform = platform;
		this.callback = callback == null ? stubCallback : callback;
	}

	protected TinyLibrary(final String name, final String url, final String file, final String cache, final Type type, final TinyCallback callback) {
		this(name, url, file, cache, type, -1, callback);
	}

	protected TinyLibrary(final String name, final String file, final String cache, final Type type, final TinyCallback callback) {
		this(name, null, file, cache, type, -1, callback);
	}

	protected TinyLibrary(final String name, final String file, final String cache, final Type type, final int platform, final TinyCallback callback) {
		this(name, null, file, cache, type, platform, callback);
	}

	protected TinyLibrary(final String name, final Type type, final TinyCallback callback) {
		this(name, null, null, null, type, -1, callback);
	}

	/**
	 * Builds the tree of a libraries list; a list without packages (none could be read) gives the
	 * tree of the bundled /libraries.plist.
	 * @param libraries The libraries list
	 * @param callback Told of each load and its progress
	 * @return The root package
	 */
	public static TinyLibrary build(final PList libraries, final TinyCallback callback) {
		final PList list = libraries != null && libraries.contains(PACKAGES) ? libraries : bundled();
		final TinyPkg root = new TinyPkg(PACKAGES, Type.PACKAGE, callback);
		for (PElement<?> packageName : list.get(PACKAGES).values()) {
			final String pkgName = packageName.asString();
			final PElement<?> pkg = list.get(pkgName);
			final Type pkgType = Type.valueOf(pkg.get(TYPE).asString());
			final TinyPkg tinyPkg = new TinyPkg(pkgName, pkgType, callback);
			for (PElement<?> library : pkg.get(LIBRARIES).values()) {
				tinyPkg.children.add(buildLibrary(library, pkgType, callback));
			}
			root.children.add(tinyPkg);
		}
		return root;
	}

	private static TinyLibrary buildLibrary(final PElement<?> library, final Type type, final TinyCallback callback) {
		final String libName = library.get(NAME).asString();
		final String libUrl = library.contains(URL) ? library.get(URL).asString() : null;
		final String libFile = library.contains(FILE) ? library.get(FILE).asString() : null;
		final String libCache = library.contains(CACHE) ? library.get(CACHE).asString() : lastPart(libFile != null ? libFile : libUrl);
		final TinyLib lib = libUrl == null ? new TinyLib(libName, libFile, libCache, type, callback)
				: new TinyLib(libName, libUrl, libFile, libCache, type, callback);
		if (library.contains(CHILDREN)) {
			for (PElement<?> child : library.get(CHILDREN).values()) {
				lib.children.add(buildLibrary(child, type, callback));
			}
		}
		return lib;
	}

	private static String lastPart(final String location) {
		final String last = location.substring(location.lastIndexOf("::") < 0 ? 0 : location.lastIndexOf("::") + 2);
		return last.substring(last.lastIndexOf('/') + 1);
	}

	private static PList bundled() {
		return new PList(TinyLibrary.class.getResourceAsStream(BUNDLED));
	}

	/**
	 * Checks every library of this tree against the SHA in versions and loads the ones that are
	 * missing or differ.
	 * @param versions The libraries list
	 * @return Whether every library needed here is in place
	 */
	public boolean loadLibrary(final PList versions) {
		checkSha(versions);
		return load();
	}

	/**
	 * @param osType An OS type of {@link Platform#getOSType()}
	 * @return Whether this library is for that OS (and, for a 64-bit type, whether this JVM is 64-bit)
	 */
	protected boolean hasPlatform(final int osType) {
		final int own = platform >= 0 ? platform : platformOf(type);
		final boolean wants64 = type == Type.NATIVEMAC64 || type == Type.NATIVELIN64;
		return (own < 0 || own == osType) && (!wants64 || Platform.is64Bit());
	}

	private static int platformOf(final Type type) {
		switch (type) {
		case NATIVEMAC:
		case NATIVEMAC64:
			return Platform.MAC;
		case NATIVEWIN:
			return Platform.WINDOWS;
		case NATIVELIN:
		case NATIVELIN64:
			return Platform.LINUX;
		default:
			return -1;
		}
	}

	/**
	 * @return Where this library is installed
	 */
	protected File cacheFile() {
		final String path = System.getProperty("jna.library.path", "");
		return new File(path.split(File.pathSeparator)[0], cache);
	}

	/**
	 * Downloads and installs this library and its children.
	 * @return Whether it worked
	 */
	public abstract boolean load();

	/**
	 * Installs this library and its children from zip.
	 * @return Whether it worked
	 */
	protected abstract boolean load(PartialZip zip);

	/**
	 * Marks (in skipSet) what is installed as the versions list says, or not needed here.
	 * @param versions The libraries list
	 * @return Whether all of this tree is in place
	 */
	protected abstract boolean checkSha(PList versions);
}
