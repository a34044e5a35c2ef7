/*
 * Answers device and firmware questions from two cached property lists. The first is a web-service
 * plist with product-type tables, desktop iTunes versions and current software versions; the
 * second is an OTA update catalog. Each public method re-reads its plist through
 * CacheFileService.readCached with the cooldown honored, so every call asks the server for a
 * last-modified time and may download again. OTA lookups match the device's product type in the
 * catalog and climb two levels to the asset entry. They then build a cache file name and a URL,
 * and pull only BuildManifest.plist out of the remote zip. When nothing matches, the result is an
 * empty PList or an empty list rather than null.
 */
package com.evmerex.tu.service;

import com.evmerex.util.FileUtil;
import com.evmerex.util.plist.DictionaryElement;
import com.evmerex.util.plist.PElement;
import com.evmerex.util.plist.PList;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AppleWebService {
    private static final AppleWebService _instance = new AppleWebService();
    private PreferencesService preferencesService = PreferencesService.getInstance();
    private CacheFileService cacheFileService = CacheFileService.getInstance();

    public static AppleWebService getInstance() {
        return _instance;
    }

    private PList webServiceData() {
        return cacheFileService.readCached(preferencesService.getString("appleWebServicesPathFormat"), preferencesService.getString("appleWebServiceUrl"), true);
    }

    private PList otaUpdateData() {
        return cacheFileService.readCached(preferencesService.getString("otaUpdateCacheFile"), preferencesService.getString("otaUpdateUrl"), true);
    }

    /**
     * Returns the manifest for the last catalog element whose value is exactly the product type,
     * since the regex is anchored at both ends; with no match it returns an empty PList.
     */
    public PList findDeviceOTA(Device device) {
        PList data = otaUpdateData();
        List<PElement<?>> find = data.findRegex("^"+device.getProductType()+"$");
        if (find.size() > 0) {
            // Copying the matches into a LinkedList and taking the first element of its descending
            // iterator picks the final match in catalog order.
            PElement<?> last = find.stream()
                    .collect(Collectors.toCollection(LinkedList::new))
                    .descendingIterator()
                    .next();
            if (last != null) {
                // The grandparent of the matched value must carry __BaseURL, __RelativePath and
                // Build, or the lookups below fail.
                PElement<?> parent = last.parent().parent();

                String url = parent.get("__BaseURL").asString()+parent.get("__RelativePath").asString();
                String to = (String) parent.get("Build").get();
                // Entries without PrerequisiteBuild use "Any" as the from-build in the cache file
                // name.
                String from = parent.contains("PrerequisiteBuild") ? (String) parent.get("PrerequisiteBuild").get() : "Any";
                String fileName = preferencesService.getFormat("buildManifestOTAFileFormat", device.getProductType(), from, to);

                return cacheFileService.readCachedPartialZip(fileName, url, "AssetData/boot/BuildManifest.plist");
            }
        }

        return new PList();
    }

    /**
     * Builds one manifest per non-beta catalog match, in catalog order.
     */
    public List<PList> findDeviceAllOTA(Device device) {
        PList data = otaUpdateData();
        List<PElement<?>> find = data.findRegex("^"+device.getProductType()+"$");
        if (find.size() > 0) {
            return find.stream()
                    .map(c -> c.parent().parent())
                    .map(found -> {
                        String url = found.get("__BaseURL").asString()+found.get("__RelativePath").asString();
                        String to = (String) found.get("Build").get();
                        String from = found.contains("PrerequisiteBuild") ? (String) found.get("PrerequisiteBuild").get() : "Any";
                        String type = found.contains("ReleaseType") ? (String) found.get("ReleaseType").get() : "";
                        // ReleaseType is compared without regard to case, so "beta" is skipped
                        // too; an entry with no ReleaseType counts as non-beta.
                        if (type.equalsIgnoreCase("Beta")) return null;
                        String fileName = preferencesService.getFormat("buildManifestOTAFileFormat", device.getProductType(), from, to);

                        return cacheFileService.readCachedPartialZip(fileName, url, "AssetData/boot/BuildManifest.plist");
                    })
                    .filter(o -> o != null)
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    public PElement getDFUProductTypes() {
        PList data = webServiceData();
        return data.get("MobileDeviceProductTypes/DFU");
    }

    public PElement getRecoveryProductTypes() {
        PList data = webServiceData();
        return data.get("MobileDeviceProductTypes/Recovery");
    }

    public String getCurrentMacVersion() {
        PList data = webServiceData();
        return data.get("iTunesMacVersion").asString();
    }

    public String getCurrentWindowsVersion() {
        PList data = webServiceData();
        return data.get("iTunesWindowsVersion").asString();
    }

    public Set<String> getDevices() {
        PList data = webServiceData();
        return data.get("MobileDeviceMajorVersionsByProductType").keys();
    }

    public String getCurrentFirmwareUrlForDevice(String device) {
        PElement ele = getCurrentSoftwareVersions();
        // Returns an empty string when the device has no entry; otherwise it walks the device key,
        // then Unknown, Universal and Restore, down to FirmwareURL.
        return ele.contains(device) ? ele.get(device+"/Unknown/Universal/Restore/FirmwareURL").asString() : "";
    }

    public PElement getCurrentVersionInfo(String device) {
        PElement ele = getCurrentSoftwareVersions();
        return ele.contains(device) ? ele.get(device+"/Unknown/Universal/Restore") : new DictionaryElement();
    }

    /**
     * findFirst().get() throws NoSuchElementException when the web-service data has no
     * MobileDeviceSoftwareVersions element, for example when a failed fetch left an empty PList.
     */
    public PElement getCurrentSoftwareVersions() {
        PList data = webServiceData();
        return data.find("MobileDeviceSoftwareVersions").stream().findFirst().get().last().get("MobileDeviceSoftwareVersions");
    }

    /**
     * Hashes the serialized subtree so a change in the software-version table gives a different
     * digest; the cast requires the subtree to be a dictionary.
     */
    public String getCurrentSoftwareVersionsSHA() {
        PList plist = new PList((DictionaryElement) getCurrentSoftwareVersions());
        return FileUtil.getSHA(plist.toZBinary().array());
    }
}
