/*
 * A two-column table of labels and values, painted directly. Labels are right-aligned against a
 * shared boundary, and values start a fixed spacing to its right. Label widths are measured once
 * with a 9-point serif font when each label is added. calculateSize then works out the boundary
 * and the height lazily, whenever prefDim has been cleared. setText replaces one value and
 * schedules a repaint.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.JComponent;

public class InformationTable extends JComponent {
	private static final long serialVersionUID = 1L;
	
	ArrayList<String> labels = new ArrayList<String>();
	ArrayList<String> texts = new ArrayList<String>();
	ArrayList<Integer> widths = new ArrayList<Integer>();
	
	/**
	 * boundary_offset is the x where the labels end; calculateSize sets it from the widest label
	 * plus padding.
	 */
	int boundary_offset = 0, padding, h_spacing, v_spacing;
	int lineHeight;
	int fontDescent;
	
	Font font;
	FontMetrics metrics;
	
	Color background = Color.WHITE;
	Color foreground = Color.BLACK;
	
	Dimension prefDim;
	
	public InformationTable(String dataLabels[], boolean compact) {
		// Compact mode tightens only the spacing; padding is 2 in both modes.
		if(compact) {
			padding = 2;
			h_spacing = 3;
			v_spacing = 2;
		}
		else {
			padding = 2;
			h_spacing = 8;
			v_spacing = 6;
		}
		
		font = new Font("serif", Font.PLAIN, 9);
		
		// Metrics come from the Toolkit, so labels can be measured before the component is shown.
		metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
		
		lineHeight = metrics.getHeight() + v_spacing;
		
		fontDescent = metrics.getDescent();
		
		for(int i = 0; i < dataLabels.length; i++) {
			addLabel(dataLabels[i]);
		}
	}
	
	public void addLabel(String label) {
		labels.add(label);
		widths.add(new Integer(metrics.stringWidth(label)));
		texts.add("");
		// Clearing prefDim makes the next getPreferredSize recompute the boundary and the height.
		prefDim = null;
		invalidate();
	}
	
	public void setText(int index, String text) {
		// The index must be an existing row, or ArrayList.set throws.
		texts.set(index, text);
		repaint(200);
	}
	
	public void calculateSize() {
		boundary_offset = 0;
		
		for(int i = 0; i < labels.size(); i++) {
			boundary_offset = Math.max(boundary_offset, widths.get(i));
		}
		
		boundary_offset += padding;
		
		int height = lineHeight * labels.size();
		
		// The width of Integer.MAX_VALUE asks for all horizontal room; three rows of lineHeight 17
		// give a height of 51.
		prefDim = new Dimension(Integer.MAX_VALUE, height);
	}
	
	public boolean isOpaque() {
		return true;
	}
	
	public Dimension getPreferredSize() {
		if(prefDim == null) {
			calculateSize();
		}
		
		return prefDim;
	}
	
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	Dimension m = new Dimension(100000,100000);
	public Dimension getMaximumSize() {
		return m;
	}
	
	public void paintComponent(Graphics g) {
		Dimension d = getSize();
		
		g.setColor(background);
		g.fillRect(0,0,d.width,d.height);
		
		g.setColor(foreground);
		
    	Object t;
    	
    	int max = labels.size();
    	for(int i = 0; i < max; i++) {
    		// A label's x is the boundary minus its width, which right-aligns it: a boundary of 50
    		// and a label 30 wide give x 20. y is the row's bottom minus the font descent.
    		g.drawString(labels.get(i).toString(), boundary_offset - widths.get(i), (i+1)*lineHeight-fontDescent);
    		
    		t = texts.get(i);
    		// Empty values are not drawn, leaving the row blank after its label.
    		if(t != null && ! t.equals("")) {
    			g.drawString(t.toString(), boundary_offset + h_spacing, (i+1)*lineHeight-fontDescent);
    		}
    	}
	}
}
