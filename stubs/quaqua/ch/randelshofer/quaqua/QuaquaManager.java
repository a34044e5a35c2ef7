/*
 * Stand-in for Quaqua's QuaquaManager (ch.randelshofer.quaqua), which no registry serves. This is
 * NOT the Quaqua library and installs no look and feel of its own: it names the platform's system
 * look and feel (Aqua on macOS), which TinyAppOSX then installs.
 */
package ch.randelshofer.quaqua;

import javax.swing.UIManager;

public class QuaquaManager {

    private QuaquaManager() {
    }

    public static String getLookAndFeelClassName() {
        return UIManager.getSystemLookAndFeelClassName();
    }
}
