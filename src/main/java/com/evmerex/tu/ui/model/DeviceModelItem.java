/*
 * Wraps one device-info property list as a UI row item, reading name, ECID, UDID, product type,
 * chip and board ids and connection type once, at construction. Values missing from the list come
 * from the Device entry found by product type or hardware model. The list is kept, and its
 * "@DeviceName" key holds a user-chosen name: changeName writes it and resetName restores it from
 * "DeviceName". Equality and hashing use only the ECID. The busy and tableSelected flags start
 * false and change only through their setters.
 */
package com.evmerex.tu.ui.model;

import com.evmerex.tu.BaseUtil;
import com.evmerex.tu.service.Device;
import com.evmerex.tu.service.DeviceIconFactory;
import com.evmerex.util.plist.PList;

import java.util.UUID;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;

public class DeviceModelItem extends BaseUtil {
    private static DeviceIconFactory iconFactory = DeviceIconFactory.getInstance();

    private String name;


    private long ecid;
    private String udid;

    private String productType;

    private int chipId;

    private int boardId;

    private boolean isWireless;

    private Device device;

    private PList deviceInfo;

    private boolean busy;
    private boolean tableSelected;

    public DeviceModelItem(PList deviceInfo) {
        // "@DeviceName" takes precedence over "DeviceName", so an item rebuilt from a list that
        // changeName has already written shows the custom name.
        this.name = deviceInfo.contains("@DeviceName") ? (String) deviceInfo.get("@DeviceName").get() : (String) deviceInfo.get("DeviceName").get();
        // The ECID read here is the item's identity for equals and hashCode.
        this.ecid = deviceInfo.get("UniqueChipID").asLong();
        // Without a reported UDID a random placeholder one is generated
        this.udid = StringUtils.lowerCase(deviceInfo.contains("UniqueDeviceID") ?
                (String) deviceInfo.get("UniqueDeviceID").get() :
                "FFFFFFFF" + UUID.randomUUID().toString().toUpperCase().replaceAll("-", ""));

        // With "ProductType", the Device is looked up by it. Otherwise the "HardwareModel" string
        // is used for the lookup, and productType is then taken from the Device found rather than
        // from the list.
        if (deviceInfo.contains("ProductType")) {
            this.productType = deviceInfo.contains("ProductType") ? (String) deviceInfo.get("ProductType").get() : "Unknown";
            this.device = Device.getDeviceByProductType(productType);
        } else if (deviceInfo.contains("HardwareModel")) {
            String model = (String) deviceInfo.get("HardwareModel").get();
            this.device = Device.getDeviceByProductType(model);
            this.productType = this.device.getProductType();
        }

        // "ChipID" and "BoardId" in the list override the values the Device entry gives.
        this.chipId = deviceInfo.contains("ChipID") ? (int) deviceInfo.get("ChipID").get() : device.getChipId();
        this.boardId = deviceInfo.contains("BoardId") ? (int) deviceInfo.get("BoardId").get() : device.getBoardId();

        // The item counts as wireless unless "HostAttached" is present and true, so a missing key
        // means wireless.
        this.isWireless = (deviceInfo.contains("HostAttached") && deviceInfo.get("HostAttached").asBool()) ? false : true;

        this.deviceInfo = deviceInfo;

        busy = false;
        tableSelected = false;

    }

    public void resetName() {
        if (deviceInfo != null && deviceInfo.contains("DeviceName")) {
            deviceInfo.set("@DeviceName", deviceInfo.get("DeviceName").asString());
        }
        setName(deviceInfo.get("DeviceName").asString());
    }


    public void changeName(String newName) {
        if (deviceInfo != null)
            deviceInfo.set("@DeviceName", newName);
        setName(newName);
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getEcid() {
        return ecid;
    }

    public void setEcid(long ecid) {
        this.ecid = ecid;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public int getChipId() {
        return chipId;
    }

    public void setChipId(int chipId) {
        this.chipId = chipId;
    }

    public int getBoardId() {
        return boardId;
    }

    public void setBoardId(int boardId) {
        this.boardId = boardId;
    }

    public boolean isWireless() {
        return isWireless;
    }

    public void setWireless(boolean wireless) {
        isWireless = wireless;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public PList getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(PList deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The shared factory picks the image from the Device entry, not from the product type string,
     * with a variant for the selected state.
     */
    public ImageIcon getIcon(boolean selected) {
        return iconFactory.iconForDevice(device, selected);
    }


    /**
     * The wireless image depends only on the selected state, not on the device.
     */
    public ImageIcon getWirelessIcon(boolean selected) {
        return iconFactory.wirelessIcon(selected);
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isTableSelected() {
        return tableSelected;
    }

    public void setTableSelected(boolean tableSelected) {
        this.tableSelected = tableSelected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceModelItem)) return false;

        DeviceModelItem that = (DeviceModelItem) o;

        // Name, UDID, product type and flags are ignored, so two items built from different info
        // lists for the same ECID are equal.
        if (ecid != that.ecid) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ECID into 32 bits by XORing its halves, which keeps the hash consistent
        // with equals.
        return (int) (ecid ^ (ecid >>> 32));
    }

    @Override
    public String toString() {
        return "DeviceListItem{" +
                "name='" + name + '\'' +
                ", ecid=" + ecid +
                ", udid='" + udid + '\'' +
                ", productType='" + productType + '\'' +
                '}';
    }
}
