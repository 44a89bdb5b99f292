package com.seltanex.formats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

import org.mongodb.morphia.annotations.Embedded;

/**
 * Text laid over a rectangle of an Image (x, y 1-based). Written as u16 x, y, width, height and
 * the text as UTF.
 */
@Embedded
public class TextAreaBlock
{
	public static final TextAreaBlock[] NULL_ARRAY = {};

	public int x, y, width, height;
	public String text;

	/**
	 * Morphia constructor
	 */
	public TextAreaBlock() {
	}

	/**
	 * Reads in write order. The values are unsigned, so each is 0 to 65535.
	 */
	TextAreaBlock(DataInput in) throws IOException {
		x = in.readUnsignedShort();
		y = in.readUnsignedShort();
		width = in.readUnsignedShort();
		height = in.readUnsignedShort();
		text = in.readUTF();
	}

	void write(DataOutput out) throws IOException {
		// writeShort keeps only the low 16 bits, so a coordinate above 65535 reads back smaller.
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(width);
		out.writeShort(height);
		// writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
		out.writeUTF(text);
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof TextAreaBlock))
			return false;
		TextAreaBlock b = (TextAreaBlock)o;
		return x == b.x && y == b.y && width == b.width && height == b.height && Objects.equals(text, b.text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y, width, height, text);
	}
}
