/*
 * Moves a ShowNextJPanel to its next pair only when both the press and the release happen while
 * the pointer is inside the panel.
 */
package com.evmerex.tu.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ShowNextMouseAdapter extends MouseAdapter { 

	private boolean pressed = false;
	private boolean within = false;

	public void mousePressed(MouseEvent e) {
		pressed = true;
	}
	
	public void mouseReleased(MouseEvent e) {
		if (pressed && within && e.getSource() instanceof ShowNextJPanel) {
			((ShowNextJPanel) e.getSource()).showNext();
		}
		pressed = false;
	}
	
	/**
	 * Entering or leaving the panel clears any earlier press, so a drag from outside does not
	 * count.
	 */
	public void mouseEntered(MouseEvent e) {
		within = true;
		pressed = false;
	}
	
	public void mouseExited(MouseEvent e) {
		within = false;
		pressed = false;
	}
	
}
