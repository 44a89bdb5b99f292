/*
 * Centres a line of text on a light box over a translucent grey layer covering the whole
 * component. setText may be called from any thread, since the text field is volatile and the
 * repaint is posted to the event thread with the component itself as the Runnable.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class TransparentLabel extends JComponent implements Runnable {

	private volatile String text;
	public TransparentLabel(String text) {
		setText(text);
		// The oversized preferred size makes the label fill whatever space the layout gives it.
		Dimension d = new Dimension(10000, 10000);
		setPreferredSize(d);
		// Not opaque, so whatever is behind shows through the translucent grey fill.
		setOpaque(false);
	}
	
	public void setText(String text) {
		this.text = text;
		SwingUtilities.invokeLater(this);
	}
	
	public void run() {
		repaint();
	}

	private Color textBackground = new Color(230, 230, 230, 255);
	private Color background = new Color(200, 200, 200, 225);

	public void paintComponent(Graphics g) {
		Dimension d = getSize();
		g.setColor(background);
		g.fillRect(0, 0, d.width, d.height);
		FontMetrics fm = g.getFontMetrics();
		int stringWidth = fm.stringWidth(text);
		g.setColor(textBackground);
		// The box reaches 8 pixels beyond the text on each side and is taller than one line.
		g.fillRect(d.width/2-stringWidth/2 - 8, d.height/2 - fm.getDescent() - 4, stringWidth+16, fm.getHeight()+12);
		g.setColor(Color.BLACK);
		g.drawString(text, d.width/2-stringWidth/2, d.height/2+fm.getAscent());
	} 
}
