package com.seltanex.protocols.unitmultiplexer;

import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.ProxyInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The session of one unit inside a StatelessUnitMultiplexerProtocol: its packets travel in the
 * multiplexer's frames under the unit's SolarNet ID, and it has no link of its own.
 */
public class StatelessUnitMultiplexedSecureProtocol extends SecureProtocol
{
	public final String solarnetID;
	private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
	private final ProxyInputStream received = new ProxyInputStream();
	private volatile StatelessUnitMultiplexerProtocol multiplexer;

	public StatelessUnitMultiplexedSecureProtocol(String solarnetID)
	{
		this.solarnetID = solarnetID;
	}

	/** The session starts at the multiplexer's version; the shared link is not the session's to close. */
	void attach(StatelessUnitMultiplexerProtocol multiplexer, int version)
	{
		this.multiplexer = multiplexer;
		connect(null, new DataInputStream(received), new DataOutputStream(packet), version, false);
	}

	@Override
	public void startPacket(int identifier) throws IOException
	{
		// Each packet is built from scratch in the buffer: the identifier byte first, then
		// whatever the channel writes through out.
		packet.reset();
		out.writeByte(identifier);
	}

	@Override
	public void finishPacket(int identifier) throws IOException
	{
		out.flush();
		try
		{
			if (multiplexer == null || !connected())
				throw new IOException(solarnetID + " is not connected");
			multiplexer.send(solarnetID, packet.toByteArray());
		}
		finally
		{
			// Reset even when sending fails, so no bytes of a failed packet leak into the next
			// one.
			packet.reset();
		}
	}

	/** Reads one packet of this unit's session from the multiplexer's frame. */
	void receive(byte[] data) throws IOException
	{
		// Any bytes readPacket leaves unread are dropped when the next frame replaces the buffer.
		received.setBuffer(new ByteArrayInputStream(data));
		readPacket();
	}
}
