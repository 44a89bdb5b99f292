/*
 * Keeps two slots, filled according to the string name given when a component is added.
 * layoutContainer gives the bar its preferred height at the bottom and the main component
 * everything above it, while the size queries stack the two. Both slots must be filled before any
 * layout or size query.
 */
package com.seltanex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out a main component filling the container with a navigation bar at
 * the bottom.
 */
public class NavbarLayout implements LayoutManager {

	private Component c1;
	private Component c2;
	
	@Override
	public void addLayoutComponent(String name, Component comp) {
		// Only components added with a String name reach this method; any other name fills the bar
		// slot.
		if ("".equals(name) || "center".equals(name) || "main".equals(name)) {
			c1 = comp;
		} else {
			c2 = comp;
		}
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized(parent.getTreeLock()) {
			Insets i = parent.getInsets();
			Dimension total = parent.getSize();
			c1.getPreferredSize();
			Dimension np = c2.getPreferredSize();
			
			int x = i.left;
			int y = i.top;
			int w = total.width - i.left - i.right;
			// For a parent 400 pixels tall with no insets and a 30-pixel bar, the main component
			// gets y 0 to 370 and the bar gets 370 to 400.
			int h = total.height - i.top - i.bottom - np.height;
			c1.setBounds(x, y, w, h);
			y += h;
			c2.setBounds(x, y, w, np.height);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		Dimension mp = c1.getMinimumSize();
		Dimension np = c2.getMinimumSize();
		Insets i = parent.getInsets();
		Dimension min = new Dimension();
		// Main 300x200 and bar 250x30 with 5-pixel insets give 310 by 240.
		min.width = Math.max(mp.width, np.width) + i.left + i.right;
		min.height = mp.height + np.height + i.top + i.bottom;
		return min;
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Dimension mp = c1.getPreferredSize();
		Dimension np = c2.getPreferredSize();
		Insets i = parent.getInsets();
		Dimension pref = new Dimension();
		pref.width = Math.max(mp.width, np.width) + i.left + i.right;
		pref.height = mp.height + np.height + i.top + i.bottom;
		return pref;
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		if(comp == c1)
			c1 = null;
		if(comp == c2)
			c2 = null;
	}

}
