/*
 * Sizes every visible component to one shared cell and places the components row by row. Cell and
 * column count are recomputed on each call from preferred sizes and the current width. Minimum
 * size equals preferred size, so a scroll pane grows the panel to hold every row.
 */
package com.seltanex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JViewport;

/**
 * Lays components out like icons on a desktop: equal cells (the largest preferred size), left to
 * right, wrapping to a new row at the width available (the viewport's, inside a scroll pane).
 */
public class DesktopIconLayout implements LayoutManager
{
	private final int hgap;
	private final int vgap;

	public DesktopIconLayout(int hgap, int vgap)
	{
		this.hgap = hgap;
		this.vgap = vgap;
	}

	@Override
	public void addLayoutComponent(String name, Component comp)
	{
	}

	@Override
	public void removeLayoutComponent(Component comp)
	{
	}

	/**
	 * Hidden components are ignored, so with none visible the cell is 0 by 0.
	 */
	private Dimension cell(Container parent)
	{
		Dimension cell = new Dimension(0, 0);
		for (Component c : parent.getComponents())
		{
			if (c.isVisible())
			{
				Dimension d = c.getPreferredSize();
				cell.width = Math.max(cell.width, d.width);
				cell.height = Math.max(cell.height, d.height);
			}
		}
		return cell;
	}

	/**
	 * Example: width 300, no insets, hgap 10 and a cell 80 wide give (300 - 10) / 90 = 3 columns.
	 * The result is at least 1 even when no cell fits.
	 */
	private int columns(Container parent, Dimension cell)
	{
		Insets in = parent.getInsets();
		int width = parent.getParent() instanceof JViewport ? parent.getParent().getWidth() : parent.getWidth();
		return Math.max(1, (width - in.left - in.right - hgap) / (cell.width + hgap));
	}

	private int visibleCount(Container parent)
	{
		int n = 0;
		for (Component c : parent.getComponents())
			if (c.isVisible())
				n++;
		return n;
	}

	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			Dimension cell = cell(parent);
			// Caps the columns at the visible count so a few icons do not claim the full width.
			// With none visible, cols stays 1, so the row division cannot divide by zero.
			int n = visibleCount(parent), cols = Math.min(columns(parent, cell), Math.max(1, n));
			int rows = (n + cols - 1) / cols;
			Insets in = parent.getInsets();
			return new Dimension(in.left + in.right + hgap + cols * (cell.width + hgap),
					in.top + in.bottom + vgap + rows * (cell.height + vgap));
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			Dimension cell = cell(parent);
			int cols = columns(parent, cell), i = 0;
			Insets in = parent.getInsets();
			for (Component c : parent.getComponents())
			{
				if (c.isVisible())
				{
					// Visible components are numbered i in order and go to column i % cols and row
					// i / cols, after a leading gap.
					c.setBounds(in.left + hgap + (i % cols) * (cell.width + hgap),
							in.top + vgap + (i / cols) * (cell.height + vgap), cell.width, cell.height);
					i++;
				}
			}
		}
	}
}
