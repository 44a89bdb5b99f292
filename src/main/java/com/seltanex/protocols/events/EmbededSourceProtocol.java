package com.seltanex.protocols.events;

import com.seltanex.protocols.secure.SecureProtocol;

import java.io.IOException;

/**
 * The source protocol as a channel of a SecureProtocol: packets are read from the session's
 * input (setInput) and written through the session, framed with the channel's identifier.
 */
public class EmbededSourceProtocol extends SourceProtocol
{
	/**
	 * The session that carries this channel. Every packet goes through its out and its sendLock.
	 */
	final SecureProtocol protocol;

	final int identifier;

	public EmbededSourceProtocol(SecureProtocol sp, int ident)
	{
		protocol = sp;
		identifier = ident;
	}

	/**
	 * Holding the session's sendLock keeps start, body and finish together, so packets of other
	 * channels cannot come between them.
	 */
	@Override
	public void send(EventsPacket p) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			// The body is written with this object's protocolVersion, between the start and finish
			// calls that carry this channel's identifier.
			p.write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	public String toString()
	{
		return "EmbededSourceProtocol";
	}
}
