/*
 * Holds five descriptive strings about a component (category, id, url, description and notes),
 * fixed once the packet is built from arguments or read from a stream. writePacket emits the type
 * byte and then the five strings in the order the stream constructor expects, so reordering either
 * side breaks decoding. runHandler routes the packet to the handler's component information
 * callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoComponentInformationPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x00;

	private final String category;
	private final String id;
	private final String url;
	private final String description;
	private final String notes;

	public InfoComponentInformationPacket(String category, String id, String url, String description, String notes)
	{
		this.category = category;
		this.id = id;
		this.url = url;
		this.description = description;
		this.notes = notes;
	}

	public InfoComponentInformationPacket(DataInput in) throws IOException
	{
		this.category = in.readUTF();
		this.id = in.readUTF();
		this.url = in.readUTF();
		this.description = in.readUTF();
		this.notes = in.readUTF();
	}

	public String getCategory()
	{
		return category;
	}

	public String getId()
	{
		return id;
	}

	public String getUrl()
	{
		return url;
	}

	public String getDescription()
	{
		return description;
	}

	public String getNotes()
	{
		return notes;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, category, id, url, description, notes);
	}

	/**
	 * Each writeUTF uses modified UTF-8 with a two-byte length prefix, so each field must be
	 * non-null and encode to at most 65535 bytes.
	 */
	public static void writePacket(DataOutput out, int version, String category, String id, String url, String description, String notes) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
		out.writeUTF(id);
		out.writeUTF(url);
		out.writeUTF(description);
		out.writeUTF(notes);
	} 

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.componentInformationPacket(this);
	}

	@Override
	public String toString() 
	{
		return "Category: " + category + "\n" + "Id: " + id + "\n" + "url: " + url + "\n" + "desc: " + description + "\n" + "notes: " + notes;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof InfoComponentInformationPacket))
			return false;
		InfoComponentInformationPacket that = (InfoComponentInformationPacket) other;
		// Every field of this packet is compared with equals, so all five must be non-null here.
		return category.equals(that.category) && id.equals(that.id) && url.equals(that.url) && description.equals(that.description) && notes.equals(that.notes);
	}
}
