/*
 * Builds a TinySignature from a signing-server response or a stored plist, then derives device and
 * firmware details from it. Each buildSignature overload leads to the PList factory. That factory
 * picks the IM4M subclass when the hash holds ApImg4Ticket. It picks the IMG3 subclass when the
 * hash holds APTicket, or both Blob and PartialDigest entries, and otherwise returns a stub. The
 * PList constructor copies the hash and lets the subclass fill digests, ecid, chipId and boardId
 * through buildDigests. parseDeviceVersion then matches those digests against the shared
 * lookupCache to choose a DeviceFirmware, falling back to chip and board ids or a device lookup by
 * ecid. isValid combines these results, and equality, hashing and ordering use ecid, the ids and
 * the firmware.
 */
package com.evmerex.tu.shsh;

import com.evmerex.tu.BaseUtil;
import com.evmerex.tu.service.CacheFileService;
import com.evmerex.tu.service.Device;
import com.evmerex.tu.service.DeviceInfoService;
import com.evmerex.tu.service.PreferencesService;
import com.evmerex.tu.service.model.DeviceFirmware;
import com.evmerex.util.Base64;
import com.evmerex.util.FileUtil;
import com.evmerex.util.StringUtil;
import com.evmerex.util.plist.PElement;
import com.evmerex.util.plist.PList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;

public abstract class TinySignature extends BaseUtil implements Comparable<TinySignature> {

    public static final String AP_IMG4_TICKET = "ApImg4Ticket";
    public static final String BLOB = "Blob";
    public static final String AP_TICKET = "APTicket";
    public static final String PARTIAL_DIGEST_REGEX = "^PartialDigest$";
    public static final String IM4M_TAG = "IM4M";

    /**
     * Prefix that marks a byte response as the text form handled by the String overload rather
     * than as a plist.
     */
    private static final byte[] STATUS = "STATUS=".getBytes();
    private static final String LOOKUP_URL = "lookupUrl";
    private static final String LOOKUP_CACHE_FILE = "lookupCacheFile";
    private static final String SERVER_VERSION = "@ServerVersion";
    private static final String OTA = "OTA";
    private static final String PRODUCT_TYPE = "ProductType";
    private static final String RESTORE_KERNEL_CACHE = "RestoreKernelCache";
    private static PreferencesService prefs = PreferencesService.getInstance();
    private static DeviceInfoService info = DeviceInfoService.getInstance();
    /**
     * Loaded once when the class initialises and shared by every instance. parseDeviceVersion
     * resolves digests through it, and isOTA counts a ramdisk digest missing from it as OTA.
     */
    protected static PList lookupCache = CacheFileService.getInstance().readCached(prefs.getString(LOOKUP_CACHE_FILE),
            prefs.getString(LOOKUP_URL), false);
    /**
     * Stays -1 until the PList constructor or a parsed response sets it, and isValid requires 0.
     */
    protected int status = -1;
    protected String message = "";
    protected long ecid = -1;
    protected int boardId = -1;
    protected int chipId = -1;
    /**
     * Memo for isOTA, set once isOtaSet is true: 1 means OTA, 0 means the ramdisk digest is in
     * lookupCache, and 2 means there is no DGST-RDSK entry.
     */
    protected int otaStatus = 0;
    protected boolean isOtaSet = false;
    protected DeviceFirmware deviceFirmware = DeviceFirmware.UNKNOWN;
    protected PList hash = new PList();
    protected List<String> digests = new ArrayList<>();
    /**
     * Filled by subclasses with upper-cased tag names; isOTA reads the DGST-RDSK entry.
     */
    protected Map<String, Object> internalData = new HashMap<>();

    /**
     * Peeks at the first STATUS.length bytes to choose the text or plist path. Input shorter than
     * the prefix makes buffer.get throw BufferUnderflowException.
     */
    public static TinySignature buildSignature(byte[] hashPlist) {
        ByteBuffer buffer = ByteBuffer.wrap(hashPlist);
        byte[] check = new byte[STATUS.length];
        buffer.get(check);
        // Rewinds so that PList reads from the first byte, not from after the peeked prefix.
        buffer.position(0);
        if (Arrays.equals(check, STATUS)) {
            return buildSignature(new String(hashPlist));
        } else {
            return buildSignature(new PList(buffer));
        }
    }

