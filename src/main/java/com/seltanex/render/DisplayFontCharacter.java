package com.seltanex.render;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.mongodb.morphia.annotations.Embedded;

/**
 * One glyph: its character, width and a bitmap of the font's height, each row (width+7)/8 bytes
 * with the leftmost pixel in the top bit.
 */
@Embedded
public class DisplayFontCharacter
{
	public int code;
	public int width;
	public byte[] bits;

	/**
	 * Morphia constructor
	 */
	public DisplayFontCharacter() {
	}

	DisplayFontCharacter(DataInput in, int height) throws IOException {
		code = in.readUnsignedShort();
		width = in.readUnsignedByte();
		// Each row is padded to whole bytes: width 10 and height 7 give 2 bytes per row, 14 in
		// all.
		bits = new byte[height * ((width + 7) >> 3)];
		in.readFully(bits);
	}

	void write(DataOutput out) throws IOException {
		out.writeShort(code);
		out.writeByte(width);
		out.write(bits);
	}

	public boolean isSet(int x, int y) {
		// Example: x = 9 reads byte 1 of the row with mask 0x80 >> 1 = 0x40.
		return (bits[y * ((width + 7) >> 3) + (x >> 3)] & (0x80 >> (x & 7))) != 0;
	}

	/**
	 * Draws the glyph cell with its top left corner at x, y. Without clip a pixel past the edge
	 * throws ArrayIndexOutOfBoundsException; with clip it is left out.
	 */
	public void draw(PictureElement[][] px, int x, int y, int height, boolean clip) {
		for(int i = 0; i < height; i++)
			for(int j = 0; j < width; j++)
				if(!clip || (y + i >= 0 && y + i < px.length && x + j >= 0 && x + j < px[y + i].length))
					px[y + i][x + j] = isSet(j, i) ? GrayscalePictureElement.WHITE : GrayscalePictureElement.BLACK;
	}
}
