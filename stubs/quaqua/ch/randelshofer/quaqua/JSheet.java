/*
 * Stand-in for Quaqua's JSheet (ch.randelshofer.quaqua), which no registry serves. This is NOT
 * the Quaqua library: it holds only what TinyAppOSX calls, and shows each sheet as an ordinary
 * modal dialog on its window, then calls the listener back with the chosen option.
 */
package ch.randelshofer.quaqua;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class JSheet {

    private JSheet() {
    }

    /**
     * Shows the message with an OK button; the listener hears OK_OPTION, or CLOSED_OPTION when
     * the dialog was closed.
     */
    public static void showMessageSheet(Component parentComponent, Object message, int messageType, SheetListener listener) {
        showSheet(new JOptionPane(message, messageType), parentComponent, listener);
    }

    /**
     * Shows the chooser's open dialog; the listener hears the chooser's APPROVE_OPTION,
     * CANCEL_OPTION or ERROR_OPTION.
     */
    public static void showOpenSheet(JFileChooser chooser, Component parentComponent, SheetListener listener) {
        int option = chooser.showOpenDialog(parentComponent);
        listener.optionSelected(new SheetEvent(chooser, option));
    }

    /**
     * Shows the pane in a dialog. With options set, the listener hears the index of the chosen
     * option; without, the pane's integer value; CLOSED_OPTION when closed.
     */
    public static void showSheet(JOptionPane pane, Component parentComponent, SheetListener listener) {
        JDialog dialog = pane.createDialog(parentComponent, null);
        dialog.setVisible(true);
        dialog.dispose();
        Object value = pane.getValue();
        int option = JOptionPane.CLOSED_OPTION;
        if (value != null && value != JOptionPane.UNINITIALIZED_VALUE) {
            Object[] options = pane.getOptions();
            if (options == null) {
                option = value instanceof Integer ? (Integer) value : JOptionPane.CLOSED_OPTION;
            } else {
                option = Arrays.asList(options).indexOf(value);
            }
        }
        listener.optionSelected(new SheetEvent(pane, option));
    }
}
