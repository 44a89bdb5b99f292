/*
 * Draws a labelled vertical gauge: a green-to-red gradient bar framed by a bevelled border, with a
 * title above it and a marker showing the current value. setValue and setRange store new numbers
 * and call repaint. paintComponent then recomputes the whole layout from the component's current
 * size each time, so the gauge scales with its container. The value is mapped linearly from [min,
 * max] onto the bar height, with higher values placed nearer the top. main shows a sample gauge in
 * a frame.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class VerticalScale extends JComponent
{

	private final String title;
	/**
	 * valueRange is cached as max - min and is recomputed whenever min or max change;
	 * paintComponent divides by it to place the marker.
	 */
	private double min, max, valueRange, value;
	/**
	 * Raised outer bevel around a lowered inner bevel, painted around the gradient so the bar
	 * looks recessed.
	 */
	private final Border border = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.LIGHT_GRAY, Color.DARK_GRAY),
				BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.LIGHT_GRAY, Color.DARK_GRAY));
	
	
	/**
	 * The gauge starts at min, so the marker sits at the bottom until setValue is called.
	 */
	public VerticalScale(String title, double min, double max)
	{
		this.title = title;
		this.min = min;
		this.max = max;
		valueRange = max - min;
		value = min;
	}
	
	
	public void setValue(double val)
	{
		value = val;
		repaint();
	}
	
	/**
	 * Only the bounds change; the current value is kept and is drawn against the new range on the
	 * next paint.
	 */
	public void setRange(double min, double max)
	{
		this.min = min;
		this.max = max;
		valueRange = max - min;
		repaint();
	}
	
	public void paintComponent(Graphics gr)
	{
		Graphics2D g = (Graphics2D)gr;
		g.setFont(g.getFont().deriveFont(Font.BOLD, 15f));

		int width = getWidth(), height = getHeight();
		FontMetrics fm = g.getFontMetrics();
		int fontHeight = fm.getHeight();
		int ascent = fm.getAscent();
		
		int border_width = 4;
		// Reserves one title line plus its descent above the bar, so the title never overlaps the
		// border.
		int top_padding = fontHeight + fm.getDescent();
		int bottom_padding = border_width;
		int scale_height = height - top_padding - (border_width * 2) - bottom_padding;
		// The bar is one fifth as wide as it is tall, and never narrower than 10 pixels; for
		// example, a scale_height of 300 gives a width of 60.
		int scale_width = Math.max(10, scale_height / 5);
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// paint a white background
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		
		// print the title
		int w = fm.stringWidth(title);
		g.setColor(Color.BLACK);
		g.drawString(title, (width - w) / 2, fontHeight);
		
		// paint the vertical scale
		int y = top_padding + border_width;
		int x = (width - scale_width) / 2;
		for (int i = 0; i < scale_height; i++)
		{
			// Row i sets red to 512*i/h and green to 512*(h-i)/h, each capped at 255, giving green
			// at the top, yellow around the middle and red at the bottom; for example, with h=300,
			// row 0 is (0,255,0), row 150 is (255,255,0) and row 299 is (255,3,0).
			g.setColor(new Color(Math.min(255, 512 * i / scale_height), Math.min(255, 512 * (scale_height - i) / scale_height), 0));
			g.fillRect(x, y + i, scale_width, 1);
		}
		// Moves x and y out to the border's outer corner; the triangle indicators below are also
		// positioned from this shifted x.
		x -= border_width;
		y -= border_width;
		border.paintBorder(this, g, x, y, scale_width + (border_width * 2), scale_height + (border_width * 2));
		
		// print the scale value
		g.setFont(g.getFont().deriveFont(Font.BOLD, 12f));
		fm = g.getFontMetrics();
		fontHeight = fm.getHeight();
		ascent = fm.getAscent();
		
		String s = String.format("%.2f", value);
		w = fm.stringWidth(s);
		// Length of each horizontal tick, chosen so the text fits centred between the two ticks
		// with a 5-pixel gap on each side.
		int lw = (scale_width - w) / 2 - 5;
		// Linear mapping from value to row; for example, with min 10.6, max 13.6, value 12.95 and
		// scale_height 300, the fraction is 0.783, giving 235 rows up from the bottom. The clamps
		// below keep out-of-range values on the bar's first or last row.
		y = top_padding + border_width + scale_height - (int)((scale_height * (value - min) / valueRange));
		y = Math.max(y, top_padding + border_width);
		y = Math.min(y, top_padding + border_width + scale_height - 1);
		
		int indicator_y = y;
		
		g.setColor(Color.BLACK);
		g.fillRect(x + border_width, indicator_y, lw, 1);
		g.fillRect(x + border_width + scale_width - lw, indicator_y, lw, 1);
		
		// Moves the baseline down by about half the ascent so the text is vertically centred on
		// the tick line, then clamps it so the text stays inside the bar.
		y += ascent / 2 - 1;
		y = Math.max(y, top_padding + border_width + ascent);
		y = Math.min(y, top_padding + border_width + scale_height - 1);
		g.drawString(s, x + border_width + lw + 5, y);
		
		// Paint the indicators directly and mirrored with a horizontal scale of -1.
		Graphics2D reflect = (Graphics2D)g.create();
		// Mirroring around width places the right-hand triangles at width - x, which is the right
		// edge of the bordered bar, because the bar is horizontally centred.
		reflect.translate(width, 0);
		reflect.scale(-1, 1);
		for (Graphics2D rg : new Graphics2D[]{g, reflect})
		{
			for (int i = 0; i < 4; i++)
			{
				// Each pass draws a triangle that is one pixel smaller on every side and darker
				// (grey 192, 144, 96, 48), producing a shaded arrow whose tip touches the border
				// at indicator_y.
				Polygon p = new Polygon(new int[]{x - 14 + i, x - i, x - 14 + i}, new int[]{indicator_y - 8 + i, indicator_y, indicator_y + 8 - i}, 3);
				rg.setColor(new Color(192 - (48 * i), 192 - (48 * i), 192 - (48 * i)));
				rg.fill(p);
			}
		}
	}
	
	public static void main(String[] args)
	{
		JFrame f = new JFrame();
		Container c = f.getContentPane();
		VerticalScale vs = new VerticalScale("Battery Voltage", 10.6, 13.6);
		vs.setValue(12.95);
		c.add(vs);
		c.setBackground(Color.WHITE);
		f.setSize(600, 400);
		f.setVisible(true);
	}
	
}
