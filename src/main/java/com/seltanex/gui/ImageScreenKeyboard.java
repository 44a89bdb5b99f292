/*
 * An on-screen keyboard whose layouts are read from ".cki" files in a fixed directory.
 * loadKeyboards reads each file in case-insensitive name order: a version byte, a name, then a
 * KeyboardSet. A set holds pages, and each page holds one KeyboardGraphic with an icon, a
 * brightness range, an action colour and its action mappings. Each set is stored under its name in
 * the inherited keyboards collection, and the first set becomes current if none is. The
 * component's size is then fixed to the current page's icon size. Load failures are logged rather
 * than thrown, and reinitialize reruns the load on the shared screenKeyboard when it is of this
 * class.
 */
package com.seltanex.gui;

import com.seltanex.info.Log;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.ImageIcon;

public final class ImageScreenKeyboard extends ScreenKeyboard {
	private static final long serialVersionUID = 1L;

	/**
	 * Sets in sorted file order, so index 0 is the default keyboard.
	 */
	KeyboardSet keyboardSets[];

	KeyboardSet chooserKeyboardSet = null;
	
	/** The directory where the keyboard definitions are to be found. */
	private static final String keyboardDirName = "/usr/share/keyboards/";

	/** The directory where the keyboard definitions are to be found. */
	private static final File keyboardDir = new File(keyboardDirName);

	private static final String LOG_ID = "IMAGE_KEYBOARD";

	public ImageScreenKeyboard() {
		// Starts hidden.
		setVisible(false);
		loadKeyboards();
	}

