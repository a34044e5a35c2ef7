/*
 * Builds the list of Device records from a cached plist keyed by product type, taking canonical
 * names from a separate names plist. At start it asks AppleWebService for the current product
 * types and starts one worker thread per type the cache lacks. It waits on a latch until all
 * workers finish, then writes the cache back. Workers add Device objects to the shared
 * synchronized list, and add their fields to the cache through a SynchronizedPList wrapper.
 */
package com.evmerex.tu.service;

import com.evmerex.util.FileUtil;
import com.evmerex.util.PartialZip;
import com.evmerex.util.StringUtil;
import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.SynchronizedPList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device cache entries are keyed by product type, each holding
 * boardId, chipId, deviceClass and canonicalName.
 */
public class DeviceService {
    private static final Logger log = LoggerFactory.getLogger("DeviceService");
    private static final DeviceService _instance = new DeviceService();
    private static final String IPOD1_1_PRODUCT_TYPE = "iPod1,1";
    private static final String IPOD3_1_PRODUCT_TYPE = "iPod3,1";
    private static final String IPHONE1_1_PRODUCT_TYPE = "iPhone1,1";
    private static final String BUILD_MANIFEST_PLIST = "BuildManifest.plist";
    private static final String BOARD_ID = "boardId";
    private static final String CHIP_ID = "chipId";
    private static final String DEVICE_CLASS = "deviceClass";
    private static final String CANONICAL_NAME = "canonicalName";
    /**
     * Synchronized because worker threads add to it concurrently during setup.
     */
    private List<Device> devices = Collections.synchronizedList(new ArrayList<>());
    private PList deviceCache = new PList();
    private PList deviceNamesCache = new PList();
    private PreferencesService preferencesService = PreferencesService.getInstance();
    private CacheFileService cacheFileService = CacheFileService.getInstance();

    public static DeviceService getInstance() {
        return _instance;
    }

    private DeviceService() {
        setup();
    }

    private void setup() {
        deviceCache = cacheFileService.readCached(preferencesService.getString("deviceCachePathFormat"), preferencesService.getString("deviceCacheUrl"), true);
        deviceNamesCache = cacheFileService.readCached(preferencesService.getString("deviceNamesFile"), preferencesService.getString("deviceNamesURL"), true);
        // Every cached product type becomes a Device before any worker starts.
        devices.addAll(deviceCache.keys().stream()
                .map(device -> readDeviceFromCache(device, deviceNamesCache))
                .collect(Collectors.toList()));
        // Product types the version data lists and the cache lacks: one worker each, then the
        // grown cache is written back.
        try {
            List<String> missing = AppleWebService.getInstance().getDevices().stream()
                    .filter(device -> !deviceCache.contains(device)).collect(Collectors.toList());
            // The latch is sized to the missing count; with none missing it starts at zero, await
            // returns at once, and the cache file is not rewritten.
            CountDownLatch cdl = new CountDownLatch(missing.size());
            PList sharedCache = new SynchronizedPList(deviceCache);
            missing.forEach(device -> new DeviceServiceWorker(devices, sharedCache, device, deviceNamesCache, cdl).start());
            // Each worker counts down in finally, so await returns even if a fetch throws; a
            // device whose fetch failed is simply absent.
            cdl.await();
            if (!missing.isEmpty()) {
                FileUtil.writeFile(new File(preferencesService.getString("deviceCachePathFormat")), deviceCache.toZXML());
            }
        } catch (Exception e) {
            log.error("Unable to add new devices {}", StringUtil.getStackTrace(e));
        }
    }

    /**
     * Reads four fields stored under the product type; the names plist wins over the cached
     * canonical name, e.g. cached "iPhone X" and names "iPhone 10" yield "iPhone 10".
     */
    private Device readDeviceFromCache(String device, PList namesMap) {
        String boardId = deviceCache.get(device, BOARD_ID).get();
        String chipId = deviceCache.get(device, CHIP_ID).get();
        String deviceClass = deviceCache.get(device, DEVICE_CLASS).get();
        String canonicalName = deviceCache.get(device, CANONICAL_NAME).get();
        if (!canonicalName.equals(namesMap.get(device).get())) {
            canonicalName = namesMap.get(device).get();
        }
        return new Device(boardId, chipId, deviceClass, canonicalName, device);
    }

