/*
 * Starts the application in three stages. Class initialisation sets the macOS dock icon and mutes
 * the java.util.prefs logger. main then builds a splash window on the event thread and asks
 * LibraryResolverService to fetch libraries while the callback updates the progress bar, and
 * afterwards it hides the splash and invokes TinyApp's static start method by reflection. splash
 * and progressBar are static fields shared by main, the callback and updateSplash, so drawSplash
 * has to finish before any callback runs.
 */
package com.evmerex.tu;

import com.evmerex.tu.service.LibraryResolverService;
import com.evmerex.util.Platform;
import com.evmerex.util.TinyCallbackAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;

/**
 * Simple class for starting {@link TinyApp}.
 * It fetches the required libraries first and shows a splash screen while they load.
 */

public class TinyLoader {

    private static JFrame splash;
    private static JProgressBar progressBar;

    static{
        // Reflection on the macOS-only Application class keeps this loadable on other platforms;
        // if the class or method is absent, the exception is ignored and the default icon stays.
        if(Platform.isMac()){
            try {
                BufferedImage image = ImageIO.read(TinyLoader.class.getResource("/images/umbrellaSplash.png"));
                Class<?> appCls = Class.forName("com.apple.eawt.Application");
                Object app = appCls.getMethod("getApplication").invoke(null);
                Method setDockIconImage = appCls.getDeclaredMethod("setDockIconImage", Image.class);
                setDockIconImage.invoke(app, image);
            } catch (Exception e){
            }
        }

        silenceWindowsPreferences();
    }

	// Turns off logging of the java.util.prefs logger
	private static void silenceWindowsPreferences() {
		// Tries PlatformLogger, else java.util.logging.Logger, then setLevel with an int, with
		// Level.OFF, or with PlatformLogger's own OFF constant; the first call that succeeds wins,
		// and if all fail the outer catch leaves logging unchanged.
		try{
			Class<?> platformLoggerCls;
			try{
				platformLoggerCls = Class.forName("sun.util.logging.PlatformLogger");
			} catch (ClassNotFoundException cnfe) {
				platformLoggerCls = Class.forName("java.util.logging.Logger");
			}
			Object logger = platformLoggerCls.getDeclaredMethod("getLogger", String.class).invoke(null, "java.util.prefs");
			// Integer.MAX_VALUE as an int level is above every defined level, so nothing gets
			// logged.
			try{platformLoggerCls.getDeclaredMethod("setLevel", int.class).invoke(logger, Integer.MAX_VALUE);
			}catch (Exception e) { 
				try{platformLoggerCls.getDeclaredMethod("setLevel", Level.class).invoke(logger, Level.OFF);
				} catch (Exception ee){
					platformLoggerCls.getDeclaredMethod(
							"setLevel", Class.forName("sun.util.logging.PlatformLogger$Level"))
						.invoke(logger, Class.forName("sun.util.logging.PlatformLogger$Level").getDeclaredField("OFF").get(null));
				}
			}
		}catch (Exception e) {}
	}

	@SuppressWarnings("javadoc")
	public static void main(String[] args) throws Exception{
		System.err.println("Using Java v" + System.getProperty("java.version") + " " + (Platform.is64Bit() ? "64 bit" : "32 bit"));
		//Write splash view to AWTEvent queue
		EventQueue.invokeAndWait(TinyLoader::drawSplash);
		//Fetch any shared libraries
		LibraryResolverService.getInstance().fetchLibraries(new TinyCallbackAdapter(){
			private String current = "";
			// The splash becomes visible only when a library actually starts loading, so if
			// nothing is loaded it never appears.
			public void loadStarted(String name) {
				if(!splash.isVisible())
					splash.setVisible(true);
				current = name;
			}
			public void progress(long value, long max) {
				// Percentage for the current library: 512 of 2048 gives "25.00%" in the text and
				// 25 on the bar. The update is queued to the event thread, where Swing components
				// are changed.
				float fvalue = (100f * ((float)value/max));
				int ivalue = (int)(100f * ((float)value/max));
				EventQueue.invokeLater(()->updateSplash("Loading [" + current + "] " + String.format("%.2f", fvalue) + "%", ivalue));
			}
		});
		//Libraries have been loaded
		EventQueue.invokeLater(()->updateSplash("Complete!", 100L));
		//Remove splash view
		splash.setVisible(false);
		splash.dispose();
		//Start app
		Class<?> tinyApp = Class.forName("com.evmerex.tu.TinyApp");
		Method start = tinyApp.getDeclaredMethod("start");
		start.invoke(null);
	}
	
	private static void drawSplash(){
		splash = new JFrame();
        splash.setUndecorated(true);
        splash.setContentPane(new ContentPane());
        JRootPane root = splash.getRootPane();
        // Client property read by the macOS look and feel to drop the window shadow around the
        // transparent frame.
        root.putClientProperty( "Window.shadow", Boolean.FALSE );
		splash.removeNotify();

        try {
            ImagePane splashPane = new ImagePane(
                    ImageIO.read(TinyLoader.class.getResourceAsStream("/images/umbrellaSplash.png")));
            splashPane.setBackground(new Color(0, 0, 0, 0));
            progressBar = new JProgressBar();
            //Styling
            progressBar.setStringPainted(true);
            progressBar.setMinimum(0);
            progressBar.setMaximum(100);
            progressBar.setString("TinyLoader: Verifying Libraries...");

            // A fully transparent frame background, together with the non-opaque panes, lets only
            // the image and the progress bar show.
            splash.setBackground(new Color(0,0,0,0));
            splash.setLayout(new BorderLayout());
            splash.getContentPane().add(splashPane, BorderLayout.NORTH);
            splash.getContentPane().add(progressBar, BorderLayout.CENTER);
            // Adds the bar's preferred height, less 4, to 256; a bar 20 pixels high gives a 256 by
            // 272 frame.
            splash.setSize(256, 256 + progressBar.getPreferredSize().height - 4);
            splash.setLocationRelativeTo( null );
            updateSplash("TinyLoader: Verifying Libraries...", 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Must run on the event thread; drawSplash already runs there and the other callers go through
	 * invokeLater.
	 */
	private static void updateSplash(String msg, long value){
		progressBar.setString(msg);
		progressBar.setValue((int)value);
	}
	
	/**
	 * Non-opaque so the frame's transparent background shows through behind the image and bar.
	 */
	static class ContentPane extends JPanel {

        public ContentPane() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
        }

    }

    static class ImagePane extends JPanel {

        private BufferedImage background;

        public ImagePane(BufferedImage background) {
            setOpaque(false);
            this.background = background;
        }

        @Override
        public Dimension getPreferredSize() {
            // Falls back to 400 by 400 when no image was given.
            return background == null ? new Dimension(400, 400) : new Dimension(background.getWidth(), background.getHeight());
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (background != null) {
                Graphics2D g2d = (Graphics2D)g.create();
                // Centres the image in the panel: a 256-pixel-wide panel with a 200-pixel-wide
                // image gives x = 28; the Graphics copy is disposed, so the caller's Graphics is
                // left unchanged.
                int x = (getWidth() - background.getWidth()) / 2;
                int y = (getHeight() - background.getHeight()) / 2;
                g2d.drawImage(background, x, y, this);
                g2d.dispose();
            }
        }

    }

}
