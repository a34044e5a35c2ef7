/*
 * Shows how many children a tree node has while it is collapsed. On collapse it appends the count
 * to the node's label, and on expand it strips that suffix again. For example, "Connected" with 2
 * children becomes "Connected (2)", and expanding returns it to "Connected". Each change reloads
 * the node so the new label is drawn.
 */
package com.evmerex.tu.ui;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class DeviceTreeExpansionListener implements TreeExpansionListener {
	private final DeviceTreeModel dtm;

	public DeviceTreeExpansionListener(final DeviceTreeModel deviceTreeModel) {
		this.dtm = deviceTreeModel;
	}

	@Override
	public void treeExpanded(final TreeExpansionEvent event) {
		final DefaultMutableTreeNode c = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
		final String s = String.valueOf(c.getUserObject());
		if (s.contains(" (")) {
			// Keeps only the text before the first " (", so a name containing " (" elsewhere is
			// cut there too.
			c.setUserObject(s.substring(0, s.indexOf(" (")));
		}
		dtm.reload(c);
	}

	@Override
	public void treeCollapsed(final TreeExpansionEvent event) {
		final DefaultMutableTreeNode c = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
		final int childCount = c.getChildCount();
		c.setUserObject(c.getUserObject() + " (" + childCount + ")");
		dtm.reload(c);
	}

}
