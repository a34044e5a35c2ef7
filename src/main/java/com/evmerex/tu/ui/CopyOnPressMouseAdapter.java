/*
 * On a mouse press, copies the text currently shown by the given ShowNextJPanel to the system
 * clipboard and replaces the label's text with a confirmation naming that panel's current label.
 */
package com.evmerex.tu.ui;

import com.evmerex.notification.TinyNotification;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class CopyOnPressMouseAdapter extends MouseAdapter {
    private ShowNextJPanel showNextJPanel;
    private JLabel label;
    private TinyNotification tiny = TinyNotification.getInstance();

    public CopyOnPressMouseAdapter(JLabel lbl, ShowNextJPanel showNextJPanel) {
        label = lbl;
        this.showNextJPanel = showNextJPanel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        label.setText("Copied \"" + showNextJPanel.currentLabel() + "\" to the clipboard");
        StringSelection stringSelection = new StringSelection(showNextJPanel.currentText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);

        // Posts the "clearField" notification with the label and two empty strings only after the
        // clipboard has been set, so its handlers see the confirmation text already in place.
        tiny.postNotification("clearField", label, "", "");
    }
}
