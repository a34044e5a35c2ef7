/*
 * Lets the user rename a device in place from the device tree. Only leaf nodes holding a
 * DeviceModelItem can be edited, while the String group nodes and the root cannot.
 * getCellEditorValue stores the typed text in deviceName, and the editor listens to its own
 * events. On stop, editingStopped renames the native device if it is connected, then updates the
 * item, registers its info and refreshes its tree node. On cancel, only the node is refreshed.
 */
package com.evmerex.tu.ui;

import com.evmerex.jna.idevice.IDevice;
import com.evmerex.tu.service.DeviceInfoService;
import com.evmerex.tu.service.NativeDeviceService;
import com.evmerex.tu.ui.model.DeviceModelItem;
import com.evmerex.util.Platform;

import java.awt.Component;
import java.awt.Font;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-place editing to edit names on a device
 */
public class DeviceTreeCellEditor extends DefaultTreeCellEditor implements CellEditorListener {
	private Logger log = LoggerFactory.getLogger(getClass());
	private DeviceInfoService deviceInfoService = DeviceInfoService.getInstance();
	private NativeDeviceService nativeDeviceService = NativeDeviceService.getInstance();
	private String deviceName = null;
	private DeviceTreeModel model;

	public DeviceTreeCellEditor(final JTree tree, final DefaultTreeCellRenderer renderer) {
		super(tree, renderer);
		// The tree must already use a DeviceTreeModel, or this cast fails; the model is used to
		// redraw edited nodes.
		model = (DeviceTreeModel) tree.getModel();
		// Listening to itself is what routes stop and cancel events to editingStopped and
		// editingCanceled below.
		addCellEditorListener(this);
	}

	@Override
	public Component getTreeCellEditorComponent(final JTree tree, final Object value, final boolean selected,
			final boolean expanded, final boolean leaf, final int row) {
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		// The base call recomputes offset and sets up the editing component, so the adjustments
		// below must follow it.
		final EditorContainer c = (EditorContainer) super.getTreeCellEditorComponent(tree, value, selected, expanded, leaf, row);
		if (node.getUserObject() != null && leaf && node.getUserObject() instanceof DeviceModelItem) {
			final DeviceModelItem item = (DeviceModelItem) node.getUserObject();
			// Shows the device's own icon, matching the selection state, and starts the text field
			// at the device's current name.
			this.editingIcon = item.getIcon(selected);
			((DefaultTextField) editingComponent).setText(item.getName());
			// Pushes the text field 14 pixels further right than the base editor would place it,
			// past the device icon.
			offset += 14;
			// The editor font is 11-point on macOS and 12-point elsewhere.
			font = new Font("Helvetica", Font.PLAIN, Platform.isMac() ? 11 : 12);

		}
		return c;
	}

	@Override
	public Object getCellEditorValue() {
		// Saves the typed text in deviceName, which editingStopped later reads as the new name.
		deviceName = (String) super.getCellEditorValue();
		if (tree.getSelectionPath() == null) {
			return deviceName;
		}
		final Object o = tree.getSelectionPath().getLastPathComponent();
		if (o instanceof DefaultMutableTreeNode) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
			final Object userObject = node.getUserObject();
			if (userObject instanceof String) {
				return deviceName;
			}
			// Device nodes return their existing DeviceModelItem rather than the typed String, so
			// the tree keeps the item as the node's user object. Renaming happens in
			// editingStopped instead.
			return userObject;
		}
		return deviceName;
	}

	@Override
	public boolean isCellEditable(final EventObject event) {
		if (super.isCellEditable(event) == false) {
			return false;
		}
		// An empty selection would make getSelectionPath() null below.
		if (tree.isSelectionEmpty()) {
			return false;
		}
		final Object o = tree.getSelectionPath().getLastPathComponent();
		if (o instanceof DefaultMutableTreeNode) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
			// Group nodes ("Connected", "History") hold Strings and cannot be renamed.
			if (node.getUserObject() instanceof String) {
				return false;
			}
			final DeviceModelItem info = (DeviceModelItem) node.getUserObject();
			// The root's user object is null, so this yields false for the root.
			return info != null;
		}
		return false;
	}

	@Override
	public void editingStopped(final ChangeEvent e) {
		final String newName = deviceName;
		final TreePath path = tree.getSelectionPath();
		if (path == null) {
			return;
		}
		if (path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
			if (node.getUserObject() instanceof String) {
				return;
			}
			final DeviceModelItem item = (DeviceModelItem) node.getUserObject();
			// Nothing happens when the name is unchanged, which avoids a needless device
			// reconnect.
			if (item.getName().equals(newName)) {
				return;
			}
			// Only a currently connected device gets the name written to the hardware; a
			// disconnected one is renamed only in the model.
			if (nativeDeviceService.isConnected(item.getEcid())) {
				final IDevice idevice = (IDevice) nativeDeviceService.device(item.getEcid());
				idevice.setName(newName);
				// Stop the session, then disconnect and reconnect the device.
				idevice.stopSession();
				idevice.disconnect();
				// The reconnect result is only logged; the model update below runs either way.
				if (idevice.connect() && idevice.startSession()) {
					log.info("Reconnected device!");
				}
			}
			// Updating the item, re-registering its device info and then redrawing its node keeps
			// the stored info and the tree in step with the new name.
			item.changeName(newName);
			deviceInfoService.register(item.getDeviceInfo());
			model.refresh(item);
		}
	}

	@Override
	public void editingCanceled(final ChangeEvent e) {
		// Returns early when the tree is not editing, so cancels outside an active edit do
		// nothing.
		if (tree.isEditing() == false) {
			return;
		}
		final TreePath path = tree.getSelectionPath();
		if (path == null) {
			return;
		}
		if (path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
			if (node.getUserObject() instanceof String) {
				return;
			}
			final DeviceModelItem item = (DeviceModelItem) node.getUserObject();
			// Redraws the node from the unchanged item, putting the original name back on screen.
			model.refresh(item);
		}
	}

}