	private void loadKeyboards() {
		try {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".cki");
				}
			};

			// When the directory is missing, list returns null, and the resulting exception is
			// caught and logged below.
			String[] files = keyboardDir.list(filter);
			Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
			int count = files.length;
			keyboardSets = new KeyboardSet[count];

			for (int i = 0; i < count; i++) {
				// The stream is closed after each file, even if the read fails.
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(keyboardDirName + files[i])))) {
					int version = in.readUnsignedByte();
					String name = in.readUTF();

					KeyboardSet set = new KeyboardSet(name, in, version);

					keyboardSets[i] = set;
					keyboards.put(name, set);
				}

				Log.info("KEYBOARD", "Read keyboardSet " + keyboardSets[i].name);
			}

			if (count > 0) {
				// On a reload, a keyboard that is already selected stays selected.
				if (currentKeyboard == null) {
					currentKeyboard = keyboardSets[0];
				}
				// Min, preferred and max are all set to the icon size, so the keyboard never
				// resizes in a layout.
				Dimension d = new Dimension(currentKeyboard.currentPage.getIconWidth(), currentKeyboard.currentPage.getIconHeight());
				setMinimumSize(d);
				setPreferredSize(d);
				setMaximumSize(d);
			} else {
				Log.error(LOG_ID, "No keyboards were defined!!!!!!!!!");
			}
		} catch (Exception | Error e) {
			Log.warn(LOG_ID, e);
		}
	}

	public static void reinitialize() {
		if (screenKeyboard instanceof ImageScreenKeyboard) {
			((ImageScreenKeyboard) screenKeyboard).loadKeyboards();
		}
	}

	class KeyboardSet extends ScreenKeyboard.Keyboard {

		public KeyboardSet(String name, ImageKeyboardPage keyboards[]) {
			super(name);

			for (ImageKeyboardPage page : keyboards) {
				pages.put(page.id, page);
			}

			// The first page becomes current, so an empty array throws here.
			currentPage = keyboards[0];
		}
		
		public KeyboardSet(String name, DataInput in, int version) throws IOException {
			super(name);
			
			// Version 0 is an unsigned-short page count followed by the pages; the first page read
			// becomes current.
			if(version == 0) {
				final int count = in.readUnsignedShort();
				
				for(int i = 0; i < count; i++) {
					ImageKeyboardPage p = ImageKeyboardPage.readPage(in);
				
					pages.put(p.id, p);
					
					if(currentPage == null) {
						currentPage = p;
					}
				}
			} else {
				throw new IOException(TR.get("Unsupported keyboardSet version!"));
			}
		}
	}

	static class ImageKeyboardPage extends ScreenKeyboard.KeyboardPage {

		KeyboardGraphic currentGraphic;
		Dimension size;

		public ImageKeyboardPage(String id, KeyboardGraphic graphic) throws IOException {
			super(id, graphic.mappings);
			currentGraphic = graphic;
			// The size is taken once, from the icon as it is at construction.
			size = new Dimension(currentGraphic.icon.getIconWidth(), currentGraphic.icon.getIconHeight());
		}

		private static ImageKeyboardPage readPage(DataInput in) throws IOException {
			String id = in.readUTF();
			int count = in.readUnsignedByte();

			KeyboardGraphic graphic;
			
			// A count other than 1 is logged, and exactly one graphic is read either way.
			if(count != 1) {
				Log.error(LOG_ID,"Image Keyboard with more than one graphic per page!");
				count = 1;
			}
		
			graphic = new KeyboardGraphic(in);
			
			return new ImageKeyboardPage(id, graphic);
		}

		/** A KeyboardGraphic describes the image to be drawn on a KeyboardPage. */

		static class KeyboardGraphic {
			public KeyboardGraphic(Image image, ImageIcon icon, int brightnessMax, int brightnessMin, Color actionColor, ActionMapping mappings[]) {
				this.image = image;
				this.icon = icon;
				this.brightnessMax = brightnessMax;
				this.brightnessMin = brightnessMin;
				this.actionColor = actionColor;
				this.mappings = mappings;
			}

			/**
			 * The record is an icon name, then brightnessMin and brightnessMax as unsigned shorts
			 * in that order, RGB as three unsigned bytes, a mapping count byte, then the mappings.
			 */
			public KeyboardGraphic(DataInput in) throws IOException {
				icon = EasyIcon.getIcon  (in.readUTF());
				image = icon.getImage();
				brightnessMin  =   in.readUnsignedShort();
				brightnessMax  =   in.readUnsignedShort();
				actionColor    =   new Color(in.readUnsignedByte(),
						in.readUnsignedByte(),
						in.readUnsignedByte());
				int count      =   in.readUnsignedByte();
				mappings = new ActionMapping[count];

				for(int i = 0; i < count; i++) {
					mappings[i] = new ActionMapping(in);
				}
			}

			public final void scaleTo(Dimension d) {
				int originalHeight = icon.getIconHeight();
				int originalWidth = icon.getIconWidth();
				int width = d.width;
				int height = d.height;

				// The scale factors are whole numbers. A 300-pixel icon scaled to 1000 gets factor
				// 3, giving 900 pixels. A target smaller than the original keeps factor 1.
				int xscale = Math.max(1, width / originalWidth);
				int yscale = Math.max(1, height / originalHeight);

				icon = new ImageIcon(image.getScaledInstance(xscale * originalWidth, yscale * originalHeight, Image.SCALE_FAST));

				// The action areas are multiplied by the same factors, so they stay aligned with
				// the scaled image.
				for (ActionMapping mapping : mappings) {
					mapping.x1 *= xscale;
					mapping.x2 *= xscale;
					mapping.y1 *= yscale;
					mapping.y2 *= yscale;
				}
			}

			Image      image;
			ImageIcon  icon;
			int        brightnessMax;
			int        brightnessMin;
			Color      actionColor;

			ActionMapping  mappings[];
		}

		@Override
		public int getIconHeight() {
			// Reports the current graphic's icon, so this reflects scaleTo, unlike the size field.
			return currentGraphic.icon.getIconHeight();
		}

		@Override
		public int getIconWidth() {
			return currentGraphic.icon.getIconWidth();
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			currentGraphic.icon.paintIcon(c, g, x, y);
		}
	}
}
