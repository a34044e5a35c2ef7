/*
 * Builds a dialog for creating a device entry: the user picks a Device from an auto-completing
 * combo box and types a name, ECID and optional UDID. Buttons and keys lead either to
 * validateInput, which checks all four values and closes the dialog only when they pass, or to a
 * cancel path. Both close paths hide the dialog and post "tinyDeviceDialogClosed" through the
 * shared TinyNotification instance, with true for cancel and false for success. A failed check
 * shows a message in the status label and posts CLEAR_STATUS, whose handler is reached because the
 * constructor registers this dialog with the notifier. initComponents must run first in the
 * constructor, since every later step uses the components it creates.
 */
package com.evmerex.tu;

import static ca.odell.glazedlists.GlazedLists.eventList;
import static ca.odell.glazedlists.swing.AutoCompleteSupport.install;
import static com.evmerex.util.Platform.isMac;
import static com.evmerex.util.StringUtil.isEmpty;
import static org.slf4j.LoggerFactory.getLogger;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.TextFilterator;
import ca.odell.glazedlists.matchers.TextMatcherEditor;
import ca.odell.glazedlists.swing.AutoCompleteSupport;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.evmerex.notification.Handler;
import com.evmerex.notification.TinyNotification;
import com.evmerex.tu.service.Device;
import com.evmerex.tu.ui.DeviceFiltrator;
import com.evmerex.tu.ui.DeviceFormat;
import com.evmerex.util.Platform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

public class TinyDeviceDialog extends JDialog {

	private static final String CLEAR_STATUS = "clearStatus";

	@SuppressWarnings("unused")
	private Logger log = getLogger(getClass());
	
	/**
	 * Shared singleton notifier, used both to announce the dialog's result and to schedule
	 * clearing of the status label.
	 */
	private TinyNotification tiny = TinyNotification.getInstance();
	
	private JPanel dialogPane;
	private JPanel contentPanel;
	private JLabel label2;
	private JSeparator separator1;
	private JLabel deviceLbl;
	private JComboBox<Device> devicesCombo;
	private JLabel nameLbl;
	private JTextField nameTf;
	private JLabel ecidLbl;
	private JTextField ecidTf;
	private JLabel udidLbl;
	private JTextField udidTf;
	private JLabel statusLbl;
	private JPanel buttonBar;
	private JButton leftButton;
	private JButton rightButton;
	
	public TinyDeviceDialog(Frame owner) {
		super(owner);
		
		initComponents();
		
		//Auto complete with filtering of devices
		Set<Device> dataBacking = new HashSet<>();
		// The sorted list keeps the combo entries ordered by product type, whatever order
		// Device.values() returns them in; the HashSet only supplies the initial contents.
		EventList<Device> data = 
			new SortedList<Device>(eventList(dataBacking), (a,b) -> a.getProductType().compareTo(b.getProductType()));
		
		// The same filterator feeds both the FilterList and AutoCompleteSupport, so typed text is
		// matched against the strings DeviceFiltrator extracts from each Device.
		TextFilterator<Device> filterator = new DeviceFiltrator();
		TextMatcherEditor<Device> editor = new TextMatcherEditor<Device>(filterator);
		FilterList<Device> filteredData = new FilterList<Device>(data, editor);
		AutoCompleteSupport<Device> deviceAutoComplete =
				install(devicesCombo, filteredData, filterator, new DeviceFormat());
		// CONTAINS lets typed text match anywhere in those strings rather than only at their
		// start.
		deviceAutoComplete.setFilterMode(TextMatcherEditor.CONTAINS);
		
		// Reuses the default renderer for colours and selection and replaces only the text,
		// showing product type followed by canonical name in parentheses.
		devicesCombo.setRenderer(new DefaultListCellRenderer(){
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Device device = (Device)value;
				String itemText = device.getProductType() + " (" + device.getCanonicalName() + ")";
				c.setText(itemText);
				return c;
			}		
		});
		
		// Devices are added after the filter and auto-complete are installed, so they flow through
		// the sorted and filtered lists into the combo.
		List<Device> devices  = Device.values();
		data.addAll(devices);

		// On macOS the left button is Cancel and the right is Create, elsewhere the reverse;
		// hideAndLeftButton and hideAndRightButton branch on the same isMac test, so labels and
		// actions must change together.
		getLeftButton().setText(isMac() ? "Cancel" : "Create");
		getRightButton().setText(isMac() ? "Create" : "Cancel");
		//Add button listeners
		getLeftButton().addActionListener((action)->{hideAndLeftButton();});
		getRightButton().addActionListener((action)->{hideAndRightButton();});

