package com.seltanex.gui;

import com.seltanex.info.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Screen keyboard drawn to the size it is given: keys are outlined and labelled (the character a
 * key types, or the name of the page or keyboard it shows) instead of taken from images. A .kbd file
 * is laid out like a .cki keyboard set without its graphics: u8 version 0, UTF name, u16 page count;
 * a page is a UTF id, a u8 key count and the keys' ActionMappings, whose coordinates are fractions
 * of the keyboard's width and height in 65536ths. The first page is shown first.
 */
public class DynamicScreenKeyboard extends ScreenKeyboard
{
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "DYNAMIC_KEYBOARD";

	private final int width, height;

	public DynamicScreenKeyboard(int width, int height)
	{
		this.width = width;
		this.height = height;
		Dimension d = new Dimension(width, height);
		setMinimumSize(d);
		setPreferredSize(d);
		setMaximumSize(d);
		setVisible(false);
	}

	/** A file that cannot be read is logged and left out. */
	public void readKeyboard(File file)
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			// Only version 0 is understood; any other version is logged and the file skipped.
			if (in.readUnsignedByte() != 0)
				throw new IOException("Unsupported keyboard version");
			Keyboard keyboard = new Keyboard(in.readUTF());
			for (int pages = in.readUnsignedShort(); pages > 0; pages--)
			{
				String id = in.readUTF();
				ActionMapping[] keys = new ActionMapping[in.readUnsignedByte()];
				for (int i = 0; i < keys.length; i++)
				{
					ActionMapping k = keys[i] = new ActionMapping(in);
					// A file coordinate of 32768 on an 800-pixel keyboard gives 32768 * 800 >> 16
					// = 400. The long product keeps large widths from overflowing int.
					k.x1 = (int) ((long) k.x1 * width >> 16);
					k.x2 = (int) ((long) k.x2 * width >> 16);
					k.y1 = (int) ((long) k.y1 * height >> 16);
					k.y2 = (int) ((long) k.y2 * height >> 16);
				}
				DrawnPage page = new DrawnPage(id, keys);
				keyboard.pages.put(id, page);
				// The first page in the file is shown first.
				if (keyboard.currentPage == null)
					keyboard.currentPage = page;
			}
			// The keyboard is only registered after every page has read without error, so a failed
			// read adds nothing.
			keyboards.put(keyboard.name, keyboard);
			// The first keyboard read becomes the current one.
			if (currentKeyboard == null)
				currentKeyboard = keyboard;
		}
		catch (IOException ex)
		{
			Log.warn(LOG_ID, "Unable to read keyboard " + file, ex);
		}
	}

	private class DrawnPage extends KeyboardPage
	{
		DrawnPage(String id, ActionMapping[] keys)
		{
			super(id, keys);
		}

		@Override
		public int getIconWidth()
		{
			return width;
		}

		@Override
		public int getIconHeight()
		{
			return height;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(Color.BLACK);
			g.fillRect(x, y, width, height);
			g.setColor(KEY_COLOR);
			FontMetrics fm = g.getFontMetrics();
			for (ActionMapping k : keys)
			{
				// Keys with other actions show their string argument. Code keys show their
				// character, except 8, 14 and 15, which get the labels given here.
				String label = k.action != ACTION_CODE ? k.argS : k.argC == 8 ? "Del" : k.argC == 14 ? ">" : k.argC == 15 ? "<" : String.valueOf(k.argC);
				// Inset by one pixel on each side so the outlines of adjacent keys do not overlap.
				g.drawRect(x + k.x1 + 1, y + k.y1 + 1, k.x2 - k.x1 - 2, k.y2 - k.y1 - 2);
				// Centred horizontally. The baseline sits half an ascent below the key's middle,
				// which roughly centres the glyphs vertically.
				g.drawString(label, x + (k.x1 + k.x2 - fm.stringWidth(label)) / 2, y + (k.y1 + k.y2 + fm.getAscent()) / 2);
			}
		}
	}
}
