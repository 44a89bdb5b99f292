/*
 * Carries message lookup fields as control packet 33 plus a Sequence sent as a separate binary
 * blob; readBinaryBlob and getBinaryBlob convert between that blob and the message field, and
 * invoke dispatches to getMessage.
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

public class MsgGetMessage extends CarrierControlPacket
{
	public static final int ID = 33;
	
	private static final String LOG_ID = "MSG_GET_MESSAGE";
	
	public String messageID;
	public String userID;
	public String unitID;
	public boolean query;
	
	public boolean unitLibrary = false;

	// binary blob
	public transient Sequence message;
	
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.getMessage(this);
	}
	
	
	@Override
	public boolean needBinaryBlob() { return true; }
	
	
	@Override
	public void readBinaryBlob(byte[] data)
	{
		// An empty blob means there is no message.
		if ( data.length == 0 )
			message = null;
		else
		{
			try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data)))
			{
				// A leading 0 byte selects Message; any other value selects NestedSequence.
				int type = in.readByte();
			
				if ( type == 0 )
					message = new Message(in);
				else
					message = new NestedSequence(in);

			} catch ( IOException e ) {
				// On a read failure the error is only logged and message keeps its earlier value.
				Log.warn(LOG_ID, e);
			}
		}
	}
	
	
	@Override
	public byte[] getBinaryBlob()
	{
		if ( message != null )
		{

			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				DataOutputStream dout = new DataOutputStream(out);
				message.write(dout, -1);
				// DataOutputStream adds no buffer of its own, so out already holds every written
				// byte.
				return out.toByteArray();
			} catch (Exception ex) {
				Log.warn(LOG_ID,ex);
				return new byte[0];
			}

		} else
		return new byte[0];
	}
}
