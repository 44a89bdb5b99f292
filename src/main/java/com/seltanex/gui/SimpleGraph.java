/*
 * Draws a compact line chart of a numeric series, one pixel column per sample, right-aligned so
 * the last sample sits on the right edge. setData stores the series, then posts a preferred-size
 * update and a repaint to the Swing event thread. paintComponent scales the stored array either to
 * its own minimum and maximum or to the fixed bounds given at construction. It may draw a
 * horizontal threshold line before the trace, and the trace colour is kept in its own field.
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
import javax.swing.SwingUtilities;

/**
 * Plots datapoints in a small graph.
 */
public class SimpleGraph extends JComponent {
	private static final long serialVersionUID = 1L;
	
	Color color = new Color(224,224,255);
	double[] data;

	/**
	 * Fixed vertical bounds; a NaN maximum, as set by the two-argument constructor, makes
	 * paintComponent scale to the data's own minimum and maximum instead.
	 */
	private final double overrideMinimumValue;

	private final double overrideMaximumValue;

	/** A quality of signal minimum threshold. NaN if not used. */
	private double qualityThreshold;
	
	public SimpleGraph(String xAxis, String yAxis) {
		this.xAxisLabel = xAxis;
		this.yAxisLabel = yAxis;
		
		overrideMaximumValue = Double.NaN;
		overrideMinimumValue = Double.NaN;
		qualityThreshold = Double.NaN;
	}
	
	public SimpleGraph(String xAxis, String yAxis, double min, double max) {
		this.xAxisLabel = xAxis;
		this.yAxisLabel = yAxis;
		
		overrideMinimumValue = min;
		overrideMaximumValue = max;
		qualityThreshold = Double.NaN;
	}
	
	public SimpleGraph(String xAxis, String yAxis, double min, double max, double threshold) {
		this.xAxisLabel = xAxis;
		this.yAxisLabel = yAxis;
		
		overrideMinimumValue = min;
		overrideMaximumValue = max;
		qualityThreshold = threshold;
	}
	
	private final String xAxisLabel;
	private final String yAxisLabel;
	public void setXValues(String[] stringTime) {
	}
	
	/**
	 * The caller's array is kept by reference, so later changes to it show on the next repaint;
	 * the preferred width becomes one pixel per sample, and that change plus the repaint are
	 * posted to the event thread.
	 */
	public void setData(double[] values) {
		data = values;
		SwingUtilities.invokeLater(()->{
			setPreferredSize(new Dimension(values.length, 24));
			repaint();
		});
	}

	/**
	 * Converts into a fresh double array, so later changes to the int array are not seen.
	 */
	public void setData(int[] values) {
		data = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = values[i];
		}
		SwingUtilities.invokeLater(()->{
			setPreferredSize(new Dimension(values.length, 24));
			repaint();
		});
	}
	
	@Override
	public void setForeground(Color c) {
		// Stores the trace colour only; the inherited foreground property is left as it was.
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

			// Auto-scale: for data 10, 12, 11 the range is 2. A single sample uses range 1, and
			// flat data is floored at 0.01, so this branch never yields a zero range.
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

			// Maps the range onto height minus 2 pixels: with height 24 and range 2 the factor is
			// 11, so 12 lands at y 1 and 10 at y 23.
			double scale_factor =  (height - 2) / range;


			if(!Double.isNaN(qualityThreshold)) {
				g.setColor(new Color(0, 255, 0, 96));
				g.drawLine(0, height - (int) ((qualityThreshold - minimum) * scale_factor) - 1, width, height - (int) ((qualityThreshold - minimum) * scale_factor) - 1);
				g.setColor(color);
			}

			// Starts so the last sample falls on the last column; with more samples than pixels, x
			// begins negative and the oldest points fall outside the left edge.
			int x = width - data.length;
			int lastX = x;
			// initialize the Y based on the first data value.
			int lastY = (int) (height-((data[0] - minimum) * scale_factor)) - 1;
			// The first segment starts at the first sample's own position, so no line is drawn in
			// from outside the series.
			for(int i=0; i<data.length; i++) {
				double value = data[i];
				// Clamped to 0..height so values outside fixed bounds still draw inside the
				// component.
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
		SimpleGraph s = new SimpleGraph("x-axis", "y-axis");
		// Demo: a random walk from 12.2 in steps under 0.1, with a threshold just below it; main
		// can set the private field because it is in the same class.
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
		
		s.setPreferredSize(new Dimension(600, 30));
		
		f.setContentPane(p);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}
}
