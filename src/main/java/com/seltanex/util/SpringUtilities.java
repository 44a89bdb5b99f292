package com.seltanex.util;

import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/** Grid arrangements for containers laid out by a SpringLayout. */
public final class SpringUtilities
{
	/**
	 * Lays the first rows x cols children out row by row in a grid whose columns are as wide as
	 * their widest cell and whose rows are as high as their highest, starting at (initialX, initialY)
	 * with xPad/yPad between cells; the container is sized to fit.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad)
	{
		// Throws ClassCastException unless parent uses a SpringLayout, and parent needs at least
		// rows × cols children.
		SpringLayout layout = (SpringLayout)parent.getLayout();
		SpringLayout.Constraints bounds = layout.getConstraints(parent);
		// Setting the parent's EAST and SOUTH to the grid's far edges sizes the container to the
		// grid.
		bounds.setConstraint(SpringLayout.EAST, line(layout, parent, rows, cols, false, initialX, xPad));
		bounds.setConstraint(SpringLayout.SOUTH, line(layout, parent, rows, cols, true, initialY, yPad));
	}

	/** Places the columns (or rows, if vertical) one after another; returns where the last ends. */
	private static Spring line(SpringLayout layout, Container parent, int rows, int cols, boolean vertical, int start, int pad)
	{
		String edge = vertical ? SpringLayout.NORTH : SpringLayout.WEST;
		String extent = vertical ? SpringLayout.HEIGHT : SpringLayout.WIDTH;
		Spring position = Spring.constant(start);
		for (int i = 0; i < (vertical ? rows : cols); i++)
		{
			SpringLayout.Constraints[] cells = new SpringLayout.Constraints[vertical ? cols : rows];
			Spring size = Spring.constant(0);
			for (int j = 0; j < cells.length; j++)
			{
				// Children are taken in row-major order, so the cell at row r, column c is child r
				// × cols + c; with 3 columns, row 1 column 2 is child 5.
				cells[j] = layout.getConstraints(parent.getComponent(vertical ? i * cols + j : j * cols + i));
				size = Spring.max(size, cells[j].getConstraint(extent));
			}
			for (SpringLayout.Constraints cell : cells)
			{
				cell.setConstraint(edge, position);
				cell.setConstraint(extent, size);
			}
			// The next line starts after this one's size plus pad, and the returned edge includes
			// the pad after the last line. Columns 40 and 60 wide, with start 5 and pad 4, end at
			// 5 + 44 + 64 = 113.
			position = Spring.sum(position, Spring.sum(size, Spring.constant(pad)));
		}
		return position;
	}
}
