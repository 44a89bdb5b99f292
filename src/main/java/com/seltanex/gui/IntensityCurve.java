/*
 * Editable graph of a curve of values drawn as draggable squares, one per slot, over a 1 to 100
 * scale. paintComponent records each square's position in pointsX and pointsY, and mousePressed
 * hit-tests against them to pick a slot. Dragging maps the mouse height to a value from 0 to 1023
 * and passes the change to modifyCurve. modifyCurve spreads the change over the earlier slots and
 * keeps the curve non-decreasing.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

public class IntensityCurve extends JComponent
	implements MouseListener, MouseMotionListener
{
	private double[] curve;
	private int[] pointsX, pointsY;
	private int areaWidth = -1, areaHeight = -1;
	private int slot = -1;

	public IntensityCurve(int[] curve)
	{
		setCurve(curve);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void setCurve(int[] c)
	{
		// Values are held as doubles so that partial changes build up while dragging; getCurve
		// truncates them back to ints.
		curve = new double[c.length];
		for(int i = 0; i < curve.length; i++)
		{
			curve[i] = c[i];
		}

		pointsX = new int[ c.length ];
		pointsY = new int[ c.length ];

		repaint();
	}

	public int[] getCurve( )
	{
		int[] c = new int[ curve.length ];
		for(int i = 0; i < c.length; i++)
			c[i] = (int)curve[i];
		return c;
	}

	public Dimension getPreferredSize( )
	{
		return new Dimension(640, 480);
	}

	public void mouseClicked(MouseEvent ev)
	{
	}

	public void mouseEntered(MouseEvent ev)
	{
	}

	public void mouseExited(MouseEvent ev)
	{
	}

	public void mouseMoved(MouseEvent ev)
	{
	}

	public void mousePressed(MouseEvent ev)
	{
		if (isEnabled() == false)
			return;
		int x = ev.getX(), y = ev.getY();
		int count = curve.length;
		slot = -1;
		for (int i=0; i < count; i++)
		{
			// The hit box runs from 2 pixels left of and above the square's corner past its far
			// edges, and the loop does not break, so the highest overlapping slot wins.
			if (pointsX[i] - 2 < x && x < pointsX[i] + 10 &&
				pointsY[i] - 2 < y && y < pointsY[i] + 12)
				slot = i;
		}
	}

	public void mouseReleased(MouseEvent ev)
	{
		slot = -1;
	}

	public void mouseDragged(MouseEvent ev)
	{
		if (slot == -1)
			return;
		int x = ev.getX(), y = ev.getY();
		// The 8-pixel top margin is removed, then the height is scaled to 1024. For example, with
		// areaHeight 400, y=208 gives 1024*200/400 = 512, clamped to 0..1023.
		double pos = Math.min(1023.0, Math.max(0.0, 1024.0 * (areaHeight - Math.min(y - 8.0, areaHeight)) / areaHeight));
		modifyCurve(slot, pos - curve[slot]);
	}

	public void modifyCurve(int slot, double mod)
	{
		int count = curve.length;
		for (int i=0; i <= slot; i++)
		{
			// The change grows linearly from nothing at slot 0 to the full amount at the chosen
			// slot. For example, slot 2 with mod 30 adds 0, 15 and 30. Values never drop below 2.
			double m = slot > 0 ? (i * mod / slot) : mod;
			curve[i] = Math.max(2, curve[i] + m);
		}
		// keep the curve non-decreasing on both sides of the changed slot
		for (int i=slot - 1; i >= 0; i--)
			curve[i] = Math.min(curve[i], curve[i+1]);
		for (int i=slot; i < count - 1; i++)
			curve[i+1] = Math.max(curve[i], curve[i+1]);
		repaint();
	}

	public void paintComponent(Graphics gr)
	{
		Graphics2D g = (Graphics2D)gr.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		int width = getWidth();
		int height = getHeight();
		int count = curve.length;

		FontMetrics fm = g.getFontMetrics();
		int textHeight = fm.getHeight();
		int textAscent = fm.getAscent();
		int yWidth = fm.stringWidth("100") + 8;

		areaWidth = width - yWidth - 5;
		areaHeight = height - (8 + textHeight + 5);

		g.setColor(Color.BLACK);
		g.drawLine(8, height - textHeight - 5, width - yWidth - 5, height - textHeight - 5);
		g.drawLine(width - yWidth - 5, 8, width - yWidth - 5, height - textHeight - 5);

		int x = 8;
		for (int i=0; i < count; i++)
		{
			String label = Integer.toString(i + 1);
			int lw = fm.stringWidth(label);
			g.drawLine(x, height - textHeight - 5, x, height - textHeight - 1);
			g.drawString(label, x - lw / 2, height - 3);
			if (count > i + 1)
				x += (width - x - (yWidth + 5)) / (count - i - 1);
		}

		int y = 8;
		for (int i=10; i >= 0; i --)
		{
			// The eleven grid lines are labelled 100 down to 10, with 1 at the bottom.
			String label = Integer.toString(i > 0 ? (10 * i) : 1);
			g.setColor(Color.GRAY);
			g.drawLine(8, y, width - yWidth - 6, y);
			g.drawLine(width - yWidth - 5, y, width - yWidth - 1,y);
			g.setColor(new Color(Math.min(255, 255*i/10), Math.min(255,128*i/10), 0));
			g.drawString(label, width - yWidth + 5, y + textAscent/2);
			if (i > 0)
				y += (height - y - (textHeight + 5)) / i;
		}

		x = 8;
		int lastX = -1, lastY = -1;
		for (int i=0; i < count; i++)
		{
			// A value of 0 maps to the bottom of the area and 1024 to its top.
			int pos = (int)(areaHeight*curve[i]/1024);
			if (lastX != -1)
			{
				g.setColor(Color.BLACK);
				g.drawLine(lastX + 5, lastY + 4, x, areaHeight - pos + 8);
			}
			lastX = x - 5;
			lastY = areaHeight - pos + 4;
			if (count > i + 1)
				x += (width - x - (yWidth + 5)) / (count - i - 1);
		}

		x = 8;
		for (int i=0; i < count; i++)
		{
			int pos = (int)(areaHeight*curve[i]/1024);
			g.setColor(new Color(Math.min(255, 128+128*pos/areaHeight),Math.min(255, 64+64*pos/areaHeight), 0));
			pointsX[i] = x - 5;
			pointsY[i] = areaHeight - pos + 4;
			g.fill3DRect(pointsX[i], pointsY[i], 10, 10, true);
			if (count > i + 1)
				x += (width - x - (yWidth + 5)) / (count - i - 1);
		}

		if (isEnabled() == false)
		{
			// A disabled curve is covered with a nearly opaque grey layer.
			g.setColor(new Color(204, 204, 204, 238));
			g.fillRect(0, 0, width, height);
		}
	}
}
