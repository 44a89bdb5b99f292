/*
 * Opens a window with a grid of cells, one per pixel, drawn yellow when the pixel's intensity is
 * above 127 and dark gray otherwise. A mouse adapter picks the ink on press from the pixel pressed
 * and writes that same ink to every cell dragged over, so one stroke only lights or only darkens.
 * Clear blanks the grid. Cancel hands null to the requester, and OK hands it a new Image of the
 * grid; both dispose the window first. Both public constructors pass only the requester, size and
 * image on to the private one.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Image;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Draws a picture pixel by pixel: pressing a pixel lights it, or darkens it when it is lit, and
 * dragging does the same to the pixels passed over. OK hands the picture to the requester,
 * placed at the board's top left corner.
 */
public class ImageEditingFrame
{
	private final JFrame frame = new JFrame(TR.get("Picture"));
	private final ImageRequester requester;
	private final PictureElement[][] pixels;
	private final int cell;

	/**
	 * A blank picture of the given size.
	 */
	public ImageEditingFrame(MediaFetcher mediaFetcher, ImageRequester requester, boolean newImage, int operation, DisplayFontManager fontManager, int width, int height, boolean editTextAreas)
	{
		this(requester, width, height, null);
	}

	public ImageEditingFrame(MediaFetcher mediaFetcher, ImageRequester requester, int operation, DisplayFontManager fontManager, Image image)
	{
		this(requester, image.width, image.height, image);
	}

	private ImageEditingFrame(ImageRequester requester, int width, int height, Image image)
	{
		this.requester = requester;
		// Rows come first, so a pixel is pixels[y][x].
		pixels = new PictureElement[height][width];
		PictureElement.clear(pixels, width, height);
		if(image != null)
			image.draw(pixels, 0, 0);
		// Cell size in screen pixels is 800 divided by the larger side, kept within 3 to 16; e.g.
		// a 96x32 picture gives 800/96 = 8.
		cell = Math.max(3, Math.min(16, 800 / Math.max(1, Math.max(width, height))));
		JComponent canvas = new JComponent()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g)
			{
				for(int y = 0; y < pixels.length; y++)
					for(int x = 0; x < pixels[y].length; x++)
					{
						g.setColor(pixels[y][x].getIntensity() > 127 ? Color.YELLOW : Color.DARK_GRAY);
						// Drawing each cell one pixel short leaves a one-pixel gap that acts as
						// the grid line.
						g.fillRect(x * cell, y * cell, cell - 1, cell - 1);
					}
			}
		};
		canvas.setPreferredSize(new Dimension(width * cell, pixels.length * cell));
		MouseAdapter paint = new MouseAdapter()
		{
			private PictureElement ink;

			@Override
			public void mousePressed(MouseEvent ev)
			{
				PictureElement p = at(ev);
				// A press outside the grid picks the lighting ink. The press is then handled as a
				// drag so the pressed pixel is painted too.
				ink = p != null && p.getIntensity() > 127 ? GrayscalePictureElement.BLACK : GrayscalePictureElement.WHITE;
				mouseDragged(ev);
			}

			@Override
			public void mouseDragged(MouseEvent ev)
			{
				if(at(ev) != null)
				{
					// The same division as in at maps the mouse position to the cell, and at has
					// already checked that it lies inside the grid.
					pixels[ev.getY() / cell][ev.getX() / cell] = ink;
					canvas.repaint();
				}
			}
		};
		canvas.addMouseListener(paint);
		canvas.addMouseMotionListener(paint);
		JPanel buttons = new JPanel();
		JButton clear = new JButton(TR.get("Clear")), cancel = new JButton(TR.get("Cancel")), ok = new JButton(TR.get("OK"));
		clear.addActionListener(ev -> {
			// Clears using the grid's own height, pixels.length, with the width the frame was made
			// with.
			PictureElement.clear(pixels, width, pixels.length);
			canvas.repaint();
		});
		cancel.addActionListener(ev -> finish(null));
		ok.addActionListener(ev -> finish(new Image(pixels, 1, 1, TextAreaBlock.NULL_ARRAY)));
		buttons.add(clear);
		buttons.add(cancel);
		buttons.add(ok);
		frame.getContentPane().add(canvas, BorderLayout.CENTER);
		frame.getContentPane().add(buttons, BorderLayout.SOUTH);
		frame.pack();
		frame.setLocationRelativeTo(ControlCenter.frame);
		frame.setVisible(true);
	}

	private PictureElement at(MouseEvent ev)
	{
		// Negative coordinates must be rejected before the division is trusted, since integer
		// division rounds e.g. -5/8 toward zero to 0 and would otherwise hit row or column 0.
		int x = ev.getX() / cell, y = ev.getY() / cell;
		return ev.getX() >= 0 && ev.getY() >= 0 && y < pixels.length && x < pixels[y].length ? pixels[y][x] : null;
	}

	private void finish(Image image)
	{
		frame.dispose();
		requester.handleImage(image);
	}
}
