/*
 * Reads information-protocol packets from the connection, builds the matching InfoPacket for each
 * type byte and hands it to every registered InfoPacketHandler; connection open and close events
 * go to the same handlers. Outgoing traffic goes through send, which waits for version negotiation
 * and then writes one packet at a time under a lock. Each request method wraps a single packet
 * around send, and file uploads become one PUT chunk followed by APPEND chunks.
 */
package com.seltanex.protocols.info;

import com.seltanex.info.Log;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.util.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The information daemon's protocol: configuration variables, clock, photocell limits, fonts,
 * files, commands and energy data. Packets are one type byte and their body; the types follow the
 * order of InfoPacketHandler's callbacks.
 */
public class InfoProtocol extends SolartechProtocol
{
	private static final String LOG_ID = "InfoProtocol";

	/**
	 * Copy-on-write, so a listener can be added while another thread is dispatching; each loop
	 * iterates over a snapshot of the list.
	 */
	protected final List<InfoPacketHandler> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Guards out, so packets sent from several threads do not interleave on the stream.
	 */
	private final Object sendLock = new Object();

	public InfoProtocol(Reconnector reconnector, byte[] secret, boolean isServer, boolean canRestart, boolean waitForConnect)
	{
		super(secret, reconnector, canRestart, waitForConnect);
		this.isServer = isServer;
		// Assigned after super returns, so the superclass constructor runs before this value is
		// set.
		MAXIMUM_PROTOCOL_VERSION = 17;
	}

	public void addListener(InfoPacketHandler handler)
	{
		listeners.add(handler);
		// Gives the handler a reference back to this protocol, so it can reach it later.
		handler.setProtocol(this);
	}

	@Override
	public void readPacket() throws IOException
	{
		// Read unsigned, so types arrive as 0 to 255; only 0x00 to 0x2C have a decoder below.
		int type = in.readUnsignedByte();
		// Each constructor reads the rest of its packet body, which leaves the stream at the next
		// type byte before dispatch.
		dispatchPacket(switch(type)
		{
			case 0x00 -> new InfoComponentInformationPacket(in);
			case 0x01 -> new InfoCategoryListRequestPacket(in);
			case 0x02 -> new InfoCategoryListPacket(in);
			case 0x03 -> new InfoComponentListRequestPacket(in);
			case 0x04 -> new InfoComponentListPacket(in);
			case 0x05 -> new InfoComponentQueryPacket(in);
			case 0x06 -> new InfoComponentDeregistrationPacket(in);
			case 0x07 -> new InfoErrorPacket(in);
			case 0x08 -> new InfoSetComponentNotesPacket(in);
			case 0x09 -> new InfoClearCategoryNotesPacket(in);
			case 0x0A -> new InfoClearNotesPacket(in);
			case 0x0B -> new InfoGetTimePacket(in);
			case 0x0C -> new InfoSetTimePacket(in);
			case 0x0D -> new InfoGetPhotocellLimitsPacket(in);
			case 0x0E -> new InfoSetPhotocellLimitsPacket(in);
			case 0x0F -> new InfoSetSolarPanelOrientationPacket(in);
			case 0x10 -> new InfoFontListRequestPacket(in);
			case 0x11 -> new InfoFontListPacket(in);
			case 0x12 -> new InfoSetSecretPacket(in);
			case 0x13 -> new InfoConfigurationPacket(in);
			case 0x14 -> new InfoFontsDigestRequestPacket(in);
			case 0x15 -> new InfoFontsDigestPacket(in);
			// Types 0x16 and 0x1E are decoded by the same class and told apart only by the flag
			// passed in.
			case 0x16 -> new InfoFontsDescriptionRequestPacket(in, false);
			// Decoders that receive protocolVersion read a layout that depends on the negotiated
			// version.
			case 0x17 -> new InfoFontsDescriptionPacket(in, protocolVersion);
			case 0x18 -> new InfoGetFontPacket(in);
			case 0x19 -> new InfoFontPacket(in);
			case 0x1A -> new InfoRebootPacket(in);
			case 0x1B -> new InfoConfigurationNotificationPacket(in);
			case 0x1C -> new InfoFileManagementPacket(in);
			case 0x1D -> new InfoCommandPacket(in);
			case 0x1E -> new InfoFontsDescriptionRequestPacket(in, true);
			case 0x1F -> new InfoCompactConfigurationQueryPacket(in);
			case 0x20 -> new InfoCompactConfigurationPacket(in);
			case 0x21 -> new InfoDebugLogPacket(in);
			case 0x22 -> new InfoEmsDataLogRequestPacket(in);
			case 0x23 -> new InfoEmsDataLogPacket(in);
			case 0x24 -> new InfoEmsCurrentDataRequestPacket(in);
			case 0x25 -> new InfoEmsCurrentDataPacket(in, protocolVersion);
			case 0x26 -> new InfoPingPacket(in);
			case 0x27 -> new InfoSensorLogRequestPacket(in);
			case 0x28 -> new InfoSensorLogPacket(in);
			case 0x29 -> new InfoTimeAdjustmentPacket(in);
			case 0x2A -> new InfoHistoricalBatteryVoltageRequestPacket(in);
			case 0x2B -> new InfoHistoricalBatteryVoltagePacket(in);
			case 0x2C -> new InfoRadarBinaryPacket(in, protocolVersion);
			// The length of an unknown packet is unknown, so the stream cannot be read further.
			default -> throw new IOException("Unsupported info packet type " + type);
		});
	}

