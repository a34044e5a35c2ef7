/*
 * Mac window variant: preCreate sets Quaqua and Apple system properties, replaces each default UI
 * font with 12-point Helvetica and installs the Quaqua look and feel, and init styles the tree,
 * split pane and buttons through Quaqua client properties. Dialogs are sheets attached to their
 * parent, so a result arrives later in a listener that posts the caller-named notification instead
 * of being returned.
 */
package com.evmerex.tu;

import ch.randelshofer.quaqua.JSheet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class TinyAppOSX extends TinyApp {
    /**
     * True while a message sheet is open; cleared by that sheet's listener.
     */
    private boolean messageShown = false;

    @Override
    protected void preCreate() throws Exception {
        log.info("Initializing UI constants");
        // Set before the look and feel is loaded and installed, so it is in place when Quaqua
        // starts.
        System.setProperty("Quaqua.jniIsPreloaded", "true");
        System.setProperty("Quaqua.tabLayoutPolicy", "scroll");
        System.setProperty( "apple.laf.useScreenMenuBar", "true" );
        System.setProperty( "com.apple.mrj.application.apple.menu.about.name", "TinyUmbrella" );

        Class<?> cls = Class.forName("ch.randelshofer.quaqua.QuaquaManager");
        // The look-and-feel class name comes from QuaquaManager's static getLookAndFeelClassName,
        // called by reflection.
        String clsName = (String) cls.getMethod("getLookAndFeelClassName").invoke(null);
        setUIFont(new FontUIResource(new Font("Helvetica", Font.PLAIN, 12)));
        UIManager.setLookAndFeel(clsName);
    }

    @Override
    protected void init() {
        deviceTree.putClientProperty("Quaqua.Tree.style", "sourceList");
        deviceTree.putClientProperty("Quaqua.Tree.sizeVariant", "small");
        mainSplitPane.putClientProperty ("Quaqua.SplitPane.style", "bar");
        deviceScrollPane.putClientProperty ("Quaqua.ScrollPane.style", "bar");
        // A 150-pixel minimum and preferred width for the left side, with the divider placed at
        // 175.
        mainSplitPane.getLeftComponent().setMinimumSize(new Dimension(150, 0));
        mainSplitPane.getLeftComponent().setPreferredSize(new Dimension(150, 0));
        mainSplitPane.setDividerLocation(175);
        mainSplitPane.setDividerSize(2);
        copyProductButton.putClientProperty("JComponent.sizeVariant", "mini");
        copyHardwareButton.putClientProperty("JComponent.sizeVariant", "mini");
    }

    @Override
    public void showMessage(Component c, Object message, String title, int messageType) {
        // Only one message sheet at a time; calls made while one is open are dropped, and the
        // title is not passed to the sheet.
        if (messageShown) {
            return;
        }

        messageShown = true;

        JSheet.showMessageSheet(c, message, messageType,
                e -> messageShown = false);
    }

    @Override
    public void showOpenDialog(JFileChooser chooser, Component c, final String tinyNotificationCallback) {
        // Handlers for the callback receive the chosen option and the chooser, in that order.
        JSheet.showOpenSheet(chooser, c, sheetEvent ->
                tiny.postNotification(tinyNotificationCallback, sheetEvent.getOption(), chooser)
        );
    }

    @Override
    public void showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue, String tinyNotificationCallback) {
        JOptionPane pane = new JOptionPane(message, messageType, optionType, icon);
        pane.setOptions(options);
        pane.setInitialValue(initialValue);
        // Marks the option at index 1 as the destructive one.
        pane.putClientProperty("Quaqua.OptionPane.destructiveOption", 1);

        JSheet.showSheet(pane, parentComponent, sheetEvent ->
                tiny.postNotification(tinyNotificationCallback, sheetEvent.getOption(), options)
        );
    }

    private void setUIFont(FontUIResource f) {
        // Walks every key in the UI defaults and replaces each FontUIResource value with the given
        // font, leaving other values alone.
        Enumeration keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource)
                UIManager.put(key, f);
        }
    }
}
