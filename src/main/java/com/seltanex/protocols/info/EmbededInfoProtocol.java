package com.seltanex.protocols.info;

import com.seltanex.protocols.secure.SecureProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The info protocol on a channel of a SecureProtocol: the session reads its packets for it, and
 * every packet it sends is framed with the channel identifier.
 */
public class EmbededInfoProtocol extends InfoProtocol
{
	final SecureProtocol protocol;
	final int identifier;

	public EmbededInfoProtocol(SecureProtocol sp, int ident)
	{
		// No reconnector, secret or connection options are passed, because the SecureProtocol
		// session owns the connection and the streams arrive through setInput.
		super(null, null, false, false, false);
		protocol = sp;
		identifier = ident;
	}

	@Override
	public void setInput(DataInputStream in, int version)
	{
		setInput(in, protocol.out, version);
	}

	/** The session's streams and version; out is where the session builds its packets. */
	public void setInput(DataInputStream in, DataOutputStream out, int version)
	{
		this.out = out;
		super.setInput(in, version);
	}

	@Override
	public void send(InfoPacket packet) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			// Start, write and finish run under the session's send lock, so no other channel's
			// packet can begin between this packet's start and its finish.
			protocol.startPacket(identifier);
			packet.write(out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}
}