    public List<Device> devices() {
        // Read-only view over the same synchronized list, so it also shows devices added later.
        return Collections.unmodifiableList(devices);
    }

    private static class DeviceServiceWorker extends Thread {
        private static final Logger log = LoggerFactory.getLogger("DeviceServiceWorker");
        private List<Device> ldevices;
        private PList deviceCache;
        private String device;
        private PList namesMap;
        private CountDownLatch cdl;

        private DeviceServiceWorker(List<Device> ldevices, PList deviceCache, String device, PList namesMap, CountDownLatch cdl) {
            setName(device);
            this.ldevices = ldevices;
            this.deviceCache = deviceCache;
            this.device = device;
            this.namesMap = namesMap;
            this.cdl = cdl;
        }

        public void run() {
            String boardId = "";
            String chipId = "";
            String hardwareModel = "";
            try {
                // These three product types use predefined Device constants instead of a firmware
                // download.
                switch (device) {
                    case IPHONE1_1_PRODUCT_TYPE:
                        ldevices.add(Device.IPHONE1_1);
                        addDeviceToCache(Device.IPHONE1_1, device);
                        break;
                    case IPOD1_1_PRODUCT_TYPE:
                        ldevices.add(Device.IPOD1_1);
                        addDeviceToCache(Device.IPOD1_1, device);
                        break;
                    case IPOD3_1_PRODUCT_TYPE:
                        ldevices.add(Device.IPOD3_1);
                        addDeviceToCache(Device.IPOD3_1, device);
                        break;
                    default:
                        // Other types read BuildManifest.plist out of the current firmware through
                        // PartialZip and take their fields from the first build identity; with no
                        // manifest nothing is added, but the latch still counts down.
                        String url = AppleWebService.getInstance().getCurrentFirmwareUrlForDevice(device);
                        log.info("Fetching manifest [" + device + "] for boardId, chipId, and hardwareModel");

                        PartialZip pzip = new PartialZip(url);
                        if (pzip.contains(BUILD_MANIFEST_PLIST)) {
                            PList bm = new PList(pzip.getFile(BUILD_MANIFEST_PLIST));
                            log.info("Built Manifest {}", device);
                            boardId = bm.get("BuildIdentities[0]/ApBoardID").asString();
                            chipId = bm.get("BuildIdentities[0]/ApChipID").asString();
                            hardwareModel = bm.get("BuildIdentities[0]/Info/DeviceClass").asString();

                            // Falls back to the product type when the names map lacks it or holds
                            // null.
                            String canonicalName = namesMap.contains(device) ? namesMap.get(device).asString() : device;
                            canonicalName = canonicalName == null ? device : canonicalName;
                            Device deviceObject = new Device(boardId, chipId, hardwareModel, canonicalName, device);
                            log.info("Found Device Info {}", deviceObject);
                            ldevices.add(deviceObject);
                            addDeviceToCache(deviceObject, device);
                        }
                        break;
                }
                log.info(device + " finished");
            } catch (Exception ex) {
                log.error("Error {} {} {} {}", boardId, chipId, hardwareModel, StringUtil.getStackTrace(ex));
            } finally {
                cdl.countDown();
            }
        }

        /**
         * Stores each field under the product type key, e.g. <device>/boardId; board and chip ids
         * are turned into strings.
         */
        private void addDeviceToCache(Device deviceObject, String device) {
            deviceCache.setPath(String.valueOf(deviceObject.getBoardId()), device, BOARD_ID);
            deviceCache.setPath(String.valueOf(deviceObject.getChipId()), device, CHIP_ID);
            deviceCache.setPath(deviceObject.getHardwareModel(), device, DEVICE_CLASS);
            deviceCache.setPath(deviceObject.getCanonicalName(), device, CANONICAL_NAME);
        }
    }
}
