package com.evmerex.tu.service.model;

import com.evmerex.tu.service.Device;
import com.evmerex.util.plist.KeyElement;
import com.evmerex.util.plist.PElement;

import java.util.Map;

/**
 * The firmware a ticket was signed for: device, build, version and restore behavior. Built from a
 * firmware entry of the digest lookup (ProductType, BuildVersion, ProductVersion, RestoreBehavior),
 * or from chip and board alone when no digest is known, which gives build "Unknown or Beta" and
 * behavior "Unknown". Equality uses all fields.
 */
public class DeviceFirmware {

    private static final String UNKNOWN_BUILD = "Unknown or Beta";
    private static final String UNKNOWN_BEHAVIOR = "Unknown";
    private static final String OTA = "OTA";
    public static final DeviceFirmware UNKNOWN = new DeviceFirmware(Device.UNKNOWN, UNKNOWN_BUILD, UNKNOWN_BEHAVIOR, UNKNOWN_BEHAVIOR, false);

    private final Device device;
    private final String build;
    private final String version;
    private final String behavior;
    private final boolean ota;

    private DeviceFirmware(Device device, String build, String version, String behavior, boolean ota) {
        this.device = device;
        this.build = build;
        this.version = version;
        this.behavior = behavior;
        this.ota = ota;
    }

    /**
     * An OTA ticket keeps the lookup's device, build and version, and its behavior is "OTA".
     */
    public DeviceFirmware(Map<KeyElement, PElement<?>> firmware, boolean ota) {
        this(Device.getDeviceByProductType(value(firmware, "ProductType")), value(firmware, "BuildVersion"),
                value(firmware, "ProductVersion"), ota ? OTA : value(firmware, "RestoreBehavior"), ota);
    }

    public DeviceFirmware(int chipId, int boardId) {
        this(Device.getDevice(boardId, chipId), UNKNOWN_BUILD, UNKNOWN_BEHAVIOR, UNKNOWN_BEHAVIOR, false);
    }

    private static String value(Map<KeyElement, PElement<?>> firmware, String key) {
        PElement<?> element = firmware.get(new KeyElement(key));
        return element == null ? UNKNOWN_BEHAVIOR : element.asString();
    }

    public Device getDevice() {
        return device;
    }

    public String getBuild() {
        return build;
    }

    public String getVersion() {
        return version;
    }

    public String getBehavior() {
        return behavior;
    }

    public boolean isOTA() {
        return ota;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceFirmware)) return false;

        DeviceFirmware that = (DeviceFirmware) o;

        return ota == that.ota && device.equals(that.device) && build.equals(that.build)
                && version.equals(that.version) && behavior.equals(that.behavior);
    }

    @Override
    public int hashCode() {
        int result = device.hashCode();
        result = 31 * result + build.hashCode();
        result = 31 * result + version.hashCode();
        result = 31 * result + behavior.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DeviceFirmware{" + device.getProductType() + ", " + build + "(" + version + "), " + behavior + '}';
    }
}
