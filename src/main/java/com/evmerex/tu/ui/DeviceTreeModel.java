/*
 * Holds the device tree as an unnamed root with two group nodes, "Connected" and "History", each
 * with device leaves kept sorted by name. Each group has a map from item to its child index, which
 * sort rewrites after every reorder. Lookups such as pathFor, refresh and hideItem rely on that
 * map. swap moves, replaces or adds an item and is used both by the add methods and by
 * updateDevice, which picks the direction from the native connection state. A ReentrantLock guards
 * the maps and the tree changes made through them.
 */
package com.evmerex.tu.ui;

import com.evmerex.notification.TinyNotification;
import com.evmerex.tu.service.NativeDeviceService;
import com.evmerex.tu.ui.model.DeviceModelItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class DeviceTreeModel extends DefaultTreeModel {
	public static final String EXPAND_TREE = "expandTree";
	private Logger log = LoggerFactory.getLogger(getClass());
	private TinyNotification tiny = TinyNotification.getInstance();

	/**
	 * Index of each device's node among the Connected group's children; valid only as long as sort
	 * is rerun after each change to that group.
	 */
	private Map<DeviceModelItem, Integer> connectedMap = new HashMap<DeviceModelItem, Integer>();
	private Map<DeviceModelItem, Integer> historyMap = new HashMap<DeviceModelItem, Integer>();
	/**
	 * Being reentrant lets itemForEcid call allDevices while already holding the lock.
	 */
	private ReentrantLock lock = new ReentrantLock();
	private NativeDeviceService nativeDeviceService = NativeDeviceService.getInstance();
	private DefaultMutableTreeNode root;
	private DefaultMutableTreeNode connected, history;
	/**
	 * Non-leaf nodes sort before leaves (false before true), then by item name. Each node it
	 * compares must hold a DeviceModelItem.
	 */
	private Comparator<DefaultMutableTreeNode> nodeComparator = Comparator
			.comparing(DefaultMutableTreeNode::isLeaf)
			.thenComparing(n -> {
				DeviceModelItem item = (DeviceModelItem) n.getUserObject();
				return item.getName();
			});

	public DeviceTreeModel() {
		// The root is built after super(null) and installed through setRoot, so both groups hang
		// under the root that getRoot returns.
		super(null);

		root = new DefaultMutableTreeNode();
		connected = new DefaultMutableTreeNode("Connected", true);
		history = new DefaultMutableTreeNode("History", true);
		setRoot(root);

		root.add(connected);
		root.add(history);
	}

	public boolean addConnectedDevice(final DeviceModelItem item) {
		if (alreadyExists(item, connectedMap, connected)) {
			return false;
		}
		swap(historyMap, history, connectedMap, connected, item);
		return true;
	}

	private boolean alreadyExists(final DeviceModelItem item, final Map<DeviceModelItem, Integer> map,
			final DefaultMutableTreeNode parent) {
		lock.lock();
		try {
			if (!map.containsKey(item)) {
				return false;
			}
			final int index = map.get(item);
			// A stale index past the group's end counts as absent, so swap runs and rebuilds the
			// entry.
			if (index >= parent.getChildCount()) {
				return false;
			}
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildAt(index);
			final Object user = node.getUserObject();
			if (!(user instanceof DeviceModelItem)) {
				return false;
			}
			final DeviceModelItem citem = (DeviceModelItem) user;
			// Matches only when the node at the mapped index holds an item with the same ecid, not
			// just an equal map key.
			return citem.getEcid() == item.getEcid();
		} finally {
			lock.unlock();
		}

	}

	public boolean addHistoryDevice(final DeviceModelItem item) {
		if (alreadyExists(item, historyMap, history)) {
			return false;
		}

		swap(connectedMap, connected, historyMap, history, item);
		return true;
	}

	/**
	 * A device the native service reports as connected is moved into Connected; any other device
	 * is moved into History.
	 */
	public void updateDevice(final DeviceModelItem item) {
		if (nativeDeviceService.isConnected(item.getEcid())) {
			swap(historyMap, history, connectedMap, connected, item);
		} else {
			swap(connectedMap, connected, historyMap, history, item);
		}

	}

	private void swap(final Map<DeviceModelItem, Integer> from, final DefaultMutableTreeNode fromNode,
			final Map<DeviceModelItem, Integer> to, final DefaultMutableTreeNode toNode, final DeviceModelItem item) {
		lock.lock();
		try {
			if (item == null) {
				return;
			}
			// The labels come from comparing the map by identity with historyMap, so any other map
			// is logged as "Connected".
			log.info("Swap {} -> {} : {}-{}", from == historyMap ? "History" : "Connected",
					to == historyMap ? "History" : "Connected", item.getName(), item.getUdid());
			// Remove instance of the item from the From node
			if (from.containsKey(item)) {
				log.info("Swap From contained {} -> {} : {}-{}", from == historyMap ? "History" : "Connected",
						to == historyMap ? "History" : "Connected", item.getName(), item.getUdid());
				// Removing the map entry first leaves sortTree to rebuild the remaining indexes of
				// the source group.
				final int id = from.remove(item);
				final DefaultMutableTreeNode child = (DefaultMutableTreeNode) fromNode.getChildAt(id);
				final DeviceModelItem old = (DeviceModelItem) child.getUserObject();
				// The moved node keeps its table selection but takes the new item as its user
				// object, and it is re-parented rather than recreated.
				item.setTableSelected(old.isTableSelected());
				child.setAllowsChildren(false);
				child.setUserObject(item);
				fromNode.remove(id);
				sortTree(fromNode, from);
				toNode.add(child);
				sortTree(toNode, to);
			} else if (to.containsKey(item)) {
				log.info("Swap To contained {} -> {} : {}-{}", from == historyMap ? "History" : "Connected",
						to == historyMap ? "History" : "Connected", item.getName(), item.getUdid());
				// Replace the entry already in the To list
				final DefaultMutableTreeNode child = (DefaultMutableTreeNode) toNode.getChildAt(to.get(item));
				final DeviceModelItem old = (DeviceModelItem) child.getUserObject();
				item.setTableSelected(old.isTableSelected());
				// old takes the new wireless flag just before it is replaced.
				old.setWireless(item.isWireless());
				child.setAllowsChildren(false);
				child.setUserObject(item);
			} else if (!to.containsKey(item)) {
				log.info("Swap To did not contain {} -> {} : {}-{}", from == historyMap ? "History" : "Connected",
						to == historyMap ? "History" : "Connected", item.getName(), item.getUdid());

				// Didn't exist in either list, let's add it to the correct one.
				final DefaultMutableTreeNode child = new DefaultMutableTreeNode(item, false);
				toNode.add(child);
				// Now sort the list to ensure that the index is correct
				sortTree(toNode, to);
			}
			// Devices moving to History always lose the wireless flag, on every branch above.
			if (to == historyMap) {
				item.setWireless(false);
			}

			// Reloads from the root and then posts EXPAND_TREE, so listeners can re-expand groups
			// that the reload collapsed.
			reload(root);
			tiny.postNotification(EXPAND_TREE);
		} finally {
			lock.unlock();
		}
	}

	public TreePath pathFor(final DeviceModelItem item) {
		TreePath path = null;
		lock.lock();
		try {
			if (connectedMap.containsKey(item)) {
				final int loc = connectedMap.get(item);
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) connected.getChildAt(loc);
				path = new TreePath(node.getPath());
			} else if (historyMap.containsKey(item)) {
				final int loc = historyMap.get(item);
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) history.getChildAt(loc);
				path = new TreePath(node.getPath());
			}
			// Returns null when the item is in neither group.
			return path;
		} finally {
			lock.unlock();
		}
	}

	public void refresh(final DeviceModelItem item) {
		lock.lock();
		try {

			if (connectedMap.containsKey(item)) {
				final int loc = connectedMap.get(item);
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) connected.getChildAt(loc);
				reload(node);
			} else if (historyMap.containsKey(item)) {
				final int loc = historyMap.get(item);
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) history.getChildAt(loc);
				reload(node);
			}
		} finally {
			lock.unlock();
		}
	}

	public void hideItem(final DeviceModelItem item) {
		lock.lock();
		try {

			if (connectedMap.containsKey(item)) {
				// Takes the node's index from the map before removing it, then re-sorts so the
				// other entries' indexes close the gap.
				final int loc = connectedMap.remove(item);
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) connected.getChildAt(loc);
				connectedMap.remove(item);
				removeNodeFromParent(node);
				sortTree(connected, connectedMap);
				reload(connected);
			} else if (historyMap.containsKey(item)) {
				final int loc = historyMap.remove(item);
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) history.getChildAt(loc);
				historyMap.remove(item);
				removeNodeFromParent(node);
				sortTree(history, historyMap);
				reload(history);
			}
		} finally {
			lock.unlock();
		}
	}

	public DeviceModelItem itemForEcid(final long ecid) {
		lock.lock();
		try {
			// Searches Connected items before History ones and returns the first with a matching
			// ecid, or null.
			Optional<DeviceModelItem> op = allDevices().stream().filter(device -> device.getEcid() == ecid).findFirst();
			return op.isPresent() ? op.get() : null;
		} finally {
			lock.unlock();
		}

	}


	/**
	 * Sorts parent's children with nodeComparator and rewrites the map to their new positions.
	 * Because the map is cleared, it must belong to this parent only. For example, children "B",
	 * "A" give A→0, B→1.
	 */
	private void sort(final DefaultMutableTreeNode parent, final Map<DeviceModelItem, Integer> to) {
		int n = parent.getChildCount();
		List<DefaultMutableTreeNode> children = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			children.add((DefaultMutableTreeNode) parent.getChildAt(i));
		}
		Collections.sort(children, nodeComparator);
		to.clear();
		// An AtomicInteger serves as the counter because the lambda below cannot change a plain
		// local.
		AtomicInteger i = new AtomicInteger(0);
		children.stream().map(child -> (DeviceModelItem) child.getUserObject())
				.forEach(c -> {
					to.put(c, i.getAndIncrement());
				});
		// Removing then re-adding all children puts them in sorted order, matching the indexes
		// just written.
		parent.removeAllChildren();
		children.forEach(parent::add);
	}

	@SuppressWarnings("rawtypes")
	private void sortTree(final DefaultMutableTreeNode group, final Map<DeviceModelItem, Integer> to) {
		// Group children have no children of their own, so in practice the only non-leaf node here
		// is the group itself. An empty group counts as a leaf and is skipped, which leaves its
		// map as it was.
		final Enumeration e = group.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (!node.isLeaf()) {
				sort(node, to);
			}
		}
	}

	public boolean isHistoryEmpty() {
		return history.getChildCount() == 0;
	}

	public boolean isConnectedEmpty() {
		return connected.getChildCount() == 0;
	}

	public List<DeviceModelItem> allDevices() {
		lock.lock();
		try {
			List<DeviceModelItem> devices = new ArrayList<DeviceModelItem>();
			devices.addAll(connectedMap.keySet());
			devices.addAll(historyMap.keySet());
			return devices;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the concrete node type, so callers need no cast.
	 */
	@Override
	public DefaultMutableTreeNode getRoot() {
		return root;
	}

}