		// pack sizes the dialog before centring, because setLocationRelativeTo uses the current
		// size.
		pack();
		setLocationRelativeTo(getOwner());
		// The default button is the one labelled Cancel on both platforms. Enter in the device,
		// name, ECID and UDID fields is bound to validation separately below.
		getRootPane().setDefaultButton(isMac() ? getLeftButton() : getRightButton());

		//Assign key codes
		KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// Cmd on macOS and Ctrl elsewhere, so W and N close the dialog with the platform's usual
		// modifier, the same as Escape.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, isMac() ? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK);
		KeyStroke toggle = KeyStroke.getKeyStroke(KeyEvent.VK_N, Platform.isMac() ? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK);
		//Set key action for cancel
		dialogPane.registerKeyboardAction((action)->{hideAndCancel();}, escape, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		//Set keystroke for closing window programatically
		dialogPane.registerKeyboardAction((action)->{hideAndCancel();}, stroke, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		dialogPane.registerKeyboardAction((action)->{hideAndCancel();}, toggle, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		//Enter key on all fields
		devicesCombo.registerKeyboardAction((action)->{validateInput();}, enter, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		nameTf.registerKeyboardAction((action)->{validateInput();}, enter, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ecidTf.registerKeyboardAction((action)->{validateInput();}, enter, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);		
		udidTf.registerKeyboardAction((action)->{validateInput();}, enter, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);		

		//Add listener for clearing the status label
		tiny.addNotifications(this);
	}

	/**
	 * Moves focus to the first field still needing input, checked in screen order: device, name,
	 * ECID, UDID. When all four are filled, focus is left where it is.
	 */
	public void setFocus() {
		Component c = null;
		if(devicesCombo.getSelectedIndex() == -1)
			c = devicesCombo;
		else if(isEmpty(nameTf.getText()))
			c = nameTf;
		else if(isEmpty(ecidTf.getText()))
			c = ecidTf;
		else if(isEmpty(udidTf.getText()))
			c = udidTf;
		if(c != null)
			c.requestFocusInWindow();
	}
	//Check input for correct values, close the dialog when valid or show the problem
	private void validateInput() {
		// Clears any earlier message first, so a passing attempt leaves the label blank.
		statusLbl.setText("");
		
		Device selectedDevice = (Device) getDevicesCombo().getSelectedItem();
		String ecid = getEcidTf().getText();
		String name = getNameTf().getText();
		String udid = getUdidTf().getText();
		
	    boolean vdevice = selectedDevice != null;
	    // Whole-string match: an optional 0x or 0X prefix followed by 1 to 30 hex digits, so
	    // "0x1A2B" and "1a2b" pass while "0x" alone or "1G" fail.
	    boolean vecid = !isEmpty(ecid) && ecid.matches("(?:0[xX])?[0-9a-fA-F]{1,30}");
		// At most 40 characters, drawn from ASCII letters and digits, whitespace, any Unicode
		// letter and the symbols ! @ # $ & * _ ( ) ' and double quote; a period or hyphen makes it
		// fail.
		boolean vname = !isEmpty(name) && name.matches("[a-zA-Z0-9\\s!@#$&*_()'\"\\p{L}]{1,40}");
		// A blank UDID is accepted. Otherwise it must be exactly 40 letters or digits whose first
		// eight are not all F or f, so forty 'a' characters pass, while "FFFFFFFF" followed by 32
		// more characters fails.
		boolean vudid = isEmpty(udid) || udid.matches("^(?![Ff]{8})[a-zA-Z0-9]{40}");
		
		// On success the dialog closes but the method continues; none of the branches below fire,
		// and CLEAR_STATUS is still posted.
		if(vdevice && vecid && vname && vudid)
			hideAndOk();
		
		// Only the first failing check is reported, in the order device, ECID, name, UDID, which
		// differs from the on-screen order. The offending text is selected, so typing replaces it.
		if(!vdevice) {
			devicesCombo.requestFocus();
			statusLbl.setText("Choose a Device");
		} else if (!vecid) {
			ecidTf.requestFocus();
			if(!isEmpty(ecid)) {
				ecidTf.setSelectionStart(0);
				ecidTf.setSelectionEnd(ecid.length());
			}
			statusLbl.setText("Enter a valid ECID");
		} else if (!vname) {
			nameTf.requestFocus();
			if(!isEmpty(name)) {
				nameTf.setSelectionStart(0);
				nameTf.setSelectionEnd(name.length());
			}
			statusLbl.setText("Enter a valid name");
		} else if (!vudid) {
			udidTf.requestFocus();
			if(!isEmpty(udid)) {
				udidTf.setSelectionStart(0);
				udidTf.setSelectionEnd(udid.length());
			}
			statusLbl.setText("Enter a valid udid or leave it blank");
		}
		// Posted after every attempt, so each message is blanked again after the handler's delay.
		tiny.postNotification(CLEAR_STATUS);
	}

	/**
	 * Reached only through the notifier once addNotifications(this) has registered this object;
	 * nothing in this class calls it directly.
	 */
	@Handler(CLEAR_STATUS)
	private void clearStatus() throws InterruptedException {
		// Waits 1500 ms on the pool thread that delivers the notification, then blanks the label
		// on the event thread.
		Thread.sleep(1500);
		EventQueue.invokeLater(() -> statusLbl.setText(""));
	}


	// Handles the left button
	private void hideAndLeftButton() { if(!Platform.isMac()) validateInput(); else {
		setVisible(false);
		//Notify client of dialog status
		tiny.postNotification("tinyDeviceDialogClosed", Platform.isMac());
	}}

	// Handles the cancel state
	private void hideAndCancel() {
		// Used by Escape and the Cmd/Ctrl+W and Cmd/Ctrl+N shortcuts; true tells listeners the
		// dialog was dismissed without creating anything.
		setVisible(false);
		//Notify client of dialog status
		tiny.postNotification("tinyDeviceDialogClosed", true);
	}

	// Handles ok state
	private void hideAndOk() {
		// Reached only from validateInput after all four checks pass; false tells listeners the
		// fields hold accepted values.
		setVisible(false);
		//Notify client of dialog status
		tiny.postNotification("tinyDeviceDialogClosed", false);
	}

	// Handles the right button
	private void hideAndRightButton() {if(Platform.isMac()) validateInput(); else {
		setVisible(false);
		//Notify client of dialog status
		tiny.postNotification("tinyDeviceDialogClosed", !Platform.isMac());
	}}

	//Getters
	public JPanel getDialogPane() {
		return dialogPane;
	}

	public JPanel getContentPanel() {
		return contentPanel;
	}

	public JLabel getLabel2() {
		return label2;
	}

	public JSeparator getSeparator1() {
		return separator1;
	}

	public JLabel getDeviceLbl() {
		return deviceLbl;
	}

	public JComboBox<Device> getDevicesCombo() {
		return devicesCombo;
	}

	public JLabel getEcidLbl() {
		return ecidLbl;
	}

	public JTextField getEcidTf() {
		return ecidTf;
	}

	public JLabel getUdidLbl() {
		return udidLbl;
	}

	public JTextField getUdidTf() {
		return udidTf;
	}

	public JPanel getButtonBar() {
		return buttonBar;
	}

	public JButton getLeftButton() {
		return leftButton;
	}

	public JButton getRightButton() {
		return rightButton;
	}

	public JLabel getNameLbl() {
		return nameLbl;
	}

	public JTextField getNameTf() {
		return nameTf;
	}

	public JLabel getStatusLbl() {
		return statusLbl;
	}

	/**
	 * Every component is created before any layout, because the layout code adds them by field
	 * reference and the constructor later wires behaviour onto these same objects.
	 */
	private void initComponents() {
		dialogPane = new JPanel();
		contentPanel = new JPanel();
		label2 = new JLabel();
		separator1 = new JSeparator();
		deviceLbl = new JLabel();
		devicesCombo = new JComboBox<Device>();
		nameLbl = new JLabel();
		nameTf = new JTextField();
		ecidLbl = new JLabel();
		ecidTf = new JTextField();
		udidLbl = new JLabel();
		udidTf = new JTextField();
		Spacer vSpacer1 = new Spacer();
		statusLbl = new JLabel();
		buttonBar = new JPanel();
		leftButton = new JButton();
		rightButton = new JButton();

		//======== this ========
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		//======== dialogPane ========
		{
			dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
			dialogPane.setLayout(new BorderLayout());

			//======== contentPanel ========
			{
				// Eight rows by three columns: title, separator, four label-and-field rows, a
				// growing spacer and the status line. -1 gaps select the layout manager's default
				// spacing.
				contentPanel.setLayout(new GridLayoutManager(8, 3, new Insets(0, 0, 0, 0), -1, -1));

				//---- label2 ----
				label2.setText("Create Device");
				// Fonts keep the label's own style and size, enlarged by two points for the title
				// and by one for the field labels.
				label2.setFont(new Font("Helvetica", label2.getFont().getStyle(), label2.getFont().getSize() + 2));
				// The title and separator span columns 0 to 1; only the status line reaches the
				// third column.
				contentPanel.add(label2, new GridConstraints(0, 0, 1, 2,
					GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
					GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
					null, null, null));
				contentPanel.add(separator1, new GridConstraints(1, 0, 1, 2,
					GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
					GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
					null, null, null));

				//---- deviceLbl ----
				deviceLbl.setText("Device:");
				deviceLbl.setHorizontalAlignment(SwingConstants.RIGHT);
				deviceLbl.setFont(new Font("Helvetica", deviceLbl.getFont().getStyle(), deviceLbl.getFont().getSize() + 1));
				contentPanel.add(deviceLbl, new GridConstraints(2, 0, 1, 1,
					GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL,
					GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
					null, null, null));

				//---- devicesCombo ----
				contentPanel.add(devicesCombo, new GridConstraints(2, 1, 1, 1,
					GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
					GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
					null, null, null));

				//---- nameLbl ----
				nameLbl.setText("Name:");
				nameLbl.setHorizontalAlignment(SwingConstants.RIGHT);
				nameLbl.setFont(new Font("Helvetica", nameLbl.getFont().getStyle(), nameLbl.getFont().getSize() + 1));
				contentPanel.add(nameLbl, new GridConstraints(3, 0, 1, 1,
					GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL,
					GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
					null, null, null));

				//---- nameTf ----
				contentPanel.add(nameTf, new GridConstraints(3, 1, 1, 1,
					GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
					GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
					null, null, null));

				//---- ecidLbl ----
				ecidLbl.setText("ECID:");
				ecidLbl.setHorizontalAlignment(SwingConstants.RIGHT);
				ecidLbl.setFont(new Font("Helvetica", ecidLbl.getFont().getStyle(), ecidLbl.getFont().getSize() + 1));
				contentPanel.add(ecidLbl, new GridConstraints(4, 0, 1, 1,
					GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL,
					GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
					null, null, null));

				//---- ecidTf ----
				contentPanel.add(ecidTf, new GridConstraints(4, 1, 1, 1,
					GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
					GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
					null, null, null));

				//---- udidLbl ----
				udidLbl.setText("UDID:");
				udidLbl.setHorizontalAlignment(SwingConstants.RIGHT);
				udidLbl.setFont(new Font("Helvetica", udidLbl.getFont().getStyle(), udidLbl.getFont().getSize() + 1));
				contentPanel.add(udidLbl, new GridConstraints(5, 0, 1, 1,
					GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL,
					GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
					null, null, null));

				//---- udidTf ----
				contentPanel.add(udidTf, new GridConstraints(5, 1, 1, 1,
					GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
					GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
					null, null, null));
				// WANT_GROW makes the spacer row absorb any extra height, keeping the fields
				// packed toward the top.
				contentPanel.add(vSpacer1, new GridConstraints(6, 0, 1, 1,
					GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
					GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
					null, null, null));

				//---- statusLbl ----
				statusLbl.setFont(new Font("Helvetica", Font.PLAIN, 12));
				// Spans all three columns with a preferred height of 16, so the row keeps its
				// space while the label is blank and the layout does not shift when a message
				// appears.
				contentPanel.add(statusLbl, new GridConstraints(7, 0, 1, 3,
					GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
					GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
					null, new Dimension(0, 16), null));
			}
			dialogPane.add(contentPanel, BorderLayout.CENTER);

			//======== buttonBar ========
			{
				buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
				buttonBar.setLayout(new GridBagLayout());
				((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 85, 80};
				((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

				//---- leftButton ----
				buttonBar.add(leftButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 5), 0, 0));

				//---- rightButton ----
				buttonBar.add(rightButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0));
			}
			dialogPane.add(buttonBar, BorderLayout.SOUTH);
		}
		contentPane.add(dialogPane, BorderLayout.CENTER);
	}
	
}
