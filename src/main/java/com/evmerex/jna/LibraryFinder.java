/*
 * Locates and binds the native device and property-list libraries through JNA, once per class
 * load. Static fields initialise in declaration order. First, loadPath sets the logger and, on
 * Windows, the search paths taken from the registry. Then each cached field calls its getter,
 * which asks a find method for a path or name and loads the library only when that value is
 * non-empty. On Windows, and for MobileDevice on macOS, the find methods System.load the file so
 * that the process-mapped interfaces can bind to it. Getters return null when a library is absent
 * or is not used on the platform.
 */
package com.evmerex.jna;

import com.evmerex.jna.cf.CFLibrary;
import com.evmerex.jna.cf.LinPropertyList;
import com.evmerex.jna.md.LinMDLibrary;
import com.evmerex.jna.md.MDLibrary;
import com.evmerex.util.Environment;
import com.evmerex.util.FileUtil;
import com.evmerex.util.Platform;
import com.evmerex.util.StringUtil;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LibraryFinder {
	/**
	 * Has no initialiser; loadPath assigns it.
	 */
	private static Logger log;
	/**
	 * Must stay the first initialised field, because the getters run by the fields below log
	 * through log and, on Windows, need the search paths that loadPath sets.
	 */
	public static final boolean LOADED = loadPath();

	// Cache Library Instance
	private static final MDLibrary MD_INSTANCE = getMDLibrary();
	/**
	 * While these fields initialise, each is still null, so its getter's cache check falls through
	 * and does the load; later calls get the cached object.
	 */
	private static final CFLibrary CF_INSTANCE = getCFLibrary();
	private static final LinMDLibrary LMD_INSTANCE = getLMDLibrary();
	private static final LinPropertyList LPL_INSTANCE = getLPLLib();

	static {
		// Runs only after the libraries above are loaded, because this block follows those field
		// initialisers. Outside Windows protection swaps process-wide signal handlers around each
		// call, which breaks the JVM's own handlers once several threads call in, so it is Windows only.
		Native.setProtected(Platform.isWindows());
	}

	/**
	 * Windows only. Prepends the MobileDevice DLL folder and the Application Support InstallDir,
	 * joined with ';', to Path, and sets both library-path properties to them. A DLL at C:\A\x.dll
	 * contributes C:\A. Any failure, such as a missing registry value, yields false. Other
	 * platforms always yield true.
	 */
	private static boolean loadPath() {
		log = LoggerFactory.getLogger(LibraryFinder.class);
		if (Platform.isWindows()) {
			try {
				String path = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Apple Inc" +
						".\\Apple Mobile Device Support\\Shared", "iTunesMobileDeviceDLL");
				String cpath = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Apple Inc" +
						".\\Apple Application Support", "InstallDir");
				File f = new File(path);
				String envPath = System.getenv("Path");
				envPath = f.getParent() + ";" + cpath + ";" + envPath;
				Environment.setEnv("Path", envPath);
				System.setProperty("LD_LIBRARY_PATH", f.getParent() + ";" + cpath);
				System.setProperty("java.library.path", f.getParent() + ";" + cpath);
			} catch (Exception e) {
				System.out.println(StringUtil.getStackTrace(e));
				return false;
			}
		}
		return true;
	}

	/**
	 * Native.loadLibrary with only an interface class maps onto the running process, so the
	 * symbols must already be loaded, which findMobileLibrary does.
	 */
	public static synchronized MDLibrary getMDLibrary() {
		if (MD_INSTANCE != null) {
			return MD_INSTANCE;
		}
		if (foundMobileLibrary()) {
			return Native.loadLibrary(MDLibrary.class);
		}
		log.warn("Could not find the MobileDevice Library!");
		return null;
	}

	public static synchronized CFLibrary getCFLibrary() {
		if (CF_INSTANCE != null) {
			return CF_INSTANCE;
		}
		if (foundCoreLibrary()) {
			return Native.loadLibrary(CFLibrary.class);
		}
		log.warn("Could not find the CoreFoundation Library!");
		return null;
	}

	public static synchronized LinMDLibrary getLMDLibrary() {

		// Off Linux this returns null before the cache check, without logging a warning.
		if (!Platform.isLinux()) {
			return null;
		}

		if (LMD_INSTANCE != null) {
			return LMD_INSTANCE;
		}
		if (foundLinMDLibrary()) {
			// JNA turns the short name into the platform's file name, such as libimobiledevice.so.
			return Native.loadLibrary(findLinMDLibrary(), LinMDLibrary.class);

		}
		log.warn("Could not find the imobiledevice Library!");
		return null;

	}

	public static synchronized LinPropertyList getLPLLib() {
		if (!Platform.isLinux()) {
			return null;
		}

		if (LPL_INSTANCE != null) {
			return LPL_INSTANCE;
		}
		if (foundLinPropertyList()) {
			return Native.loadLibrary(findLinPropertyList(), LinPropertyList.class);

		}
		log.warn("Could not find the plist Library!");
		return null;
	}

	/**
	 * Each found method is true only when its find method returns a non-empty string.
	 */
	private static boolean foundMobileLibrary() {
		return findMobileLibrary().length() > 0;
	}

	private static boolean foundCoreLibrary() {
		return findCoreLibrary().length() > 0;
	}

	private static boolean foundLinMDLibrary() {
		return findLinMDLibrary().length() > 0;
	}

	private static boolean foundLinPropertyList() {
		return findLinPropertyList().length() > 0;
	}


	/**
	 * On Windows it loads the DLL named in the registry only if its architecture matches the
	 * JVM's; otherwise it warns on stderr and in a modal dialog and returns empty, and any
	 * architecture other than X86 is reported as 64 bit. On macOS it loads the fixed framework
	 * file. Other platforms, or any exception, give an empty string.
	 */
	private static String findMobileLibrary() {
		if (Platform.isWindows()) {
			try {
				String path = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Apple Inc" +
						".\\Apple Mobile Device Support\\Shared", "iTunesMobileDeviceDLL");
				File f = new File(path);
				FileUtil.Arch arch = FileUtil.checkArchitecture(f);
				if (Platform.sameArchitecture(arch)) {
					System.load(path);
				} else {
					System.err.printf("Wrong architecture. Your iTunes is %s. " + "You can still fetch SHSHs but " +
							"device detection will not work.\n", (arch == FileUtil.Arch.X86 ? "32bit" : "64bit"));
					JOptionPane.showMessageDialog(null, "<html>Wrong architecture. Your iTunes is "
							+ (arch == FileUtil.Arch.X86 ? "32 bit" : "64 bit") +
							".<br/>You can still fetch SHSHs but device detection will not work.</html>");
					return "";
				}
				if (!f.exists()) {
					return "";
				}
				return path;
			} catch (Exception e) {
				log.warn(StringUtil.getStackTrace(e));
				return "";
			}
		}
		if (Platform.isMac()) {
			try {
				System.load("/System/Library/PrivateFrameworks/MobileDevice.framework/MobileDevice");
				return "/System/Library/PrivateFrameworks/MobileDevice" + ".framework/MobileDevice";
			} catch (Exception e) {
				log.warn(StringUtil.getStackTrace(e));
				return "";
			}
		}
		return "";
	}

	/**
	 * Windows appends \CoreFoundation.dll to InstallDir, so C:\B gives C:\B\CoreFoundation.dll. A
	 * registry failure here is not caught and propagates, and an architecture mismatch writes only
	 * to stderr. macOS returns the framework path without loading it.
	 */
	private static String findCoreLibrary() {
		if (Platform.isWindows()) {
			String path = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Apple Inc" +
					".\\Apple Application Support", "InstallDir");
			path += "\\CoreFoundation.dll";

			File f = new File(path);
			FileUtil.Arch arch = FileUtil.checkArchitecture(f);
			if (Platform.sameArchitecture(arch)) {
				System.load(path);
			} else {
				System.err.printf("Wrong architecture. Your iTunes is %s" + " You can still fetch SHSHs but device " +
						"" + "detection will not work.\n", (arch == FileUtil.Arch.X86 ? "32bit" : "64bit"));
				return "";
			}
			if (f.exists()) {
				return path;
			}
		} else if (Platform.isMac()) {
			return "/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation";
		}
		return "";
	}

	private static String findLinMDLibrary() {
		if (Platform.isLinux()) {
			return "imobiledevice";
		}
		return "";
	}

	private static String findLinPropertyList() {
		if (Platform.isLinux()) {
			return "plist";
		}
		return "";
	}

}
