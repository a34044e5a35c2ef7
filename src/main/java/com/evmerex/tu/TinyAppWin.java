/*
 * Windows window variant, also inherited by the Linux one: the look-and-feel class name comes from
 * a preference, and dialogs are modal, so each result is known on return and posted straight to
 * the caller-named notification.
 */
package com.evmerex.tu;

import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class TinyAppWin extends TinyApp{

    private static final String JGOODIES_LN_F = "jgoodiesLnF";
    @Override
    protected void preCreate() throws Exception {
        // The preference must name an installable look-and-feel class; otherwise the exception
        // leaves preCreate.
        UIManager.setLookAndFeel(preferencesService.getString(JGOODIES_LN_F));
    }

    @Override
    protected void init() {
        deviceTree.putClientProperty("JTree.lineStyle", "None");
        mainSplitPane.setDividerLocation(175);
        mainSplitPane.setDividerSize(2);
        ((GridLayoutManager) productPanel.getLayout()).setHGap(10);
        ((GridLayoutManager) hardwarePanel.getLayout()).setHGap(10);
        // The frame icon is set here since init runs once the components exist.
        setIconImage(frameIcon.getImage());
    }

    @Override
    public void showMessage(Component c, Object message, String title, int messageType) {
        JOptionPane.showMessageDialog(c, message, title, messageType);
    }

    @Override
    public void showOpenDialog(JFileChooser chooser, Component c, final String tinyNotificationCallback) {
        // Blocks until the chooser closes; handlers receive only the option, without the chooser.
        int option = chooser.showOpenDialog(c);
        tiny.postNotification(tinyNotificationCallback, option);
    }

    @Override
    public void showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue, String tinyNotificationCallback) {
        int option = JOptionPane.showOptionDialog(parentComponent, message, title, optionType, messageType, icon, options, initialValue);
        // Handlers receive the chosen option index and the options array, in that order.
        tiny.postNotification(tinyNotificationCallback, option, options);
    }
}
