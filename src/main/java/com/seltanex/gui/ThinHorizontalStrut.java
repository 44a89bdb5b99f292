/*
 * A spacer of fixed width and one-pixel height: its minimum, preferred and maximum sizes are
 * equal, so layouts that honour these sizes can neither stretch nor shrink it.
 */
package com.seltanex.gui;

import java.awt.Dimension;

import javax.swing.JComponent;

public class ThinHorizontalStrut extends JComponent  {

    private static final long serialVersionUID = 1L;
    
    private final Dimension min;
    private final Dimension pref;
    private final Dimension max;
	
	public ThinHorizontalStrut(int width) {
		min = new Dimension(width, 1);
		pref = new Dimension(width, 1);
		max = new Dimension(width, 1);
	}
	
    public Dimension getMaximumSize() {
        return max;
    }
    public Dimension getMinimumSize() {
        return min;
    }
    public Dimension getPreferredSize() {
        return pref;
    }
}
