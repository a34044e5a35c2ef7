package com.evmerex.tu.ui;

import com.evmerex.jna.idevice.INativeDevice;
import com.evmerex.notification.Handler;
import com.evmerex.notification.TinyNotification;
import com.evmerex.tu.service.DeviceInfoService;
import com.evmerex.tu.service.NativeDeviceService;
import com.evmerex.tu.ui.model.DeviceModelItem;
import com.evmerex.util.plist.PList;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mouse adapter for the JTree of DeviceModelItems
 */
public class DeviceTreeMouseAdapter extends MouseAdapter {
	
	/**
	 * Device-info key whose value must be "arm64" before "Fetch Onboard" is offered.
	 */
	private static final String CPU_ARCHITECTURE = "CPUArchitecture";
	/** The Logger */
	private Logger log = LoggerFactory.getLogger(getClass());
	
	/** The constant value for the editNameItem string */
	public static final String EDIT_NAME_ITEM = "editNameItem";
	/** The constant value for the hideItem string */
	public static final String HIDE_ITEM = "hideItem";
	/** The constant value for the resetItem string */
	public static final String RESET_ITEM = "resetItem";
	/** The constant value for the fetchItem string */
	public static final String FETCH_ITEM = "fetchItem";
	/** The JTree this MouseAdapter is attached to */
	protected JTree deviceTree;
	
	/** The DeviceTreeModel */
	protected DeviceTreeModel dtm;
	/** The DeviceInfoService */
	protected DeviceInfoService deviceInfoService = DeviceInfoService.getInstance();
	/** The NativeDeviceService */
	protected NativeDeviceService<INativeDevice> nativeDeviceService = NativeDeviceService.getInstance();
	/** The TinyNotification for notifications */
	protected TinyNotification tiny = TinyNotification.getInstance();

	/**
	 * Instantiates a new Device tree mouse adapter.
	 *
	 * @param t the JTree.
	 */
	public DeviceTreeMouseAdapter(final JTree t) {
		deviceTree = t;
		// The tree model must already be a DeviceTreeModel, or this cast throws. It is read once,
		// so a model set on the tree later is not seen here.
		dtm = (DeviceTreeModel) deviceTree.getModel();
		// Registers this instance with TinyNotification. The @Handler names on the methods below
		// are the public constants above.
		tiny.addNotifications(this);
	}

	/**
	 * Overrides the mouse released MouseAdapter method to handle the MouseEvent.
	 *
	 * @param e the MouseEvent
	 */
	public void mouseReleased(MouseEvent e) {
		// Popup triggers come on release on some platforms, so every release is handled.
		handleMouse(e);
	}
	
	/**
	 * Overrides the mouse pressed MouseAdapter method to handle the MouseEvent.
	 *
	 * @param e the MouseEvent
	 */
	public void mousePressed(MouseEvent e) {
		// On macOS and Linux the popup trigger arrives with the press, so a press that triggers the
		// popup is handled too; any other press is left to the release, so a click toggles once.
		if (e.isPopupTrigger()) {
			handleMouse(e);
		}
	}
	
	/**
	 * Handle the MouseEvent and process any mouse clicks within the JTree to display and under the correct
	 * conditions a JPopupMenu.
	 *
	 * @param e the MouseEvent.
	 */
	private void handleMouse(MouseEvent e) {
		Object source = e.getSource();
		if (e.isPopupTrigger()) {
			if (source == deviceTree) {
				// Returns -1 when the pointer is not over a row. createAndShowPopup then gets a
				// null path.
				int index = deviceTree.getRowForLocation(e.getX(), e.getY());
				createAndShowPopup(e, index);
			}
		} else {
			if (source == deviceTree) {
				TreePath path = deviceTree.getSelectionPath();
				// Nothing may be selected, so the node can be null.
				DefaultMutableTreeNode node = path == null ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
				if (e.getClickCount() == 2) {
					// A double-click with no selection, or on a String (group) node, clears the
					// selection instead of editing.
					if (node == null || node.getUserObject() instanceof String) {
						deviceTree.setSelectionPath(null);
					} else {
						// Edits the node under the pointer, not the selected one, and only if it
						// holds a DeviceModelItem.
						path = deviceTree.getPathForLocation(e.getX(), e.getY());
						node = path == null ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
						if (node == null || node.getUserObject() instanceof String) {
							return;
						}
						// Editing is not restarted on a path that is already being edited.
						if (deviceTree.isEditing() && deviceTree.getEditingPath().equals(path)) {
							return;
						}
						// edit on double-click
						deviceTree.startEditingAtPath(path);
					}
				} else if (e.getClickCount() == 1) {
					// A single click on a String (group) node toggles its expansion. Device nodes
					// are left to the default selection handling.
					if (node == null || node.getUserObject() instanceof String) {
						if (deviceTree.isExpanded(path)) {
							deviceTree.collapsePath(path);
						} else {
							deviceTree.expandPath(path);
						}
					}
				} 
			}
		}
	}
	
