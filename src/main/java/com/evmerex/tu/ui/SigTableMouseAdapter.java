/*
 * Gives the signatures table a right-click menu. A BUTTON3 click selects the row under the pointer
 * and offers "Create Device...". That item posts a createDeviceWithInfo notification carrying the
 * signature's device, its canonical name and its ECID as a string.
 */
package com.evmerex.tu.ui;

import com.evmerex.notification.TinyNotification;
import com.evmerex.tu.service.Device;
import com.evmerex.tu.shsh.TinySignature;
import com.evmerex.tu.ui.model.TinySignatureModel;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SigTableMouseAdapter extends MouseAdapter {
	
	private TinyJTable sigTable;
	private TinyNotification tiny = TinyNotification.getInstance();
	
	public SigTableMouseAdapter(TinyJTable sigTable) {
		this.sigTable = sigTable;
	}
	
	@Override
	public void mouseClicked(MouseEvent mouseEvent) {
		int button = mouseEvent.getButton();
		switch (button) {
			case MouseEvent.BUTTON3:
				int index = sigTable.convertRowIndexToModel(sigTable.rowAtPoint(mouseEvent.getPoint()));
				// A negative index means the click hit no row, so no selection is made and no menu
				// is shown.
				if (index >= 0) {
					sigTable.setRowSelectionInterval(index, index);
					JPopupMenu popupMenu = new JPopupMenu();
					JMenuItem createDeviceMenuItem = new JMenuItem("Create Device...");
					createDeviceMenuItem.addActionListener( actionEvent -> {
						SigTableModel model = (SigTableModel) sigTable.getModel();
						// The element is looked up when the menu item is chosen, using the index
						// captured from the click.
						TinySignatureModel tsm = model.getElementAt(index);
						if (tsm != null) {
							TinySignature sig = tsm.getSignature();
							Device device = sig.getDeviceFirmware().getDevice();
							String ecid = String.valueOf(sig.getEcid());
							// The ECID goes as its decimal string, and the last argument is null.
							tiny.postNotification("createDeviceWithInfo", device, device.getCanonicalName(), ecid, null);
						}
					} );
					popupMenu.add(createDeviceMenuItem);
					
					Point p = mouseEvent.getPoint();
					popupMenu.show(sigTable, p.x - 10, p.y - 10);
				}
				break;
			default:
				break;
		}
	}
}
