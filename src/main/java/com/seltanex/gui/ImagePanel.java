/*
 * A panel that stretches a background image over its whole area, or fills itself with dark grey
 * when there is no image. setImage loads from a file path when that file exists and otherwise from
 * a classpath resource, then drops the cached scaled copy. paintComponent rebuilds that scaled
 * copy only when the panel's size has changed.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class ImagePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	protected Image backgroundImage;
	protected Image image;
	protected int imageWidth = -1;
	protected int imageHeight = -1;
	
	public ImagePanel(String imageFileName) throws IOException {
		super();
		setImage(imageFileName);
	}
	
	public void setImage(String imageFileName) throws IOException {
		if(imageFileName != null) {
			File f = new File(imageFileName);
			InputStream in;
			// A real file takes precedence over a classpath resource with the same name.
			if(f.exists()) {
				in = new FileInputStream(f);
			}
			else {
				in = getClass().getClassLoader().getResourceAsStream(imageFileName);
			}
			
			backgroundImage = ImageIO.read(in);
			
			// Clearing the scaled copy makes the next paint rescale the new image.
			image = null;
			
			in.close();
		}
		else {
			backgroundImage = null;
			image = null;
		}
		
		repaint();
	}
	
	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	public void paintComponent(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		
		if(backgroundImage != null) {
			// Rescales only on the first paint or after a resize; otherwise the cached copy is
			// reused.
			if(image == null || imageWidth != width || imageHeight != height) {
				image = backgroundImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
				imageWidth = width;
				imageHeight = height;
			}
			
			g.drawImage(image, 0, 0, this);
		}
		else {
			g.setColor(new Color(32,32,32));
			g.fillRect(0,0,width,height);
		}
	}
}