	/**
	 * Create and show JPopupMenu with the menu items: <br><br>
	 *   1. Edit name      - Renames a given device <br>
	 *   2. Hide           - Hides a given device <br>
	 *   3. Reset name     - Resets the name of a given device <br>
	 *   4. Fetch OTA      - Fetches for a given device <br>
	 *   5. Fetch Onboard  - Only for connected arm64 devices
	 *
	 * @param mouseEvent the mouse event.
	 * @param index      the current JTree row.
	 */
	private void createAndShowPopup(MouseEvent mouseEvent, int index) {
		// For row -1 the path is null and the selection is cleared. The menu is still shown, but
		// each action returns early on a null path.
		TreePath path = deviceTree.getPathForRow(index);
		deviceTree.setSelectionPath(path);
		
		log.info("Popup {}",index);
		
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem editName = new JMenuItem("Edit name");
		editName.addActionListener(e -> { editName(path); });
		popupMenu.add(editName);

		JMenuItem hideDeviceMenuItem = new JMenuItem("Hide");
		hideDeviceMenuItem.addActionListener(e -> { hide(path); });
		popupMenu.add(hideDeviceMenuItem);

		JMenuItem resetDeviceName = new JMenuItem("Reset name");
		resetDeviceName.addActionListener(e -> { reset(path); });
		popupMenu.add(resetDeviceName);

		JMenuItem fetchOta = new JMenuItem("Fetch OTA");
		fetchOta.addActionListener(e -> { fetch(path); });
		popupMenu.add(fetchOta);
		
		// The conditions short-circuit, so a missing item or missing device info is never
		// dereferenced. Onboard fetch needs a connected device whose CPUArchitecture is "arm64".
		DeviceModelItem item = itemForPath(path);
		if (item != null
				&& nativeDeviceService.isConnected(item.getEcid())
				&& item.getDeviceInfo() != null
				&& item.getDeviceInfo().contains(CPU_ARCHITECTURE)
				&& item.getDeviceInfo().get(CPU_ARCHITECTURE).asString().equals("arm64")
		) {
			// Onboard fetch is only offered for connected arm64 devices
			popupMenu.add(new JSeparator());
			JMenuItem fetchOnBoard = new JMenuItem("Fetch Onboard");
			fetchOnBoard.addActionListener(e -> { fetchOnBoard(path); });
			popupMenu.add(fetchOnBoard);
		}
		
		Point p = mouseEvent.getPoint();

		// Shifted 10 px up and left so the menu opens under the pointer.
		popupMenu.show(deviceTree, p.x - 10, p.y - 10);
	}

	/**
	 * Issues a Fetch Onboard using the given DeviceModelItem from a TreePath<br><br>
	 *
	 * Checks that the DefaultMutableTreeNode is a DeviceModelItem node in the JTree and 
	 * issues a TinyNotification: fetchOnboardSignature
	 *
	 * @param path the current TreePath
	 */
	private void fetchOnBoard(TreePath path) {
		if(path == null) {
			return;
		}
		Object comp = path.getLastPathComponent();
		if(!(comp instanceof DefaultMutableTreeNode)) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) comp;
		if(!(node.getUserObject() instanceof DeviceModelItem)) {
			return;
		}

