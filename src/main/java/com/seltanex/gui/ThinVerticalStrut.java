/*
 * A spacer of fixed height and one-pixel width: its minimum, preferred and maximum sizes are
 * equal, so layouts that honour these sizes can neither stretch nor shrink it.
 */
package com.seltanex.gui;

import java.awt.Dimension;

import javax.swing.JComponent;

public class ThinVerticalStrut extends JComponent  {

    private static final long serialVersionUID = 1L;
    
    private final Dimension min;
    private final Dimension pref;
    private final Dimension max;
	
	public ThinVerticalStrut(int height) {
		min = new Dimension(1, height);
		pref = new Dimension(1, height);
		max = new Dimension(1, height);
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
