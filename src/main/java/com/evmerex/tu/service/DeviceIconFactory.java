/*
 * Loads one sprite sheet of device pictures when the class is first used and hands out Swing icons
 * for devices, the wireless badge, a disclosure triangle and a busy spinner. The sheet is cut into
 * 68 by 50 cells, with one column per DeviceIndex value in declaration order and two sprite rows.
 * A fixed switch maps each product type to a column, and the flags passed to the getters pick the
 * row.
 */
package com.evmerex.tu.service;

import com.evmerex.util.ImageUtil;
import com.evmerex.util.image.SpinningDial;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DeviceIconFactory {
    /**
     * Declaration order is the column order in the sprite sheet, so adding or reordering values
     * shifts every icon.
     */
    private enum DeviceIndex {
        APPLETV,
        IPHONE1x,
        IPHONE2x,
        IPHONE3x,
        IPOD1x,
        IPOD2x,
        IPAD1x,
        IPAD2x,
        IPADMINI,
        WIRELESS(16),
        TRIANGLE;

        /**
         * Passed to ImageUtil.thumbnail for the scaled rows: WIRELESS uses 16 and the rest use 22.
         */
        private int scale = 22;

        DeviceIndex(int scale) { this.scale = scale; }
        DeviceIndex() {}
    }
    /**
     * Created eagerly when the class loads, which reads the sprite sheet at that moment.
     */
    public static DeviceIconFactory _instance = new DeviceIconFactory();
    public static DeviceIconFactory getInstance() { return _instance; }

    private DeviceIconFactory() {
        setupIcons();
    }

    private ImageIcon[][] icons;
    private Icon busyIcon;

    private void setupIcons() {
        try {
            BufferedImage deviceSprites = ImageIO.read(DeviceIconFactory.class.getResourceAsStream("/images/deviceIcons.png"));

            // Rows 0 and 1 hold scaled copies of sprite rows 0 and 1, and rows 2 and 3 hold the
            // same sprites at full size for the 2x getter. With 11 columns the sheet must be at
            // least 748 by 100 pixels, or getSubimage throws and the remaining icons stay unset.
            icons = new ImageIcon[4][DeviceIndex.values().length];
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < DeviceIndex.values().length; x++) {
                    icons[y][x] = new ImageIcon(ImageUtil.thumbnail(deviceSprites.getSubimage(x * 68, y * 50, 68, 50), DeviceIndex.values()[x].scale));
                }
            }
            for (int y = 2; y < 4; y++) {
                for (int x = 0; x < DeviceIndex.values().length; x++) {
                    icons[y][x] = new ImageIcon(deviceSprites.getSubimage(x * 68, (y-2) * 50, 68, 50));
                }
            }

            busyIcon = new SpinningDial(16, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Icon getBusyIcon() { return busyIcon; }
    /**
     * Row 1 serves as the expanded or selected image, and row 0 as the collapsed or plain one.
     */
    public ImageIcon getTriangleIcon(boolean expanded) { return icons[expanded ? 1 : 0][DeviceIndex.TRIANGLE.ordinal()]; }

    /**
     * Uses the full-size rows: row 3 when selected, row 2 otherwise.
     */
    public ImageIcon iconForDevice2x(Device device, boolean selected) { return icons[selected ? 3 : 2][indexForDevice(device).ordinal()]; }
    public ImageIcon iconForDevice(Device device, boolean selected) { return icons[0][indexForDevice(device).ordinal()]; } // TODO: SELECTED

    private DeviceIndex indexForDevice(Device device) {
        // Product types not listed in the switch, including UNKNOWN's, fall back to the IPHONE1x
        // column.
        DeviceIndex result = DeviceIndex.IPHONE1x;

        switch (device.getProductType()) {
            case "AppleTV2,1":
            case "AppleTV3,1":
            case "AppleTV3,2":
                result = DeviceIndex.APPLETV;
                break;

            case "iPhone1,1":
            case "iPhone1,2":
            case "iPhone2,1":
                result = DeviceIndex.IPHONE1x;
                break;

            case "iPhone3,1":
            case "iPhone3,2":
            case "iPhone3,3":
            case "iPhone4,1":
            case "iPhone5,1":
            case "iPhone5,2":
            case "iPhone5,3":
            case "iPhone5,4":
            case "iPhone6,1":
            case "iPhone6,2":
                result = DeviceIndex.IPHONE2x;
                break;

            case "iPhone7,1":
            case "iPhone7,2":
                result = DeviceIndex.IPHONE3x;
                break;

            case "iPod1,1":
            case "iPod2,1":
            case "iPod3,1":
            case "iPod4,1":
                result = DeviceIndex.IPOD1x;
                break;

            case "iPod5,1":
                result = DeviceIndex.IPOD2x;
                break;

            case "iPad1,1":
            case "iPad2,1":
            case "iPad2,2":
            case "iPad2,3":
            case "iPad2,4":
                result = DeviceIndex.IPAD1x;
                break;

            case "iPad2,5":
            case "iPad2,6":
            case "iPad2,7":
            case "iPad4,4":
            case "iPad4,5":
            case "iPad4,6":
            case "iPad4,7":
            case "iPad4,8":
            case "iPad4,9":
                result = DeviceIndex.IPADMINI;
                break;

            case "iPad3,1":
            case "iPad3,2":
            case "iPad3,3":
            case "iPad3,4":
            case "iPad3,5":
            case "iPad3,6":
            case "iPad4,1":
            case "iPad4,2":
            case "iPad4,3":
            case "iPad5,3":
            case "iPad5,4":
                result = DeviceIndex.IPAD2x;
                break;
        }

        return result;
    }

    public ImageIcon wirelessIcon(boolean selected) {
        return icons[selected ? 1 : 0][DeviceIndex.WIRELESS.ordinal()];
    }
}
