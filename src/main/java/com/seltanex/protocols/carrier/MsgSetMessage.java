/*
 * Carries a set-message request whose sign sequence travels as a separate binary blob. invoke
 * hands the packet to the handler's setMessage. getBinaryBlob serializes message, and
 * readBinaryBlob rebuilds it on receipt. An empty blob stands for no message in both directions.
 */
package com.seltanex.protocols.carrier;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MsgSetMessage extends CarrierControlPacket
{
	public static final int ID = 0x22;
	public int getID() { return ID; }
	
	private static final String LOG_ID = "MSG_SET_MESSAGE";
	
	public String unitID;
	public String userID;
	public boolean query;
	public boolean override;
	public boolean insertIntoUserLibrary = false;
	
	/**
	 * Transient keeps the sequence out of default Java serialization, so it is carried through the
	 * blob methods instead.
	 */
	public transient Sequence message;
	
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.setMessage(this);
	}

	@Override
	public boolean needBinaryBlob()
	{
		return true;
	}
	
	@Override
	public void readBinaryBlob(byte[] bytes)
	{	
		// An empty blob clears message. getBinaryBlob produces one for a null message or a failed
		// write.
		if(bytes.length == 0)
		{
			message = null;
			return;
		}
		
		try(DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes)))
		{
			int type = in.readByte();
			// The leading byte selects the decoder: 0 builds a Message, and any other value builds
			// a NestedSequence.
			if(type == 0)
			{
				message = new Message(in);
			}
			else
			{
				message = new NestedSequence(in);
			}
		}
		catch(IOException ex)
		{
			// On a read failure the error is logged and message keeps its previous value.
			Log.warn(LOG_ID, ex);
		}
	}

	@Override
	public byte[] getBinaryBlob()
	{
		if(message != null)
		{
			try(ByteArrayOutputStream out = new ByteArrayOutputStream())
			{
				DataOutputStream dout = new DataOutputStream(out);
				message.write(dout, -1);
				return out.toByteArray();
			}
			catch(Exception ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
		return new byte[0];
	}

	public String toString()
	{
		return "{"+unitID+", "+userID+", "+query+", "+override+", "+insertIntoUserLibrary+": "+message+"}";
	}
}
