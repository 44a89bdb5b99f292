/*
 * Draws a centred, boxed overlay with a text label above a striped progress bar. initialize()
 * sizes the box from the label's font metrics, resets the counter and starts a 50 ms timer.
 * setProgress() stores the clamped value and repaints the whole box. Each timer tick repaints only
 * the bar strip, so the stripes scroll even when progress does not change. clear() stops the timer
 * and hides the overlay. initialize() must run before any painting, because it sets label, width
 * and maxValue.
 */
package com.seltanex.controlconsole;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

public class ProgressOverlay extends JComponent implements ActionListener
{
	private Timer timer;
	
	private int maxValue;
	private int currentValue;
	
	private String label;
	
	private int width;
	private int height;
	
	private int topLeftX;
	private int topLeftY;
	
	/**
	 * Offset into colors that advances by one on each paint, which makes the stripes appear to
	 * move.
	 */
	private int colorIndex = 0;
	
	
	public ProgressOverlay()
	{
		topLeftY = 160;
		height = 40;
		// The timer is not started here; initialize() starts it and clear() stops it.
		timer =  new Timer(50, this);
	}
	
	
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		if(source == timer )
		{
			// Repaints only the bar area inside the 12-pixel side margins, so the frame and label
			// are not redrawn on each tick.
			paintImmediately(topLeftX + 12, topLeftY + 25, width-24, 10);
		}
	}
	
	
	public void initialize(String label, int max)
	{
		this.label = label;
		currentValue = 0;
		maxValue = max;
		
		Font f = new Font("Serif", Font.PLAIN, 9);
		FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(f);
		
		// Adds 12 pixels of padding on each side; for example, a 100-pixel label gives a 124-pixel
		// box and a 98-pixel bar.
		width = metrics.stringWidth(label) + 24;
		topLeftX = (ControlConsole.screenDimension.width-width)/2;
		topLeftY = 160;
		// The box is one text line tall plus 24 pixels for padding and the bar.
		height = 24 + metrics.getHeight();
		
		setVisible(true);
		timer.start();
		
	}
	
	public void setProgress(int progress)
	{
		// Values above maxValue are clamped so the bar never overruns its outline.
		currentValue = Math.min(progress, maxValue);

		// The extra pixel covers the right and bottom edges, which drawRect paints at x+width and
		// y+height.
		paintImmediately(topLeftX, topLeftY, width + 1, height + 1);
	}
	
	public void clear()
	{
		timer.stop();
		this.setVisible(false);
	}

		
	/**
	 * Blue shades that rise from 80 to 240 and fall back, so any nine consecutive entries form a
	 * gradient that wraps smoothly at the ends.
	 */
	Color[] colors =
	{
		new Color(   0,   0,  80 ),
		new Color(   0,   0,  80 ),
		new Color(   0,   0,  80 ),
		new Color(   0,   0,  96 ),
		new Color(   0,   0, 112 ),
		new Color(   0,   0, 128 ),
		new Color(   0,   0, 144 ),
		new Color(   0,   0, 160 ),
		new Color(   0,   0, 176 ),
		new Color(   0,   0, 192 ),
		new Color(   0,   0, 208 ),
		new Color(   0,   0, 224 ),
		new Color(   0,   0, 240 ),
		new Color(   0,   0, 224 ),
		new Color(   0,   0, 208 ),
		new Color(   0,   0, 192 ),
		new Color(   0,   0, 176 ),
		new Color(   0,   0, 160 ),
		new Color(   0,   0, 144 ),
		new Color(   0,   0, 128 ),
		new Color(   0,   0, 112 ),
		new Color(   0,   0,  96 ),
		new Color(   0,   0,  80 ),
		new Color(   0,   0,  80 ),
	};
	
	public void paintComponent(Graphics g)
	{
		g.setFont(new Font("Serif", Font.PLAIN, 9));
		FontMetrics fm = g.getFontMetrics();
		
		int ascent = fm.getAscent();
		int y_offset = topLeftY + fm.getHeight() + 6;
		int progressMaxWidth = width - 26;
		
		g.setColor(Color.WHITE);
		g.fillRect(topLeftX+1, topLeftY+1, width-1, height-1);
		
		g.setColor(Color.BLACK);
		g.drawRect(topLeftX, topLeftY, width, height);
		
		g.drawRect(topLeftX+12, y_offset-1, progressMaxWidth + 1, 10);
		
		// Multiplying before dividing keeps integer precision; for example, 50 of 200 with a
		// 98-pixel maximum gives 4900/200 = 24 pixels.
		int progressWidth = currentValue*progressMaxWidth/maxValue;
		// Fills nine 1-pixel rows, which is exactly the inside of the 10-pixel-high outline drawn
		// above.
		for ( int i = 0; i < 9; i++)
		{
			g.setColor(colors[(i+colorIndex)%colors.length]);
			g.fillRect(topLeftX+13,  y_offset +i, progressWidth, 1);
		}
		colorIndex = (colorIndex+1)%colors.length;
		
		g.setColor(Color.BLACK);
		g.drawString(label, topLeftX+12, topLeftY + ascent + 4);
		
	}
}