	public void dispatchPacket(InfoPacket packet)
	{
		// A RuntimeException from one handler is logged and the loop moves on, so one failing
		// handler does not keep the packet from the others.
		for(InfoPacketHandler h : listeners)
		{
			try
			{
				packet.runHandler(h);
			}
			catch(RuntimeException ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}

	@Override
	public void connectionOpened()
	{
		// No exception is caught here, so a handler that throws stops the loop for the handlers
		// after it.
		for(InfoPacketHandler h : listeners)
			h.connectionOpened();
	}

	@Override
	public void connectionClosed()
	{
		for(InfoPacketHandler h : listeners)
			h.connectionClosed();
	}

	/** Sends a packet written for the negotiated version. */
	public void send(InfoPacket packet) throws IOException
	{
		// Waits outside the lock, so protocolVersion is settled before the packet picks its
		// layout, and a waiting sender does not hold sendLock.
		waitForVersionNegotiation();
		synchronized(sendLock)
		{
			packet.write(out, protocolVersion);
			// Flushed inside the lock, so each packet leaves whole before the next sender writes.
			out.flush();
		}
	}

	public void getTime() throws IOException
	{
		send(new InfoGetTimePacket());
	}

	public void setTime(long time, String timeZone) throws IOException
	{
		send(new InfoSetTimePacket(time, timeZone));
	}

	public void getPhotocellLimits() throws IOException
	{
		send(new InfoGetPhotocellLimitsPacket());
	}

	public void setPhotocellLimits(int min, int max) throws IOException
	{
		send(new InfoSetPhotocellLimitsPacket(min, max));
	}

	public void setSolarPanelOrientation(int orientation) throws IOException
	{
		send(new InfoSetSolarPanelOrientationPacket(orientation));
	}

	public void setSecret(byte[] secret) throws IOException
	{
		send(new InfoSetSecretPacket(secret));
	}

	public void requestConfiguration(String id) throws IOException
	{
		// The same packet type serves as a request when the value is null; sendConfiguration sends
		// it with a value.
		send(new InfoConfigurationPacket(id, null));
	}

	public void sendConfiguration(String id, String value) throws IOException
	{
		send(new InfoConfigurationPacket(id, value));
	}

	public void requestConfigurationNotification(boolean wanted) throws IOException
	{
		send(new InfoConfigurationNotificationPacket(wanted));
	}

	public void requestFontList() throws IOException
	{
		send(new InfoFontListRequestPacket());
	}

	public void sendFontList(String list) throws IOException
	{
		send(new InfoFontListPacket(list));
	}

	public void requestFontsDigest() throws IOException
	{
		send(new InfoFontsDigestRequestPacket());
	}

	public void requestFontsDescription(boolean ntcip) throws IOException
	{
		send(new InfoFontsDescriptionRequestPacket(ntcip));
	}

	public void requestFont(String name) throws IOException
	{
		send(new InfoGetFontPacket(name));
	}

	public void rebootMachine() throws IOException
	{
		send(new InfoRebootPacket());
	}

	public void sendCommand(String command, int id, String parameter) throws IOException
	{
		send(new InfoCommandPacket(command, id, parameter));
	}

	public void requestEmsCurrentData() throws IOException
	{
		send(new InfoEmsCurrentDataRequestPacket());
	}

	public void requestEmsDataLog(boolean batteryVolts, boolean batteryWatts, boolean solarVolts, boolean solarWatts, int count, int interval) throws IOException
	{
		send(new InfoEmsDataLogRequestPacket(batteryVolts, batteryWatts, solarVolts, solarWatts, count, interval));
	}

	public void getFile(String file) throws IOException
	{
		// Requests without a payload send an empty array rather than null, because the packet
		// writes data.length.
		manageFile(InfoFileManagementPacket.GET, file, new byte[0]);
	}

	public void requestDirectoryListing(String directory) throws IOException
	{
		manageFile(InfoFileManagementPacket.LIST, directory, new byte[0]);
	}

	public void deleteFile(String file) throws IOException
	{
		manageFile(InfoFileManagementPacket.DELETE, file, new byte[0]);
	}

	public void requestFileSize(String file) throws IOException
	{
		manageFile(InfoFileManagementPacket.GET_SIZE, file, new byte[0]);
	}

	public void requestMD5(String file) throws IOException
	{
		manageFile(InfoFileManagementPacket.GET_MD5, file, new byte[0]);
	}

	public void setFilePermissions(String file, boolean executable) throws IOException
	{
		manageFile(InfoFileManagementPacket.SET_EXECUTABLE, file, new byte[] { (byte) (executable ? 1 : 0) });
	}

	public void putFile(String destination, byte[] data) throws IOException
	{
		manageFile(InfoFileManagementPacket.PUT, destination, data);
	}

	/** Sends the file in chunks of the buffer's size, telling the listener how much has gone. */
	public void putFile(String destination, File source, byte[] buffer, ProgressListener listener) throws IOException
	{
		try(FileInputStream file = new FileInputStream(source))
		{
			int total = (int) source.length();
			int done = 0;
			int action = InfoFileManagementPacket.PUT;
			// The first read happens before the do loop. An empty file therefore still sends one
			// PUT: read returns -1, and max(n, 0) makes that an empty chunk.
			int n = file.read(buffer);
			do
			{
				// Copying only n bytes keeps stale bytes from an earlier, longer read out of a
				// short final chunk.
				byte[] chunk = Arrays.copyOf(buffer, Math.max(n, 0));
				manageFile(action, destination, chunk);
				// Only the first chunk is a PUT; every later chunk is an APPEND. Example: a
				// 10000-byte file with a 4096-byte buffer sends PUT 4096, APPEND 4096 and APPEND
				// 1808, and the listener sees 4096, 8192 and 10000 out of 10000.
				action = InfoFileManagementPacket.APPEND;
				done += chunk.length;
				listener.progress(done, total);
			}
			while((n = file.read(buffer)) > 0);
		}
	}

	private void manageFile(int action, String file, byte[] data) throws IOException
	{
		// All file operations share one packet type, and the action byte tells the unit what to
		// do.
		send(new InfoFileManagementPacket(action, file, data));
	}
}
