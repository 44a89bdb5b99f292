/*
 * Paints a title line and then a list of strings, optionally with small bullet marks, as a Swing
 * Icon. The reported width and height come only from the constructor or setSize, and painting does
 * not clip to them.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;

public class TextListIcon implements Icon {
	
	protected int width;
	protected int height;
	protected String title;
	protected String[] list;
	protected boolean bullets;
	
	public TextListIcon(String title, String[] list, int width, int height) {
		this(title, list, width, height, true);
	}

	public TextListIcon(String title, String[] list, int width, int height, boolean bullets) {
		this.bullets = bullets;
		this.width = width;
		this.height = height;
		this.title = title;
		this.list = list;
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// A fixed 10-point plain font derived from the current one, so the line height still
		// depends on that font's family.
		g.setFont(g.getFont().deriveFont(Font.PLAIN, 10f));
		int lineHeight = g.getFontMetrics().getHeight();
		int ascent = g.getFontMetrics().getAscent();
		g.setColor(Color.BLACK);
		// The first baseline sits one line plus a pixel below y, and each list line goes one line
		// lower.
		int yPos = y + lineHeight + 1;
		g.drawString(title, x, yPos);
		int bulletXPos = x+5;
		int stringXPos = x + 9;
		if(!bullets) {
			stringXPos = bulletXPos;
		}
		yPos += lineHeight;
		int count = list.length;
		for(int i=0; i<count; i++) {
			if(bullets)
				g.fillRect(bulletXPos, yPos - ascent/2, 3, 2);
			g.drawString(list[i], stringXPos, yPos);
			yPos += lineHeight;
		}
	}

}
