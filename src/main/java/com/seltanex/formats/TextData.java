/*
 * Subclasses supply only the tag byte. write puts that tag before the text. The text alone serves
 * as title, string form and hash, and it is the equality key within one class.
 */
package com.seltanex.formats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.mongodb.morphia.annotations.Embedded;

/**
 * Message data that is one text, written as its tag and the text as UTF.
 */
@Embedded
public abstract class TextData extends MessageData
{
	protected String text;

	TextData() {
	}

	TextData(String text) {
		this.text = text;
	}

	/**
	 * Reads just the text, so on a stream written by write the tag byte must already have been
	 * read.
	 */
	TextData(DataInput in) throws IOException {
		text = in.readUTF();
	}

	protected abstract int tag();

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(tag());
		out.writeUTF(text);
	}

	@Override
	public String getTitle() {return text;}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && text.equals(((TextData)o).text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}
