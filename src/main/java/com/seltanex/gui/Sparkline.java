/*
 * Draws a compact line chart of a numeric series, one pixel column per sample, right-aligned
 * against the component's right edge. setData stores the series, sets the preferred width to the
 * sample count and revalidates on the calling thread, so Swing rules require that thread to be the
 * event thread. paintComponent scales to the data's own minimum and maximum or to fixed bounds
 * from the constructor. It may draw a threshold line under the trace.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Plots datapoints in a small graph.
 */
public final class Sparkline extends JComponent {
	private static final long serialVersionUID = 1L;
	
	Color color = new Color(224,224,255);
	double[] data;

	/**
	 * Fixed vertical bounds; a NaN maximum, as set by the no-argument constructor, selects
	 * auto-scaling.
	 */
	private final double overrideMinimumValue;

	private final double overrideMaximumValue;

	/** A quality of signal minimum threshold. NaN if not used. */
	private double qualityThreshold;
	
	public Sparkline() {
		overrideMaximumValue = Double.NaN;
		overrideMinimumValue = Double.NaN;
		qualityThreshold = Double.NaN;
	}
	
	public Sparkline(double min, double max) {
		overrideMinimumValue = min;
		overrideMaximumValue = max;
		qualityThreshold = Double.NaN;
	}
	
	public Sparkline(double min, double max, double threshold) {
		overrideMinimumValue = min;
		overrideMaximumValue = max;
		qualityThreshold = threshold;
	}
	
	/**
	 * Keeps the caller's array by reference; revalidate lets the parent layout pick up the new
	 * one-pixel-per-sample preferred width.
	 */
	public void setData(double[] values) {
		data = values;
		setPreferredSize(new Dimension(values.length, 24));
		revalidate();
	}

	/**
	 * Copies into a fresh double array, so the int array can be reused by the caller.
	 */
	public void setData(int[] values) {
		data = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = values[i];
		}
		setPreferredSize(new Dimension(values.length, 24));
		revalidate();
	}
	
	@Override
	public void setForeground(Color c) {
		color = c;
	}
	
	public void paintComponent(Graphics gr) {
		
		Graphics2D g = (Graphics2D) gr;

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		int width = getWidth();
		int height = getHeight();

		if(data != null && data.length > 0) {
			g.setColor(color);

			double range, minimum;

			// Auto-scale: samples 3 and 7 give range 4; a single sample uses range 1 and flat data
			// a 0.01 floor, so this branch never yields a zero range.
			if(Double.isNaN(overrideMaximumValue)) {
				double highest = -Double.MAX_VALUE;
				double lowest = Double.MAX_VALUE;

				for(double value: data) {
					if(highest < value) {
						highest = value;
					}
					if(lowest > value) {
						lowest = value;
					}
				}

				range = data.length > 1 ? Math.max(highest - lowest, 0.01) : 1d; // when there's only one item, the range would be 0
				minimum = lowest;
			}
			else {
				range = overrideMaximumValue - overrideMinimumValue;
				minimum = overrideMinimumValue;
			}

			// For height 24 and range 4 the factor is 5.5, putting 7 at y 1 and 3 at y 23.
			double scale_factor =  (height - 2) / range;


			if(!Double.isNaN(qualityThreshold)) {
				// The threshold is drawn first in translucent green so the trace paints over it,
				// and the trace colour is restored afterwards.
				g.setColor(new Color(0, 255, 0, 96));
				g.drawLine(0, height - (int) ((qualityThreshold - minimum) * scale_factor) - 1, width, height - (int) ((qualityThreshold - minimum) * scale_factor) - 1);
				g.setColor(color);
			}

			// With 90 samples in a 600-pixel component x starts at 510, so the series fills the
			// rightmost 90 columns.
			int x = width - data.length;
			int lastX = x;
			// initialize the Y based on the first data value.
			int lastY = (int) (height-((data[0] - minimum) * scale_factor)) - 1;
			for(int i=0; i<data.length; i++) {
				double value = data[i];
				int y = Math.min(height, Math.max(0, (int) (height-((value - minimum) * scale_factor)) - 1));
				g.drawLine(lastX, lastY, x, y);

				lastX = x;
				lastY = y;
				x++;
			}
		}
	}

	public static void main(String[] args) {
		JFrame f = new JFrame();
		Sparkline s = new Sparkline();
		s.qualityThreshold = 12.1;
		double data[] = new double[90];
		
		double val = 12.2;
		for(int i=0; i<data.length; i++) {
			if(Math.random() > .5) {
				data[i] = val += Math.random() * .1;
			} else {
				data[i] = val -= Math.random() * .1;
			}
		}
		System.out.println(Arrays.toString(data));
		s.setData(data);
		JPanel p = new JPanel();
		p.add(s);
		p.setBackground(Color.DARK_GRAY);
		
		// Set after setData, so this 600 by 30 size replaces the 90-pixel width that setData
		// chose.
		s.setPreferredSize(new Dimension(600, 30));
		
		f.setContentPane(p);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}
}