		// The whole TreePath is posted, not the item. The receiver resolves the device from it.
		tiny.postNotification("fetchOnboardSignature", path);

	}
	
	/**
	 * Returns the DeviceModelItem by a given TreePath element<br><br>
	 * 
	 * Checks that the DefaultMutableTreeNode is a DeviceModelItem 
	 *
	 * @param path the current TreePath
	 * @return the current DeviceModelItem
	 */
	private DeviceModelItem itemForPath(TreePath path) {
		// Returns null for any node that does not hold a DeviceModelItem, such as String group
		// nodes.
		if(path == null) {
			return null;
		}
		Object comp = path.getLastPathComponent();
		if(!(comp instanceof DefaultMutableTreeNode)) {
			return null;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) comp;
		if(!(node.getUserObject() instanceof DeviceModelItem)) {
			return null;
		}
		return (DeviceModelItem) node.getUserObject(); 
	}

	/**
	 * Starts editing the name of the DeviceModelItem at the given TreePath.<br><br>
	 *  
	 * Checks that the DefaultMutableTreeNode is a DeviceModelItem.
	 *
	 * @param path the current TreePath
	 */
	@Handler(EDIT_NAME_ITEM)
	private void editName(TreePath path) {
		if(path == null) {
			return;
		}
		Object comp = path.getLastPathComponent();
		if(!(comp instanceof DefaultMutableTreeNode)) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) comp;
		if(!(node.getUserObject() instanceof DeviceModelItem)) {
			return;
		}
		deviceTree.startEditingAtPath(path);
	}

	/**
	 * Hides the given DeviceModelItem. Hiding a node removes the DeviceModelItem from the JTree and persists the 
	 * "@Hidden" attribute in the DeviceInfoService for that given device.<br><br>
	 * 
	 * Checks that the DefaultMutableTreeNode is a DeviceModelItem.
	 *
	 * @param path the current TreePath
	 */
	@Handler(HIDE_ITEM)
	private void hide(TreePath path) {
		log.info("Path {}", path);
		if(path == null) {
			return;
		}
		Object comp = path.getLastPathComponent();
		if(!(comp instanceof DefaultMutableTreeNode)) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) comp;
		if(!(node.getUserObject() instanceof DeviceModelItem)) {
			return;
		}
		DeviceModelItem item = (DeviceModelItem) node.getUserObject();
		log.info("Item {}", item);
		if (item != null) {
			long ecid = item.getEcid();
			log.info("Item ECID {}", ecid);
			// The flag is saved before the item leaves the tree model, so the hidden state
			// persists.
			PList info = deviceInfoService.lookup(ecid);
			info.set("@Hidden", Boolean.valueOf(true));
			deviceInfoService.register(info);
			dtm.hideItem(item);
		}
	}

	/**
	 * Resets the name for a DeviceModelItem item.<br><br>
	 *  
	 * Checks that the DefaultMutableTreeNode is a DeviceModelItem. Resets the name, registers the device info
	 * and refreshes the JTree.
	 *
	 * @param path the current TreePath
	 */
	@Handler(RESET_ITEM)
	private void reset(TreePath path) {
		if(path == null) {
			return;
		}
		Object comp = path.getLastPathComponent();
		if(!(comp instanceof DefaultMutableTreeNode)) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) comp;
		if(!(node.getUserObject() instanceof DeviceModelItem)) {
			return;
		}
		DeviceModelItem item = (DeviceModelItem) node.getUserObject();
		if (item != null) {
			// The reset name is registered with DeviceInfoService so it persists. The refresh then
			// redraws the node.
			item.resetName();
			deviceInfoService.register(item.getDeviceInfo());
			dtm.refresh(item);
		}
	}
	
	/**
	 * Issues a Fetch Signature using the given DeviceModelItem from a TreePath<br><br>
	 *
	 * Checks that the DefaultMutableTreeNode is a DeviceModelItem node in the JTree and 
	 * issues a TinyNotification: performFetch
	 *
	 * @param path the current TreePath
	 */
	@Handler(FETCH_ITEM)
	private void fetch(TreePath path) {
		if(path == null) {
			return;
		}
		Object comp = path.getLastPathComponent();
		if(!(comp instanceof DefaultMutableTreeNode)) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) comp;
		if(!(node.getUserObject() instanceof DeviceModelItem)) {
			return;
		}
		DeviceModelItem item = (DeviceModelItem) node.getUserObject();
		if (item != null) {
			// No item or path is sent. The popup has already made this path the tree selection.
			tiny.postNotification("performFetch");
		}
	}

}