    /**
     * Passes the whole backing array, ignoring the buffer's position and limit.
     */
    public static TinySignature buildSignature(ByteBuffer results) {
        return buildSignature(results.array());
    }

    public static TinySignature buildSignature(String tssResults) {
        // A string without '&' is treated as plist text in its entirety.
        if (!tssResults.contains("&")) {
            PList shsh = new PList(tssResults.getBytes());
            TinySignature sig = buildSignature(shsh);
            if (sig.isHashValid()) {
                sig.buildDigests();
            }
            return sig;
        }
        // A three-part form like "STATUS=0&MESSAGE=ok&X=<plist>" yields status 0, message "ok" and
        // a signature built from the plist.
        String[] splits = tssResults.split("&");
        // Catches input such as "&&", which String.split turns into an empty array because
        // trailing empty strings are dropped.
        if (ArrayUtils.isEmpty(splits)) {
            return new TinySignatureStub();
        }
        TinySignature sig;
        if (splits.length == 3) {
            // Cutting at the first '=' keeps any '=' inside the plist text intact.
            String req = splits[2].substring(splits[2].indexOf("=") + 1);
            PList hash = new PList(req);
            sig = buildSignature(hash);
            String[] status = splits[0].split("=");
            // Only the text between the first and second '=' is kept, so a message that itself
            // contains '=' is cut short.
            sig.status = Integer.parseInt(status[1]);
            String[] message = splits[1].split("=");
            sig.message = message[1];
        } else {
            // Any part count other than 3 gives a stub with an empty hash. At least two parts are
            // needed, or indexing splits[1] throws.
            sig = new TinySignatureStub();
            String[] status = splits[0].split("=");
            sig.status = Integer.parseInt(status[1]);
            String[] message = splits[1].split("=");
            sig.message = message[1];
            sig.hash = new PList();
        }
        return sig;
    }

