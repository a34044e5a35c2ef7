/*
 * Holds a set of label/value pairs and shows one pair at a time, moving to the next pair each time
 * the panel is clicked. The first two JLabels added with constraints become the label display and
 * the value display. Until both exist, showNext does nothing.
 */
package com.evmerex.tu.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ShowNextJPanel extends JPanel {
	
	private JLabel lbl = null;
	private JLabel field = null;
	private List<String> lbls = new ArrayList<>();
	private Map<String, String> fields = new HashMap<>();
	/**
	 * Index of the pair now shown. It starts at -1 so that the first showNext lands on index 0.
	 */
	private int current = -1;
	
	public ShowNextJPanel() {
		ShowNextMouseAdapter mouseAdapter = new ShowNextMouseAdapter();
		addMouseListener(mouseAdapter);
	}
	
	public synchronized void showNext() {
		if (lbl != null && field != null) {
			setVisible(lbls.size() > 0);
			if (lbls.isEmpty()) {
				return;
			}
			// Wraps around the list: with 3 labels and current at 2, (2 + 1) % 3 gives 0.
			current = (current + 1) % lbls.size();
			String nextLbl = lbls.get(current);
			String nextField = fields.get(nextLbl);
			lbl.setText(nextLbl);
			field.setText(nextField);
			revalidate();
			repaint();
		}
	}
	
	/**
	 * A label that is already present is ignored, so the first value stays.
	 */
	public void addText(String lbl, String field) {
		if (!lbls.contains(lbl)) {
			lbls.add(lbl);
			fields.put(lbl, field);
		}
	}
	
	/**
	 * Only stores the value; the text on screen changes on the next showNext.
	 */
	public void setText(String lbl, String field) {
		if (!lbls.contains(lbl)) {
			addText(lbl, field);
		} else {
			fields.put(lbl, field);
		}
	}
	
	public void removeText(String lbl) {
		if (lbls.contains(lbl)) {
			fields.remove(lbl);
			lbls.remove(lbl);
		}
	}
	
	public String currentText() {
		return field.getText();
	}
	
	public String currentLabel() {
		return lbl.getText().replaceAll(":", "");
	}
	
	/**
	 * Only the two-argument add picks up the display labels, and any JLabel after the second is
	 * only added to the panel.
	 */
	@Override
	public void add(Component comp, Object constraints) {
		super.add(comp, constraints);
		if (comp instanceof JLabel) {
			if (lbl == null) {
				lbl = (JLabel) comp;
			} else if (field == null) {
				field = (JLabel) comp;
			}
		}
	}

	public void showFirst() {
		current = -1;
		showNext();
	}
	
}
