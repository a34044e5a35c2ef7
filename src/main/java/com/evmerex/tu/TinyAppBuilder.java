/*
 * Builds the main window for the running operating system. The constructor maps platform codes to
 * class names, and buildTinyApp loads the matching class by reflection, runs preInit, sizes and
 * places the frame from saved bounds or the screen size, then queues init on the Swing thread and
 * shows the window. It then registers the window's @Handler methods and posts appStartupComplete,
 * so the window's own handler for that name receives it. Any failure is logged and whatever was
 * built so far is returned, possibly null.
 */
package com.evmerex.tu;

import com.evmerex.notification.TinyNotification;
import com.evmerex.tu.service.PreferencesService;
import com.evmerex.util.Platform;
import com.evmerex.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TinyAppBuilder {
    private Logger log = LoggerFactory.getLogger(this.getClass());

    public static final TinyAppBuilder _instance = new TinyAppBuilder();
    /**
     * Read once at class load and shared by every build.
     */
    private static PreferencesService preferencesService = PreferencesService.getInstance();
    private Map<Integer, String> registry = new HashMap<Integer, String>();

    private TinyAppBuilder() {
        try {
            registry.put(Platform.MAC, "com.evmerex.tu.TinyAppOSX");
            registry.put(Platform.WINDOWS, "com.evmerex.tu.TinyAppWin");
            registry.put(Platform.LINUX, "com.evmerex.tu.TinyAppLin");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static TinyAppBuilder getInstance() {
        return _instance;
    }

    public TinyApp buildTinyApp(int osType) {
        log.debug("Building App");

        TinyApp tinyApp = null;

        try {

            // An osType not in the registry yields a null class name; Class.forName then throws,
            // the error is logged and null is returned.
            Class<? extends TinyApp> cls = (Class<? extends TinyApp>) Class.forName(registry.get(osType));
            // The chosen class needs an accessible no-argument constructor.
            tinyApp = cls.newInstance();

            tinyApp.preInit();

            tinyApp.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            tinyApp.setBackground(Color.white);

            // Saved bounds are "x,y,width,height"; e.g. "100,50,800,600" puts an 800 by 600 window
            // at (100,50).
            String bounds = preferencesService.get(TinyApp.MAIN_FRAME_BOUNDS, "");

            if (StringUtil.isEmpty(bounds)) {
                Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
                // With goldenMean at its default 0.5 on a 1920x1080 screen: width = 1920 * 0.5 * 2
                // / 3 = 640, height = 1080 * 0.5 / 2 = 270.
                int width = (int) (ss.getWidth() * preferencesService.get("goldenMean", 0.500) * 2 / 3);
                int height = (int) (ss.getHeight() * preferencesService.get("goldenMean", 0.500) / 2);
                log.debug("W:{} H:{}", width, height);
                tinyApp.setSize(width, height);
                tinyApp.setLocationRelativeTo(null);
            } else {
                try {
                    String[] b = bounds.split(",");
                    int x = Integer.parseInt(b[0]);
                    int y = Integer.parseInt(b[1]);
                    int width = Integer.parseInt(b[2]);
                    int height = Integer.parseInt(b[3]);
                    tinyApp.setSize(width, height);
                    tinyApp.setLocation(x, y);
                } catch (Exception e) {
                    Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
                    int width = (int) (ss.getWidth() * preferencesService.get("goldenMean", 0.500) * 2 / 3);
                    int height = (int) (ss.getHeight() * preferencesService.get("goldenMean", 0.500) / 2);
                    log.debug("W:{} H:{}", width, height);
                    tinyApp.setSize(width, height);
                    tinyApp.setLocationRelativeTo(null);
                }
            }

            // init is queued to the event dispatch thread rather than run here, so it may run
            // after the window has become visible.
            SwingUtilities.invokeLater(tinyApp::init);

            tinyApp.setVisible(true);
            // Handlers are registered before the post so the window's own appStartupComplete
            // handler is already listed.
            TinyNotification.getInstance().addNotifications(tinyApp);
            TinyNotification.getInstance().postNotification("appStartupComplete");
        } catch (Exception e) {
            log.error("Unable to create application", e);
        }

        return tinyApp;
    }
}
