package com.seltanex.render;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

/**
 * A bitmap font for LED boards. Its file form (.cfi), big-endian:
 * <pre>
 * u8  format version (1)
 * UTF font name
 * u8  height in pixels
 * u8  character spacing (pixels between characters)
 * u8  line spacing above, u8 line spacing below
 * u8  NTCIP font number (0 = none)
 * u16 glyph count, then per glyph: u16 character, u8 width, height rows of (width+7)/8 bytes,
 *     leftmost pixel in the top bit
 * </pre>
 * md5 is the MD5 of exactly these bytes.
 */
@Embedded
public class DisplayFont
{
	public static final int FORMAT_VERSION = 1;

	public String name;
	public int height;
	public int characterSpacing;
	public int spacing_top, spacing_bottom;
	public int ntcipNumericID;
	public byte[] md5;
	/** Set by the font manager: listed in dynamic_layout_fonts.txt, and in the set loaded. */
	public boolean useForDynamicLayout, inCurrentFontSet;
	public DisplayFontCharacter[] characters;

	@Transient
	private HashMap<Integer, DisplayFontCharacter> glyphs;

	/**
	 * Morphia constructor
	 */
	public DisplayFont() {
	}

	/**
	 * Reads a font; a non-empty name replaces the one stored in it.
	 */
	public DisplayFont(DataInput in, String name) throws IOException {
		int version = in.readUnsignedByte();
		if(version != FORMAT_VERSION)
			throw new IOException("Unknown font format version " + version);
		String stored = in.readUTF();
		// name must not be null; an empty one keeps the name stored in the file.
		this.name = name.length() > 0 ? name : stored;
		// Single unsigned bytes, so height and spacings range from 0 to 255.
		height = in.readUnsignedByte();
		characterSpacing = in.readUnsignedByte();
		spacing_top = in.readUnsignedByte();
		spacing_bottom = in.readUnsignedByte();
		ntcipNumericID = in.readUnsignedByte();
		// The glyph count is an unsigned short, so a font holds at most 65535 glyphs.
		characters = new DisplayFontCharacter[in.readUnsignedShort()];
		for(int i = 0; i < characters.length; i++)
			characters[i] = new DisplayFontCharacter(in, height);
		// The layout has one form only, so writing the font back gives the bytes just read.
		md5 = digest(stored);
	}

	public void write(OutputStream out) throws IOException {
		// Writes the current name, which may differ from the stored one, so these bytes need not
		// match md5.
		write(out, name);
	}

	private void write(OutputStream stream, String storedName) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeByte(FORMAT_VERSION);
		out.writeUTF(storedName);
		// writeByte keeps the low 8 bits; values above 255 would not read back the same.
		out.writeByte(height);
		out.writeByte(characterSpacing);
		out.writeByte(spacing_top);
		out.writeByte(spacing_bottom);
		out.writeByte(ntcipNumericID);
		out.writeShort(characters.length);
		for(DisplayFontCharacter c : characters)
			c.write(out);
		out.flush();
	}

	private byte[] digest(String storedName) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			write(bytes, storedName);
			return MessageDigest.getInstance("MD5").digest(bytes.toByteArray());
		} catch(IOException | NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The glyph of a character, or null when the font has none.
	 */
	public DisplayFontCharacter getCharacter(int c) {
		// glyphs is @Transient, so it is rebuilt from characters on first use after loading; later
		// changes to characters are not seen.
		if(glyphs == null) {
			HashMap<Integer, DisplayFontCharacter> map = new HashMap<Integer, DisplayFontCharacter>();
			for(DisplayFontCharacter g : characters)
				map.put(g.code, g);
			glyphs = map;
		}
		return glyphs.get(c);
	}

	public boolean canDisplay(String text) {
		// charAt yields a UTF-16 unit, so characters outside the BMP are checked half by half.
		for(int i = 0; i < text.length(); i++)
			if(getCharacter(text.charAt(i)) == null)
				return false;
		return true;
	}

	public int calculateAverageSpacing() {
		return characterSpacing;
	}

	/**
	 * Width of the text in pixels; a characterSpacing of -1 means the font's own.
	 */
	public int stringWidth(String text, int characterSpacing) {
		// Only -1 means the font's own spacing; other negatives narrow it. Example: widths 3 and 4
		// with spacing 1 give 3+1+4 = 8.
		int cs = characterSpacing == -1 ? this.characterSpacing : characterSpacing;
		int w = 0;
		for(int i = 0; i < text.length(); i++)
			w += getCharacter(text.charAt(i)).width + (i > 0 ? cs : 0);
		return w;
	}

	/**
	 * Draws the text with its top left corner at x, y. Throws ArrayIndexOutOfBoundsException when
	 * a glyph would pass the edge and NullPointerException for a character the font lacks.
	 */
	public void draw(String text, int characterSpacing, PictureElement[][] px, int x, int y) {
		int cs = characterSpacing == -1 ? this.characterSpacing : characterSpacing;
		for(int i = 0; i < text.length(); i++) {
			DisplayFontCharacter g = getCharacter(text.charAt(i));
			g.draw(px, x, y, height, false);
			x += g.width + cs;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
