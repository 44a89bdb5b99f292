package com.seltanex.protocols.unitmultiplexer;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.protocols.secure.SecureProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries the sessions of many units over one link, with no login or state per unit: each frame
 * is a unit's SolarNet ID (UTF), a 32-bit length and one packet of that unit's session. The
 * other end routes the frames by the ID, and run() hands the frames that come back to the units.
 */
public class StatelessUnitMultiplexerProtocol extends Thread
{
	private static final String LOG_ID = "UnitMultiplexer";

	private final Map<String, StatelessUnitMultiplexedSecureProtocol> units = new ConcurrentHashMap<String, StatelessUnitMultiplexedSecureProtocol>();
	private final DataInputStream in;
	private final DataOutputStream out;
	private final int version;

	/** The version is the one every unit session on the link speaks. */
	public StatelessUnitMultiplexerProtocol(Connection link, int version)
	{
		super(LOG_ID);
		in = new DataInputStream(new BufferedInputStream(link.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(link.getOutputStream()));
		this.version = version;
	}

	public void registerUnit(StatelessUnitMultiplexedSecureProtocol protocol)
	{
		units.put(protocol.solarnetID, protocol);
		protocol.attach(this, version);
	}

	/**
	 * Synchronized so that frames from different unit sessions never interleave on the shared
	 * link.
	 */
	synchronized void send(String unitID, byte[] packet) throws IOException
	{
		// writeUTF limits the ID to 65535 encoded bytes.
		out.writeUTF(unitID);
		out.writeInt(packet.length);
		out.write(packet);
		out.flush();
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				String unitID = in.readUTF();
				// The body is read before the unit lookup, so a dropped packet leaves none of its
				// bytes in the stream.
				byte[] packet = SecureProtocol.readFrame(in, in.readInt());
				StatelessUnitMultiplexedSecureProtocol unit = units.get(unitID);
				try
				{
					if (unit == null)
						throw new IOException("no unit " + unitID + " is registered");
					unit.receive(packet);
				}
				catch (IOException | RuntimeException ex)
				{
					// Errors in one unit's packet are logged and skipped; only an IOException from
					// the link itself ends the loop.
					Log.warn(LOG_ID, "A packet for " + unitID + " was dropped", ex);
				}
			}
		}
		catch (IOException ex)
		{
			Log.info(LOG_ID, "The link ended: %s", ex);
		}
		// Reached once the link fails with an IOException, so every registered session is disposed
		// when the link is gone.
		for (StatelessUnitMultiplexedSecureProtocol unit : units.values())
			unit.dispose();
	}
}