    public static List<TinySignature> buildSignatures(File file) {
        logger.info("Loading {}", file.getName());
        PList signatures = new PList(file);
        if (signatures.contains(SERVER_VERSION)) {
            return Collections.singletonList(buildSignature(signatures));
        } else if (signatures.contains(RESTORE_KERNEL_CACHE, BLOB)) {
            return Collections.singletonList(buildSignature(signatures));
        }
        return signatures.values().stream()
                .flatMap(v -> v.values().stream())
                .map(PList::new)
                .map(ts -> ts.contains(OTA)
                        ? buildSignatures(ts)
                        : Collections.singletonList(buildSignature(ts)))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Turns every value under the OTA key into its own signature, or returns an empty list when
     * the key is absent.
     */
    public static List<TinySignature> buildSignatures(PList ota) {
        if (ota.contains(OTA)) {
            return ota.get(OTA).values().stream()
                    .map(PList::new)
                    .map(TinySignature::buildSignature)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    public static TinySignature buildSignature(File file) {
        return buildSignature(FileUtil.readFile(file));
    }

    /**
     * ApImg4Ticket is checked first, so a hash holding both ticket kinds becomes IM4M.
     */
    public static TinySignature buildSignature(PList shsh) {
        TinySignature tss = new TinySignatureStub();
        if (shsh.contains(AP_IMG4_TICKET)) {
            tss = new TinySignatureIM4M(shsh);
        } else if (shsh.contains(AP_TICKET) || (!shsh.find(BLOB).isEmpty() && !shsh.findRegex(PARTIAL_DIGEST_REGEX).isEmpty())) {
            tss = new TinySignatureIMG3(shsh);
        }
        return tss;
    }

    protected TinySignature() {
    }

    /**
     * Re-parsing the XML gives the signature its own PList. buildDigests must run before
     * parseDeviceVersion, because the latter reads the digests and ids it fills.
     */
    protected TinySignature(PList shsh) {
        hash = new PList(shsh.toXML());
        status = 0;
        message = "";
        buildDigests();
        parseDeviceVersion();
    }

    public long getEcid() {
        return ecid;
    }

    public DeviceFirmware getDeviceFirmware() {
        return deviceFirmware;
    }

    public void setDeviceFirmware(DeviceFirmware deviceFirmware) {
        this.deviceFirmware = deviceFirmware;
    }

    public PList getHash() {
        return hash;
    }

    /**
     * Digests, OTA status and version are rebuilt only for a hash holding ticket elements. Any
     * other hash keeps the old digests and firmware.
     */
    public void setHash(PList hash) {
        this.hash = hash;
        if (isHashValid()) {
            // Clears the memo so isOTA re-checks the new hash's ramdisk digest.
            isOtaSet = false;
            buildDigests();
            parseDeviceVersion();
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Requires ticket elements, a parsed ecid, a zero status and a resolved firmware all at once.
     */
    public boolean isValid() {
        return hasSHSHElements() && ecid != -1 && status == 0 && deviceFirmware != DeviceFirmware.UNKNOWN;
    }

    public boolean isOTA() {
        if (isOtaSet) {
            return otaStatus == 1;
        }
        // For example, with no DGST-RDSK entry the status becomes 2 and this returns false. A
        // ramdisk digest absent from lookupCache gives 1 and true.
        String ramdisk = internalData.containsKey("DGST-RDSK") ? (String) internalData.get("DGST-RDSK") : null;
        isOtaSet = true;
        if (ramdisk == null) {
            otaStatus = 2;
        } else {
            otaStatus = !lookupCache.contains(ramdisk) ? 1 : 0;
        }
        return otaStatus == 1;
    }

    /**
     * Does nothing when no digests were built, so the chip, board and ecid fallbacks also only run
     * when at least one digest exists.
     */
    protected void parseDeviceVersion() {
        if (digests.size() > 0) {
            // Each digest found in lookupCache contributes that entry's elements. collectMap
            // counts them per keyFor() and keeps the first full path seen. The path with the
            // highest count is then looked up in lookupCache again to build the DeviceFirmware,
            // with isOTA() deciding its OTA flag. For example, if digests A and B both yield key K
            // and A also yields L, K counts 2 and wins.
            try {
                // pick the firmware path referenced by the most digests
                digests.stream()
                        .map(v -> lookupCache.contains(v) ? lookupCache.get(v).values() : new ArrayList<PElement>())
                        .collect(HashMap<String, MutablePair<Integer, String>>::new, (map, elements) -> elements.stream().forEach(element -> collectMap(map, element.keyFor(), element.path().getFullPath())), HashMap::putAll)
                        .entrySet().stream()
                        .max((first, second) -> first.getValue().getLeft() > second.getValue().getLeft() ? 1 : -1)
                        .filter(entry -> entry != null)
                        .ifPresent(entry -> deviceFirmware = new DeviceFirmware(lookupCache.get(entry.getValue().getRight()).get(), isOTA()));
            } catch (Exception e) {
                // The exception is printed and not rethrown, and the fallbacks below still run if
                // no firmware was set.
                e.printStackTrace();
            }
            if (deviceFirmware == DeviceFirmware.UNKNOWN) {
                // Both ids must have been parsed from the ticket to build the firmware from them
                // alone.
                if (chipId > -1 && boardId > -1) {
                    deviceFirmware = new DeviceFirmware(chipId, boardId);
                }
                if (deviceFirmware == DeviceFirmware.UNKNOWN && ecid != -1l) {
                    // Last resort: asks the device info service about the ecid and builds the
                    // firmware from its ProductType, copying that device's ids back.
                    PList deviceInfo = info.lookup(ecid);
                    if (deviceInfo.contains(PRODUCT_TYPE)) {
                        Device device = Device.getDeviceByProductType(deviceInfo.get(PRODUCT_TYPE).get());
                        deviceFirmware = new DeviceFirmware(device.getChipId(), device.getBoardId());
                        chipId = deviceFirmware.getDevice().getChipId();
                        boardId = deviceFirmware.getDevice().getBoardId();
                    }
                }
            } else {
                // Fills in missing ids from the firmware matched by digests.
                if (chipId == -1 || boardId == -1) {
                    chipId = deviceFirmware.getDevice().getChipId();
                    boardId = deviceFirmware.getDevice().getBoardId();
                }
            }
        }
    }

    /**
     * The count starts at 1 with the first path seen; later hits on the same key only increment
     * the count and never replace the path.
     */
    protected void collectMap(Map<String, MutablePair<Integer, String>> map, String key, String fullPath) {
        if (!map.containsKey(key)) {
            map.put(key, new MutablePair(1, fullPath));
        } else {
            MutablePair<Integer, String> pair = map.get(key);
            pair.setLeft(pair.getLeft() + 1);
        }
    }

    /**
     * Runs from the base constructor and from setHash. Implementations fill digests, ecid, chipId,
     * boardId and internalData from the current hash.
     */
    protected abstract void buildDigests();

    protected boolean isHashValid() {
        return hash != null && hash.size() > 0 && hasSHSHElements();
    }

    protected boolean hasApTicket() {
        return hash.contains(AP_TICKET);
    }

    protected boolean hasPartialDigests() {
        return !hash.findRegex(PARTIAL_DIGEST_REGEX).isEmpty();
    }

    protected boolean isImg4() {
        return hash.contains(AP_IMG4_TICKET);
    }

    protected boolean isBlob() {
        return !hash.find(BLOB).isEmpty();
    }

    /**
     * Because && binds tighter than ||, this is true for APTicket or ApImg4Ticket found anywhere,
     * or for Blob and PartialDigest found together.
     */
    private boolean hasSHSHElements() {
        return !hash.find(AP_TICKET).isEmpty()
                || !hash.find(AP_IMG4_TICKET).isEmpty()
                || !hash.find(BLOB).isEmpty() && !hash.findRegex(PARTIAL_DIGEST_REGEX).isEmpty();
    }

    /**
     * For example, "ab/c" becomes "ab.c". IM4M and IMG3 digests undergo the same replacement, so
     * all digest strings share one form.
     */
    protected String encodeKeySafe(byte[] in) {
        return Base64.encodeBytes(in).replace('/', '.');
    }

    /**
     * Reads only the first DER object. On IOException it logs the bytes and returns null, which
     * the callers' instanceof checks reject.
     */
    protected ASN1Object parseObject(byte[] asnData) {
        try {
            ASN1InputStream inputStream = new ASN1InputStream(new ByteArrayInputStream(asnData));
            ASN1Object object = inputStream.readObject();
            inputStream.close();
            return object;
        } catch (IOException e) {
            log.error("Unable to parse object {} {}", Arrays.toString(asnData), StringUtil.getStackTrace(e));
            return null;
        }
    }

    @Override
    public String toString() {
        return "TinySignature{" +
                "ecid=" + ecid +
                ", deviceFirmware=" + deviceFirmware +
                '}';
    }

    /**
     * Status, message, hash and digests do not affect equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TinySignature)) return false;

        TinySignature signature = (TinySignature) o;

        if (boardId != signature.boardId) return false;
        if (chipId != signature.chipId) return false;
        if (ecid != signature.ecid) return false;
        if (deviceFirmware != null ? !deviceFirmware.equals(signature.deviceFirmware) : signature.deviceFirmware != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, folding the 64-bit ecid into an int.
        int result = (int) (ecid ^ (ecid >>> 32));
        result = 31 * result + boardId;
        result = 31 * result + chipId;
        result = 31 * result + (deviceFirmware != null ? deviceFirmware.hashCode() : 0);
        return result;
    }

    /**
     * Orders by product type, then by ecid from highest to lowest, then by firmware version and
     * behavior. For example, with equal product types, ecids 9 and 5 give Long.compare(5, 9) = -1
     * for the ecid 9 object, so it sorts first.
     */
    @Override
    public int compareTo(TinySignature o) {
        if (o == null) {
            return -1;
        }
        int cmp = this.getDeviceFirmware().getDevice().getProductType()
                .compareTo(o.getDeviceFirmware().getDevice().getProductType());
        if (cmp != 0) {
            return cmp;
        }
        cmp = Long.compare(o.getEcid(), this.getEcid());
        if (cmp != 0) {
            return cmp;
        }
        cmp = this.getDeviceFirmware().getVersion().compareTo(o.getDeviceFirmware().getVersion());
        if (cmp != 0) {
            return cmp;
        }
        return this.getDeviceFirmware().getBehavior().compareTo(o.getDeviceFirmware().getBehavior());
    }

}
