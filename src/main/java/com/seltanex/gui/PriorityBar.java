/*
 * Draws a 24-pixel-wide vertical gauge with one pixel row per priority value, from highest at the
 * top to lowest at the bottom, and a blue marker with side arrows at the current level. Clicks set
 * the attached spinner to the value of that row. stateChanged moves the marker to whatever value
 * the firing spinner holds; the constructors do not register it as a spinner listener.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Offers a matching spinner direct manipulation graph.
 */
public class PriorityBar extends JPanel implements ChangeListener, MouseListener {

	int highest, lowest, level;
	JSpinner spinner;
	
	public PriorityBar(int highest, int lowest) {
		this(highest, lowest, lowest);
	}

	public PriorityBar(int highest, int lowest, int level) {
		this.highest = highest;
		this.lowest = lowest;
		this.level = level;
		
		// Height is one row per value, so highest must not exceed lowest; a range of 1 to 100
		// gives 100 rows.
		Dimension d = new Dimension(24, lowest - highest + 1);
		setMinimumSize(d);
		setPreferredSize(d);
		setMaximumSize(d);
	}
	
	public PriorityBar(int highest, int lowest, JSpinner spinner) {
		this(highest, lowest, lowest, spinner);
	}

	public PriorityBar(int highest, int lowest, int level, JSpinner spinner) {
		this(highest, lowest, level);
		this.spinner = spinner;
		// Only these spinner constructors register the click listener.
		addMouseListener(this);
	}
	
	public void setPriority(int priority) {
		level = priority;
		repaint();
	}
	
	@Override
	public void stateChanged(ChangeEvent ev) {
		level = ((Number) ((JSpinner) ev.getSource()).getValue()).intValue();
		repaint();
	}

	@Override
	public void mouseClicked(MouseEvent ev) {
		// Row y maps to y - 1 + highest, clamped to the range; with highest 1 and lowest 100, a
		// click at y 10 sets 10 and one at y 0 sets 1.
		spinner.setValue(new Integer(Math.max(Math.min(lowest, ev.getY() - 1 + highest), highest)));
	}

	@Override
	public void mouseEntered(MouseEvent ev) {}

	@Override
	public void mouseExited(MouseEvent ev) {}

	@Override
	public void mousePressed(MouseEvent ev) {}

	@Override
	public void mouseReleased(MouseEvent ev) {}

	@Override
	public void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();

		if(isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0,  0,  width,  height);
		}
		
		g.setColor(Color.BLACK);
		g.drawRect(4, 0, width - 9, height - 1);
		g.setColor(Color.WHITE);
		g.fillRect(5, 1, width - 10, height - 2);
		g.setColor(Color.BLUE);
		// The marker is drawn at y level - highest + 1, so it lines up with the click mapping.
		int y = level - highest + 1;
		g.fillRect(4, y - 1, width - 8, 3);
		
		int[] leftTriangleX = {0, 4, 4, 0};
		int[] leftTriangleY = {y - 5, y - 1, y + 1, y + 5};
		g.fillPolygon(leftTriangleX, leftTriangleY, 4);
		
		int[] rightTriangleX = {width, width - 4, width - 4, width};
		int[] rightTriangleY = {y - 5, y - 1, y + 1, y + 5};
		g.fillPolygon(rightTriangleX, rightTriangleY, 4);
	}

}
