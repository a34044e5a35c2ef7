/*
 * Describes a device model by board ID, chip ID, hardware model, display name and product type.
 * The lookup methods scan the list returned by DeviceService in order and return the first match
 * or the UNKNOWN constant, so they never return null. IDs may be given as decimal strings or as
 * hex with a 0x prefix.
 */
package com.evmerex.tu.service;

import java.util.List;

public class Device {

    public static final Device UNKNOWN   = new Device("-1", "-1", "", "Unknown", "");
    public static final Device IPHONE1_1 = new Device("0x00", "0x8900", "m68ap", "iPhone 2G", "iPhone1,1");
    public static final Device IPOD1_1   = new Device("0x02", "0x8900", "n45ap", "iPod Touch 1G", "iPod1,1");
    public static final Device IPOD3_1   = new Device("0x02", "0x8922", "n18ap", "iPod Touch 3G", "iPod3,1");

    private int boardId;
    private int chipId;
    private String hardwareModel;
    private String canonicalName;
    private String productType;

    Device() {}

    Device(String boardId, String chipId, String hardwareModel, String canonicalName, String productType) {
        // "0x8900" parses as hex 35072 and "-1" as decimal -1; a non-numeric string makes the
        // constructor throw NumberFormatException.
        this.boardId = boardId.startsWith("0x") ? Integer.parseInt(boardId.substring(2), 16) : Integer.parseInt(boardId);
        this.chipId = chipId.startsWith("0x") ? Integer.parseInt(chipId.substring(2), 16) : Integer.parseInt(chipId);
        this.hardwareModel = hardwareModel;
        this.canonicalName = canonicalName;
        this.productType = productType;
    }

    /**
     * Every lookup below scans this list, and its order decides which device wins when two share
     * the fields being searched.
     */
    public static List<Device> values() { return DeviceService.getInstance().devices(); }

    public int getBoardId() { return boardId; }
    public int getChipId() { return chipId; }
    public String getHardwareModel() { return hardwareModel; }
    public String getCanonicalName() { return canonicalName; }
    public String getProductType() { return productType; }

    public static Device getDevice(int boardId, int chipId) {
        for (Device device : values()) {
            if (device.boardId == boardId && device.chipId == chipId) {
                return device;
            }
        }
        return UNKNOWN;
    }

    /**
     * Any parse failure, including a null argument, falls back to UNKNOWN instead of throwing.
     */
    public static Device getDevice(String boardId, String chipId) {
        try {
            int _boardId = boardId.startsWith("0x") ? Integer.parseInt(boardId.substring(2), 16) : Integer.parseInt(boardId);
            int _chipId = chipId.startsWith("0x") ? Integer.parseInt(chipId.substring(2), 16) : Integer.parseInt(chipId);

            return getDevice(_boardId, _chipId);
        } catch (Exception e) {}

        return UNKNOWN;
    }

    public static Device getDeviceByProductType(String productType) {
        for (Device device : values()) {
            // The comparison ignores case, so "IPHONE1,1" finds the iPhone1,1 entry.
            if (device.productType.equalsIgnoreCase(productType)) {
                return device;
            }
        }
        return UNKNOWN;
    }

    public static Device getDeviceByHardwareModel(String hardwareModel) {
        for (Device device : values()) {
            if (device.hardwareModel.equalsIgnoreCase(hardwareModel)) {
                return device;
            }
        }
        return UNKNOWN;
    }

    /**
     * canonicalName is left out of both equals and hashCode, which keeps the two consistent;
     * devices that differ only in display name are equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Device)) return false;

        Device device = (Device) o;

        if (boardId != device.boardId) return false;
        if (chipId != device.chipId) return false;
        if (hardwareModel != null ? !hardwareModel.equals(device.hardwareModel) : device.hardwareModel != null)
            return false;
        if (productType != null ? !productType.equals(device.productType) : device.productType != null) return false;

        return true;
    }

    public int hashCode() {
        int result = boardId;
        result = 31 * result + chipId;
        result = 31 * result + (hardwareModel != null ? hardwareModel.hashCode() : 0);
        result = 31 * result + (productType != null ? productType.hashCode() : 0);
        return result;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Device");
        // The masks print negative IDs as their low bits: UNKNOWN's -1 shows as boardId=0xFF and
        // chipId=0xFFFF.
        sb.append("{boardId=").append(String.format("0x%02X", (boardId & 0xFF) ));
        sb.append(", chipId=").append(String.format("0x%04X", (chipId & 0xFFFF) ));
        sb.append(", hardwareModel='").append(hardwareModel).append('\'');
        sb.append(", canonicalName='").append(canonicalName).append('\'');
        sb.append(", productType='").append(productType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
