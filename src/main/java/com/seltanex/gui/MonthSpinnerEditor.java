/*
 * Paints a month name in place of a spinner's number field. The spinner's value is used directly
 * as an index into MONTH_NAMES, so 0 shows the first name and values must stay from 0 to 11.
 * stateChanged keeps the text in step with the spinner, and addNotify sizes the editor from font
 * metrics.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MonthSpinnerEditor extends JSpinner.DefaultEditor implements ChangeListener {
	private String text;
	
	private final String[] MONTH_NAMES = {
			TR.get("January"),
			TR.get("February"),
			TR.get("March"),
			TR.get("April"),
			TR.get("May"),
			TR.get("June"),
			TR.get("July"),
			TR.get("August"),
			TR.get("September"),
			TR.get("October"),
			TR.get("November"),
			TR.get("December")};
	
	public MonthSpinnerEditor(JSpinner spinner) {
		super(spinner);
		text = MONTH_NAMES[((Number) spinner.getValue()).intValue()];
		spinner.addChangeListener(this);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// getGraphics needs a displayable component, which is why this runs after super.addNotify.
		FontMetrics f = getGraphics().getFontMetrics();
		int width = 0;
		for(int i = 0; i < 11; i++) {
			int w = f.stringWidth(MONTH_NAMES[i]);
			if(width < w)
				width = w;
		}
		Dimension d = new Dimension(width + 4, f.getHeight() + 5);
		setMinimumSize(d);
		setPreferredSize(d);
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		text = MONTH_NAMES[((Number) ((JSpinner) e.getSource()).getValue()).intValue()];
		repaint();
	}

	private final Color shadow = new Color(224,224,224);
	@Override
	public void paint(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		int ascent = fm.getAscent();
		int w = getWidth();
		// With a height of 20 and an ascent of 12, h is 17 and the baseline is 8 + 6 = 14, then 16
		// after the 2-pixel shift.
		int h = getHeight() - 3;

		// A translated copy leaves the caller's Graphics at its own origin.
		g = g.create();
		g.translate(0, 2);
		
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, w, 1);
		g.setColor(shadow);
		g.drawRect(1, 1, w - 2, 1);
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(0, 1, 1, h);
		g.drawRect(0, h - 1, w, 1);
		
		g.setColor(Color.BLACK);
		g.drawString(text, 3, h/2 + ascent/2);
	}

}
