/*
 * Sends and receives SolarNet control messages on one channel of a SecureProtocol session. When
 * the class loads, each listed message class is mapped to and from the wire ID read from its
 * static ID field. sendMessage turns a message into one packet using Gson. The session calls
 * readPacket after setInput has given it the input stream; readPacket rebuilds the message and
 * invokes every listener with it.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.FileUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SolarNet control messages on one channel of a SecureProtocol session. A packet is the
 * message's ID byte, its fields as JSON (FileUtils long UTF) and its blob: a 32-bit length (-1
 * for none) and the bytes.
 */
public class SolarNetControlProtocol implements SecureProtocol.Channel
{
	private static final String LOG_ID = "SN_CONTROL";

	/**
	 * A message class must be listed here to be sent or received; if two classes share an ID,
	 * TYPES keeps only the later one.
	 */
	private static final Class<?>[] MESSAGES = {
		MsgResponse.class, MsgCreateOrganization.class, MsgCreateAccount.class, MsgCreateUnit.class,
		MsgGetUnitList.class, MsgUnitList.class, MsgGetUserList.class, MsgUserList.class,
		MsgDeleteUserAccount.class, MsgDeleteUnit.class, MsgSetCurrentOrganization.class,
		MsgSetCurrentUnit.class, MsgGetOrganizationList.class, MsgOrganizationList.class,
		MsgSetNotifications.class, MsgGetNotifications.class, MsgGetLogs.class, MsgLogs.class,
		MsgScenarioList.class, MsgAuthenticate.class, MsgRequestReconnect.class, MsgLibraryDescription.class,
		MsgFont.class, MsgGetUnassignedUnits.class, MsgOrganizationSettings.class, MsgDebugUnit.class,
		MsgPositionHistory.class, MsgFindUnit.class, MsgAntennaHistory.class, MsgSensorHistory.class,
		MsgBatteryInfo.class, MsgUnitStatus.class, MsgConnectionlessProtocol.class, MsgUnitConnected.class,
		MsgItsDataSources.class, MsgJobsiteList.class,
	};
	private static final HashMap<Integer, Class<?>> TYPES = new HashMap<Integer, Class<?>>();
	private static final HashMap<Class<?>, Integer> IDS = new HashMap<Class<?>, Integer>();

	static {
		for (Class<?> c : MESSAGES) {
			try {
				// getInt(null) reads the static field. A class without a public ID field makes
				// class loading fail with ExceptionInInitializerError.
				int id = c.getField("ID").getInt(null);
				TYPES.put(id, c);
				IDS.put(c, id);
			} catch (ReflectiveOperationException ex) {
				throw new ExceptionInInitializerError(ex);
			}
		}
	}

	private final SecureProtocol protocol;
	private final int identifier;
	private final List<SolarNetControlPacketHandler> listeners = new CopyOnWriteArrayList<SolarNetControlPacketHandler>();
	private final Gson gson = new Gson();
	private DataInputStream in;

	public SolarNetControlProtocol(SecureProtocol protocol, int identifier)
	{
		this.protocol = protocol;
		this.identifier = identifier;
	}

	public void addListener(SolarNetControlPacketHandler handler)
	{
		listeners.add(handler);
	}

	@Override
	public void setInput(DataInputStream in, int version)
	{
		this.in = in;
	}

	public void sendMessage(SolarNetControlMessage msg) throws IOException
	{
		Integer id = IDS.get(msg.getClass());
		if (id == null)
			throw new IOException("Not a SolarNet control message: " + msg.getClass().getName());
		byte[] blob = msg.getBinaryBlob();
		// The packet is built in the session's shared out buffer between startPacket and
		// finishPacket, so holding sendLock keeps other senders from writing into it at the same
		// time.
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			protocol.out.writeByte(id);
			FileUtils.writeLongUTF(protocol.out, gson.toJson(msg));
			// -1 marks a missing blob, so an empty blob is sent as length 0 and arrives as an
			// empty array, not as null.
			protocol.out.writeInt(blob == null ? -1 : blob.length);
			if (blob != null)
				protocol.out.write(blob);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void readPacket() throws IOException
	{
		int id = in.readUnsignedByte();
		String json = FileUtils.readLongUTF(in);
		int length = in.readInt();
		byte[] blob = length < 0 ? null : new byte[length];
		if (blob != null)
			in.readFully(blob);
		// Every field is read before the ID is checked, so a packet with an unknown ID is logged
		// and skipped with no bytes left unread.
		Class<?> type = TYPES.get(id);
		if (type == null) {
			Log.error(LOG_ID, "Received an unknown message type %d", id);
			return;
		}
		SolarNetControlMessage msg = (SolarNetControlMessage) gson.fromJson(json, type);
		if (blob != null)
			msg.binaryBlob(blob);
		// All listeners receive the same message object. A RuntimeException from one listener is
		// logged, and the listeners after it still receive the message.
		for (SolarNetControlPacketHandler l : listeners) {
			try {
				msg.invoke(l);
			} catch (RuntimeException ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}
}
