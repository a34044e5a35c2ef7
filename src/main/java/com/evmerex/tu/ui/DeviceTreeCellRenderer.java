/*
 * Draws each device-tree row. A leaf holding a DeviceModelItem shows the item's name and
 * selection-dependent icon. A busy device also gets a busy indicator to its right, and a wireless
 * device gets a wireless icon to its right. Other non-null nodes, such as the groups, get an
 * expand/collapse triangle icon, but only off macOS.
 */
package com.evmerex.tu.ui;

import com.evmerex.tu.service.DeviceIconFactory;
import com.evmerex.tu.ui.model.DeviceModelItem;
import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Cell renderer for the device tree. Renders the name, icon and any needed
 * progress indicator.
 */
public class DeviceTreeCellRenderer extends DefaultTreeCellRenderer {
	private DeviceIconFactory deviceIconFactory = DeviceIconFactory.getInstance();

	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel,
			final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		// The base renderer returns itself, so the setText and setIcon calls below change the
		// component that may then be wrapped in a panel.
		Component c = super.getTreeCellRendererComponent(tree, node, sel, expanded, leaf, row, hasFocus);
		if (node.getUserObject() != null) {
			if (leaf && (node.getUserObject() instanceof DeviceModelItem)) {
				final DeviceModelItem item = (DeviceModelItem) node.getUserObject();

				final String itemString = item.getName();

				if (item.isBusy()) {
					// A new panel is built on each busy render, with the label on the west and the
					// busy indicator on the east.
					final JPanel p = new JPanel();
					p.setLayout(new BorderLayout());
					setText(itemString);
					this.setIcon(item.getIcon(selected));

					p.add(c, BorderLayout.WEST);
					final JLabel l = new JLabel(deviceIconFactory.getBusyIcon());
					p.add(l, BorderLayout.EAST);
					if (Platform.isMac()) {
						putClientProperty("Quaqua.Label.style", "row");
					}
					c = p;
				} else if (item.isWireless()) {
					final JPanel p = new JPanel();
					p.setLayout(new BorderLayout());
					setText(itemString);
					this.setIcon(item.getIcon(selected));

					p.add(c, BorderLayout.WEST);
					final JLabel l = new JLabel(item.getWirelessIcon(selected));
					p.add(l, BorderLayout.EAST);
					if (Platform.isMac()) {
						putClientProperty("Quaqua.Label.style", "row");
					}
					c = p;
				} else {
					// A plain device row has no gap between its icon and name.
					setIconTextGap(0);
					setText(itemString);
					this.setIcon(item.getIcon(selected));
					if (Platform.isMac()) {
						putClientProperty("Quaqua.Label.style", "row");
					}
				}
			} else {
				// On macOS group nodes keep the base renderer's icon. Elsewhere the triangle icon
				// reflects the expanded state.
				if (!Platform.isMac()) {
					setIconTextGap(0);
					setIcon(deviceIconFactory.getTriangleIcon(expanded));
				}
			}
		}
		return c;
	}
}
