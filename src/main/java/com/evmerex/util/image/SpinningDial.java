package com.evmerex.util.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.Timer;

/**
 * SpinningDial.java
 * An animated busy indicator: twelve spokes around a centre, the bright one turning.
 * Whatever component shows the icon is repainted on every step while it is on screen.
 */
public class SpinningDial implements Icon {

	private static final int SPOKES = 12;
	private static final int STEP_MILLIS = 80;

	private final int width;
	private final int height;
	private final Set<Component> viewers = Collections.newSetFromMap(new WeakHashMap<Component, Boolean>());
	private final Timer timer;

	public SpinningDial(final int width, final int height) {
		this.width = width;
		this.height = height;
		this.timer = new Timer(STEP_MILLIS, e -> repaintViewers());
	}

	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final double cx = x + width / 2.0;
		final double cy = y + height / 2.0;
		final double outer = Math.min(width, height) / 2.0 - 1;
		final double inner = outer / 2.0;
		g2.setStroke(new BasicStroke((float) Math.max(1.0, outer / 4.0), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		final int lead = (int) ((System.currentTimeMillis() / STEP_MILLIS) % SPOKES);
		for (int i = 0; i < SPOKES; i++) {
			final int age = (lead - i + SPOKES) % SPOKES;
			final int alpha = 255 - age * 200 / SPOKES;
			g2.setColor(new Color(80, 80, 80, alpha));
			final double angle = 2 * Math.PI * i / SPOKES;
			final double sin = Math.sin(angle);
			final double cos = Math.cos(angle);
			g2.drawLine((int) Math.round(cx + inner * sin), (int) Math.round(cy - inner * cos),
					(int) Math.round(cx + outer * sin), (int) Math.round(cy - outer * cos));
		}
		g2.dispose();
		watch(c);
	}

	/** Renderers are painted through a CellRendererPane: the component to repaint is its owner. */
	private void watch(Component c) {
		while (c != null && (c.getParent() instanceof CellRendererPane || c instanceof CellRendererPane)) {
			c = c.getParent();
		}
		if (c == null) {
			return;
		}
		synchronized (viewers) {
			viewers.add(c);
		}
		if (!timer.isRunning()) {
			timer.start();
		}
	}

	private void repaintViewers() {
		final Component[] shown;
		synchronized (viewers) {
			viewers.removeIf(v -> !v.isShowing());
			shown = viewers.toArray(new Component[0]);
			// A viewer that stops painting the icon is forgotten until it paints it again.
			viewers.clear();
		}
		if (shown.length == 0) {
			timer.stop();
		}
		for (Component v : shown) {
			v.repaint();
		}
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}
}
