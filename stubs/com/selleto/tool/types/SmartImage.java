/*
 * Stand-in for the maker's types (not served): an image that is loaded, scaled, cropped at its
 * centre and written as JPEG.
 */
package com.selleto.tool.types;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class SmartImage {

	private InputStream in;
	private BufferedImage image;

	public void set(InputStream in) {
		this.in = in;
	}

	public void load() throws Exception {
		image = ImageIO.read(in);
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void scaleHeight(int height) {
		scale(Math.round((float) getWidth() * height / getHeight()), height);
	}

	public void scaleWidth(int width) {
		scale(width, Math.round((float) getHeight() * width / getWidth()));
	}

	public void centeredSubImage(int width, int height) {
		image = image.getSubimage((getWidth() - width) / 2, (getHeight() - height) / 2, width, height);
	}

	public void copyTo(OutputStream out) throws Exception {
		ImageIO.write(image, "jpg", out);
	}

	private void scale(int width, int height) {
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		image = scaled;
	}
}
