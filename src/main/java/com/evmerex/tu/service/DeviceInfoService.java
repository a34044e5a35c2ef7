/*
 * Keeps every known device as a PList, in memory and as one .plist file per device, named by its
 * ECID, in the directory given by the knownDevicesPathFormat preference. Construction first
 * migrates and converts older files (loadLegacyDirectory), then reads the directory into the list
 * (reload). register and showHidden change the list and rewrite the matching file through replace,
 * while knownDevices leaves out entries flagged as hidden and lookup finds an entry by ECID. Every
 * method locks one reentrant lock, so the nested calls (register to replace, showHidden to replace
 * and reload) take it again without blocking.
 */
package com.evmerex.tu.service;

import com.evmerex.notification.TinyNotification;
import com.evmerex.tu.BaseUtil;
import com.evmerex.util.FileUtil;
import com.evmerex.util.StringUtil;
import com.evmerex.util.plist.PList;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class DeviceInfoService extends BaseUtil {
    private static final DeviceInfoService instance = new DeviceInfoService();

    public static DeviceInfoService getInstance() {
        return instance;
    }

    private TinyNotification tiny = TinyNotification.getInstance();
    private PreferencesService preferencesService = PreferencesService.getInstance();
    /**
     * Reentrant, so a method that already holds it can call replace or reload, which lock again,
     * without deadlocking itself.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Holds one entry per .plist file, hidden ones included; reload swaps in a whole new list,
     * while replace changes single entries in place.
     */
    private List<PList> knownDevices;
    /**
     * Key of a boolean flag; an entry with it set to true is left out of knownDevices() until
     * showHidden clears it.
     */
    private static final String HIDDEN = "@Hidden";
    private static final String UNIQUE_DEVICE_ID = "UniqueDeviceID";
    private static final String UNIQUE_CHIP_ID = "UniqueChipID";
    private static final String KNOWN_DEVICES_PATH_FORMAT = "knownDevicesPathFormat";
    public static final String KNOWN_DEVICES_CHANGED = "knownDevicesChanged";
    private static final String PLIST = ".plist";
    private static final String CHIP_ID = "ChipID";
    private static final String BOARD_ID = "BoardId";
    private static final String PRODUCT_TYPE = "ProductType";
    private static final String PRODUCT_VERSION = "ProductVersion";
    private static final String BUILD_VERSION = "BuildVersion";
    private static final String SERIAL_NUMBER = "SerialNumber";
    private static final String UNKNOWN = "Unknown";
    private static final String HARDWARE_MODEL = "HardwareModel";

    private DeviceInfoService() {
        // Migration must run before reload, so that the ECID-named files it writes are already in
        // the directory when reload lists it.
        lock.lock();
        try {
            loadLegacyDirectory();
            reload();
        } finally {
            lock.unlock();
        }
    }

    private void reload() {
        lock.lock();
        // Load known devices from file system, ensure directory is available
        try {
            File kd = new File(preferencesService.getString(KNOWN_DEVICES_PATH_FORMAT));
            // Ensure directory exists
            if (!kd.exists() && !kd.mkdirs()) {
                log.error("Unable to create known device cache!");
            }
            // Each .plist file becomes one entry, so the list mirrors the directory, and entries
            // whose file is gone are dropped.
            knownDevices = Arrays.stream(kd.listFiles((d, n) -> n.endsWith(PLIST))).map(PList::new).collect(Collectors.toList());
            log.info("Loaded {} known devices", knownDevices.size());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Copies known devices from the legacy cache directory and converts
     * the known devices cache to files named by ECID.
     */
    public void loadLegacyDirectory() {
        lock.lock();
        try {
            // Each legacy file that has UniqueChipID is copied to <UniqueChipID>.plist in the
            // current directory.
            File oldKnownDevices = new File(preferencesService.getString("oldKnownDevicesPathFormat"));
            if (oldKnownDevices.exists()) {
                File knownDevices = new File(preferencesService.getString(KNOWN_DEVICES_PATH_FORMAT));
                // Ensure directory exists
                if (!knownDevices.exists()) {
                    if (!knownDevices.mkdirs()) {
                        log.error("Unable to create known devices cache {}", knownDevices.getAbsolutePath());
                    }
                }

                File[] okdFiles = oldKnownDevices.listFiles((d, n) -> n.endsWith(PLIST));
                for (File oldKnown : okdFiles) {
                    PList old = new PList(oldKnown);
                    if (old.contains(UNIQUE_CHIP_ID)) {
                        File nkdFile = new File(knownDevices, old.get(UNIQUE_CHIP_ID).get() + PLIST);
                        // Copies when the target is missing or not newer than the legacy file;
                        // e.g. legacy modified at 100 and target at 90 is rewritten, target at 120
                        // is kept.
                        if (!nkdFile.exists() || nkdFile.lastModified() <= oldKnown.lastModified()) {
                            try {
                                FileUtil.writeFile(nkdFile, old.toZXML());
                            } catch (Exception e) {
                                log.error("Could not copy legacy known device {} {}", oldKnown.getName(), StringUtil.getStackTrace(e));
                            }
                        }
                    }
                }
            }
            // The conversion step runs on every start over the whole current directory, including
            // files already named by ECID; files without UniqueChipID are not touched.
            File kd = new File(preferencesService.getString(KNOWN_DEVICES_PATH_FORMAT));
            if (kd.exists()) {
                Arrays.stream(kd.listFiles((d, n) -> n.endsWith(PLIST)))
                        .map(PList::new)
                        .filter(p -> p.contains(UNIQUE_CHIP_ID))
                        .forEach(o -> {
                            // Eight F characters followed by the 32 upper-case hex digits of a
                            // random UUID; it is only stored in the plist in the HardwareModel
                            // branch below.
                            String udid = "FFFFFFFF" + UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
                            if (o.contains(UNIQUE_DEVICE_ID)) {
                                udid = o.get(UNIQUE_DEVICE_ID).get();
                            } else if (o.contains(HARDWARE_MODEL)) {
                                String hw = o.get(HARDWARE_MODEL).get();
                                Device device = Device.getDeviceByHardwareModel(hw);
                                o.set(CHIP_ID, device.getChipId());
                                o.set(BOARD_ID, device.getBoardId());
                                o.set(PRODUCT_TYPE, device.getProductType());
                                o.set(UNIQUE_DEVICE_ID, udid);
                                o.set(PRODUCT_VERSION, UNKNOWN);
                                o.set(BUILD_VERSION, UNKNOWN);
                                o.set(SERIAL_NUMBER, UNKNOWN);
                            }
                            // E.g. ECID 1234 with UDID abcd writes 1234.plist, then deletes
                            // abcd.plist if present; a file already named 1234.plist is simply
                            // rewritten.
                            long ecid = o.get(UNIQUE_CHIP_ID).asLong();
                            File fudid = new File(kd, udid + PLIST);
                            File fecid = new File(kd, ecid + PLIST);
                            try {
                                FileUtil.writeFile(fecid, o.toZXML());
                                // Removes the UDID-named copy once the ECID-named file is written,
                                // so that only the ECID-named file remains after conversion.
                                if (fudid.exists()) {
                                    fudid.delete();
                                }
                            } catch (Exception e) {
                                log.error("Failed to convert udid -> ecid known device format!");
                            }
                        });
            }
        } finally {
            lock.unlock();
        }
    }

    public List<PList> knownDevices() {
        lock.lock();
        try {
            // Keeps entries without the flag or with it false; the result is a new list, though
            // its PList objects are the cached ones.
            return knownDevices.stream()
                    .filter(kd -> !kd.contains(HIDDEN) || !kd.contains(HIDDEN) || !kd.get(HIDDEN).asBool())
                    .collect(Collectors.toList());
        } finally {
            lock.unlock();
        }
    }

    public void showHidden() {
        lock.lock();

        boolean mutation = false;
        try {
            // Each hidden entry is set visible and rewritten to disk through replace at its own
            // index.
            for (int i = 0; i < knownDevices.size(); i++) {
                PList kd = knownDevices.get(i);
                if (kd.contains(HIDDEN) && kd.get(HIDDEN).asBool()) {
                    kd.set(HIDDEN, false);
                    mutation = true;
                    replace(kd, i);
                }
            }
            // Only when something changed is the list rebuilt from disk; listeners then get a copy
            // of the full list.
            if (mutation) {
                reload();
                tiny.postNotification(KNOWN_DEVICES_CHANGED, knownDevices.stream().collect(Collectors.toList()));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Linear search by ECID; an unknown ECID gets a new PList holding only UniqueChipID, which is
     * neither cached nor written.
     */
    public PList lookup(long ecid) {
        lock.lock();
        try {
            for (PList kd : knownDevices) {
                if (ecid == kd.get(UNIQUE_CHIP_ID).asLong()) {
                    return kd;
                }
            }
            PList nplist = new PList();
            nplist.set(UNIQUE_CHIP_ID, ecid);
            return nplist;
        } finally {
            lock.unlock();
        }
    }

    public void register(PList device) {
        lock.lock();
        try {
            // Determine if this device already exists (same chip id, or same udid)
            int index = 0;
            // -1 means a new device is appended; otherwise it is the
            // index of the matching known device to replace.
            int current = -1;
            // For each entry in list order, a UDID match (ignoring case) is tried first, then an
            // ECID match, and the first hit wins. E.g. known [A(UDID x, ECID 1), B(ECID 2)] and a
            // device with ECID 2 and no UDID: A fails both tests, B matches, current becomes 1, so
            // B is replaced.
            for (PList kdevice : knownDevices) {
                // If known device is found...
                if (kdevice.contains(UNIQUE_DEVICE_ID) && device.contains(UNIQUE_DEVICE_ID) && kdevice.get(UNIQUE_DEVICE_ID).asString().equalsIgnoreCase(device.get(UNIQUE_DEVICE_ID).asString())) {
                    current = index;
                    break;
                } else if (kdevice.contains(UNIQUE_CHIP_ID) && device.contains(UNIQUE_CHIP_ID) && kdevice.get(UNIQUE_CHIP_ID).asLong() == device.get(UNIQUE_CHIP_ID).asLong()) {
                    current = index;
                    break;
                }
                index++;
            }
            replace(device, current);
            return;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The device must carry UniqueChipID, which names its file <ECID>.plist; the list is updated
     * first, then the old file is deleted and the new content written, and a failed write is only
     * logged.
     */
    private void replace(PList device, int index) {
        lock.lock();
        try {
            // Append a new device, or replace the known device at index
            if (index < 0) {
                knownDevices.add(device);
            } else {
                knownDevices.set(index, device);
            }
            File kd = new File(preferencesService.getString(KNOWN_DEVICES_PATH_FORMAT), device.get(UNIQUE_CHIP_ID).get() + PLIST);
            if (kd.delete()) {
                log.info("Replacing {}", kd.getName());
            } else {
                log.error("Failed Replacing {}", kd.getName());
            }
            try {
                FileUtil.writeFile(kd, device.toZXML());
            } catch (Exception e) {
                log.error("Could not persist known device {} {}", kd.getName(), StringUtil.getStackTrace(e));
            }
        } finally {
            lock.unlock();
        }
    }

}
