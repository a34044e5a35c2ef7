package com.evmerex.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * ImageUtil.java
 * Image resizing.
 */
public final class ImageUtil {

	private ImageUtil() {}

	/**
	 * Scales an image down, keeping its proportions, so that its larger side is size pixels.
	 * @param image The image to scale
	 * @param size The length of the larger side of the thumbnail
	 * @return The thumbnail
	 */
	public static BufferedImage thumbnail(final BufferedImage image, final int size) {
		final double ratio = (double) size / Math.max(image.getWidth(), image.getHeight());
		final int width = Math.max(1, (int) Math.round(image.getWidth() * ratio));
		final int height = Math.max(1, (int) Math.round(image.getHeight() * ratio));
		final BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(image.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		return thumb;
	}
}
