/*
 * Keeps one peer link to another server alive: it opens an outgoing TCP link or adopts an incoming
 * one, layers a carrier and its control channel on it, and sends pings every half second from its
 * own thread. Pings received from the peer refresh lastPingTime, and isReachable treats the peer
 * as up only while the carrier is connected and a ping arrived within the last minute.
 * makeOutgoingConnection, newConnection and the ping handler share lastPingTime, connectionID and
 * the outgoingConnectionLock flag, which waitUntilConnected blocks on. Control-packet listeners
 * added before any carrier exists are buffered and attached at the next newConnection.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlPacket;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.MsgElectLeader;
import com.seltanex.protocols.carrier.MsgPing;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.DataConsumer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public final class RemoteServer extends Thread implements DisconnectListener
{

	// one minute, in nanoseconds
	private static final long REACHABLE_WINDOW = 60000000000L;
	private static final String LOG_ID = "RemoteServer";
	public String hostname = null;

	/**
	 * Replaced by newConnection; carrier and controlChannel are null before the first connection
	 * and after disconnect.
	 */
	private volatile CarrierProtocol carrier;
	private volatile CarrierControlProtocol controlChannel;
	/**
	 * System.nanoTime of the latest ping; -1 after shutDownConnection, which uses it to skip a
	 * second dispose.
	 */
	public volatile long lastPingTime = 0L;
	
	/**
	 * Wall-clock millis from the no-argument constructor; waitUntilConnected waits at most 10
	 * seconds past it.
	 */
	private long outgoingConnectionStartTime = 0;
	private final Object	outgoingConnectionLock = new Object();
	/**
	 * Cleared by the first received ping or by a failed outgoing attempt, ending the wait in
	 * waitUntilConnected.
	 */
	private boolean outgoingConnectionHasntStarted = true;
	
	public MsgElectLeader lastLeaderVote;
	public boolean remoteIsLeader = false;
	public ServerPoolServer server;

	private final ArrayList<CarrierControlPacketHandler> carrierControlListeners = new ArrayList<CarrierControlPacketHandler>();
	
	/**
	 * Read by tryingToConnect; true only while the outgoing connection attempt runs.
	 */
	private volatile boolean	makingOutgoingPeerConnection = false;
	/**
	 * Guards against calling Thread.start twice, which would throw IllegalThreadStateException.
	 */
	private volatile boolean	started = false;
	
	private volatile boolean debug = false;

	// start one day in the past so no outgoing connection counts as in progress
	private volatile long outgoingPeerConnectionStart = System.nanoTime() - 86400000000000L;
	
	private final Object connectionIDLock = new Object();
	/**
	 * Bumped under connectionIDLock by each outgoing attempt and each newConnection.
	 */
	public volatile int connectionID = 0;
	
	public RemoteServer()
	{
		setName(LOG_ID);
		
		outgoingConnectionStartTime = System.currentTimeMillis();
	}
	
	/**
	 * True for 90 seconds after an attempt starts; e.g. started 30 s ago gives 30e9 < 90e9. The
	 * attempt's finally block moves the start a day back, so it turns false as soon as the attempt
	 * ends.
	 */
	public boolean outgoingPeerConnectionInProgress()
	{
		return System.nanoTime() - outgoingPeerConnectionStart < 90000000000L; 
	}
	
	/**
	 * With newThread false the TCP connect and handshake block the caller; workOnSuccess runs only
	 * after newConnection returns.
	 */
	public void makeOutgoingConnection(final SolarNetCollaborator.ServerState state, boolean newThread, final Runnable workOnSuccess)
	{
		// don't make an outgoing connection if we already are reachable
		if(isReachable())
		{
			Log.info(LOG_ID, "%s: Not making outgoing connnection because we already have a reachable connection.", state.name);
			return;
		}
		
		// don't make an outgoing connection if we are already trying to make one
		if(outgoingPeerConnectionInProgress())
		{
			Log.info(LOG_ID, "%s: not making outgoing connection because an outgoing connection is already in progress.", hostname);
			return;
		}
		
		if(debug)
		{
			Log.info(LOG_ID, "Initiating peer connection to %s", state.name);
		}

		synchronized (connectionIDLock)
		{
			connectionID += 1;
		}
		
		makingOutgoingPeerConnection = true;
		outgoingPeerConnectionStart = System.nanoTime();
		hostname = state.name;
		
		Runnable work = new Runnable()
		{
		
			
			@Override
			public void run()
			{
				boolean connection_error = true;
				try
				{
					if(debug)
					{
						Log.info(LOG_ID, "    making TCP connection to %s", state.name);
					}

					// Aborting leaves connection_error true, so the finally block still wakes any
					// waitUntilConnected caller.
					if(server.processingIncomingConnection)
					{
						Log.info(LOG_ID, "aborting outgoing connection to %s since there's an incoming connection from it.", hostname);
					}
					else
					{
						DirectConnectionManager cm = new DirectConnectionManager(state.address, 0, null, false);
						cm.connect(null);	
						
						Connection c = cm.getConnection(2011);
						OutputStream out = c.getOutputStream();
						// The peer reads our hostname and then the password as UTF strings, so
						// this order must match its reading side.
						FileUtils.writeUTF(out, SolarNetServer.solarnetCollaborator.myHostname);
						FileUtils.writeUTF(out, state.password);
			
						newConnection(c, true);
						connection_error = false;
						if (workOnSuccess != null)
							workOnSuccess.run();
					}
				}
				catch (NoRouteToHostException e)
				{
				}
				catch(ConnectException ce)
				{	
				}
				catch (UnknownHostException ex)
				{
					Log.error(LOG_ID, ex);
				}
				catch (IOException ex)
				{
					Log.error(LOG_ID, ex);
				}
				finally
				{
					makingOutgoingPeerConnection = false;
					// Subtracting a day makes outgoingPeerConnectionInProgress false right away,
					// allowing the next attempt.
					outgoingPeerConnectionStart -= 86400000000000L;
					if(connection_error)
					{
						synchronized (outgoingConnectionLock)
						{
							outgoingConnectionHasntStarted = false;
							outgoingConnectionLock.notify();
						}
					}
					
				}
			}
		};
		
		if(newThread)
		{
			Thread t = new Thread(work);
			t.setName("makeOutgoingConnection");
			t.start();
		}
		else
		{
			work.run();
		}
	}
	
	public RemoteServer(String hostname, Connection c)
	{
		this.hostname = hostname;
		newConnection(c, false);
	}
	
	@Override
	public synchronized void start()
	{
		started = true;
		super.start();
	}

	/**
	 * Tears down any old control channel and carrier before building new ones on c; a failing
	 * dispose is logged and setup continues.
	 */
	public void newConnection(Connection c, boolean originator)
	{
		Log.info(LOG_ID, "New Connection to %s", hostname);

		synchronized (connectionIDLock)
		{
			connectionID += 1;
		}
	
		if(controlChannel != null)
			try
			{
				Log.info(LOG_ID, "Getting rid of old carrier control channel to %s", hostname);
				controlChannel.dispose();
				controlChannel = null;
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		
		if(carrier != null)
			try
			{
				Log.info(LOG_ID, "Getting rid of old carrier connection to %s", hostname);
				carrier.dispose();
				carrier = null;
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		
		try
			{
				// A lastPingTime in the future makes nanoTime - lastPingTime negative, so
				// isReachable stays true while the carrier is being set up.
				lastPingTime = System.nanoTime() + REACHABLE_WINDOW; // pretend we got a ping very recently.
				carrier = new CarrierProtocol(this);
				carrier.setLoggingTag(hostname+": ");
				
				controlChannel = new CarrierControlProtocol(carrier, true);
				controlChannel.addListener(new MyCarrierControlHander());
				// Buffered listeners move to the new control channel and the buffer empties, so
				// each is attached once.
				synchronized (carrierControlListeners)
				{
					for(CarrierControlPacketHandler l : carrierControlListeners)
						controlChannel.addListener(l);
					
					carrierControlListeners.clear();
				}
				// The control channel starts before the carrier connects, so it can already handle
				// the first packets.
				controlChannel.start();
		
				carrier.connect(c, originator);
				carrier.start();
				
				// The ping thread is started once, on the first connection; later connections
				// reuse it.
				if(!started)
					start(); //start ping thread;
		
				Log.info(LOG_ID, "    finished setting up new connection to %s", hostname);
				lastPingTime = System.nanoTime(); // pretend we got a ping very recently.
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
	}
	
	/**
	 * Never returns: pings every 500 ms while connected, else polls each second; errors are logged
	 * and the loop goes on.
	 */
	@Override
	public void run()
	{
		MsgPing ping_msg = new MsgPing();
			
		while (true)
		{
			try
			{
				if (carrier != null && carrier.connected() && controlChannel != null) // send out pings every half second if we're connected
				{
					try
					{
						controlChannel.send(ping_msg);
						Thread.sleep(500);
					}
					catch (Exception ex)
					{
						Log.error(LOG_ID, ex);
					}
				}
				else
				{
					if(debug)
					{
						Log.info(LOG_ID, "Not pinging %s since we're not connected.", hostname);
					}
					Utilities.sleep(1000);
				}
			}
			catch(Exception | Error ex)
			{
				Log.warn(LOG_ID, ex);
				Utilities.sleep(1000);
			}
		}
	}
	
	/**
	 * Returns once the peer is reachable, the flag is cleared by a ping or failed attempt, or the
	 * 10-second deadline passes; wait may also wake early, so the condition is checked again each
	 * turn.
	 */
	public void waitUntilConnected()
	{
		while(isReachable() == false && outgoingConnectionHasntStarted && System.currentTimeMillis() < outgoingConnectionStartTime + 10_000)
		{
			try
			{
				synchronized (outgoingConnectionLock)
				{
					outgoingConnectionLock.wait(outgoingConnectionStartTime + 10_000 - System.currentTimeMillis());
				}
				
			}
			catch(Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}

	protected boolean isLeader()
	{
		return remoteIsLeader && this.isReachable();
	}
	
	/**
	 * Example: a ping 45 s ago gives 45e9 <= 60e9, reachable; at 61 s it is not, and if the
	 * carrier is still connected the control channel's input stack is dumped to the log.
	 */
	public boolean isReachable()
	{
		boolean reachable = carrier != null && carrier.connected() && System.nanoTime() - lastPingTime <= REACHABLE_WINDOW;
		
		if(!reachable)
		{
			if (carrier != null && carrier.connected() && controlChannel != null)
			{
				Log.info(LOG_ID, "%s.isReachable returning false! (time since last ping == %f)", hostname, (System.nanoTime() - lastPingTime)/1_000_000_000.0);
				controlChannel.dumpInputStack();
			}
		}
		
		return reachable;
	}

	/**
	 * Send a message to the remote server, logs an error if sending fails
	 * @param msg	Message to send
	 * @param flush	whether to flush the control channel after sending
	 */
	public void sendMessage(CarrierControlPacket msg, boolean flush)
	{
		try
		{
			controlChannel.send(msg);
			if(flush)
				controlChannel.flush();
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, "Error while sending message to "+hostname+":");
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Each ping refreshes reachability; the first one also releases waitUntilConnected.
	 */
	private class MyCarrierControlHander extends CarrierControlPacketHandler
	{
		@Override
		public void ping(MsgPing msg)
		{
			lastPingTime = System.nanoTime();
			if(outgoingConnectionHasntStarted)
			{
				synchronized (outgoingConnectionLock)
				{
					outgoingConnectionHasntStarted = false;
					outgoingConnectionLock.notify();
				}
			}
		}
	}
	
	/**
	 * With no carrier yet, the handler is buffered once (duplicates ignored) until newConnection
	 * attaches it.
	 */
	public void addCarrierControlListener(CarrierControlPacketHandler handler)
	{
		if(carrier != null)
		{
			carrier.getControlChannel().addListener(handler);
		}
		else
		{
			synchronized (carrierControlListeners)
			{
				if(carrierControlListeners.contains(handler) == false)
					carrierControlListeners.add(handler);
			}
		}
	}

	public CarrierControlProtocol getControlChannel()
	{
		if(carrier == null)
			return null;
		
		return carrier.getControlChannel();
	}
	
	/**
	 * Clearing both references stops the ping loop from sending and makes isReachable false.
	 */
	public void disconnect()
	{
		try
		{
			if (carrier != null)
			{
				carrier.disconnect();
				carrier = null;
				controlChannel = null;
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Needs a live carrier; carrier is null before the first connection and after disconnect or
	 * connectionClosed.
	 */
	public boolean registerChannel(SecureProtocol protocol, int channelID)
	{
		return carrier.registerChannel(protocol,channelID);
	}
	
	public boolean registerChannel(DataConsumer c, int channelID)
	{
		return carrier.registerChannel(c,channelID);
	}

	
	public void shutDownConnection()
	{
		if(lastPingTime != -1 && carrier != null)
		{
			Log.info(LOG_ID, "%s: Shutting down connection", hostname);
			carrier.dispose();
		}
		lastPingTime = -1;
	}

	public void deregisterChannel(int carrierChannel)
	{
		carrier.deregisterChannel(carrierChannel, true);
	}

	public boolean tryingToConnect()
	{
		return makingOutgoingPeerConnection;
	}

	/**
	 * Called when the secure layer closes; disposes the carrier and tells the owning server the
	 * link is gone.
	 */
	@Override
	public void connectionClosed(SecureProtocol p)
	{
		Log.info(LOG_ID, "Peer connection to %s has closed.", hostname);
		if(carrier != null)
			carrier.dispose();
		server.connectionClosed();	
		carrier = null;
	}

	/**
	 * Also applies the flag to any current carrier and control channel; later ones are not set by
	 * newConnection.
	 */
	public void setDebug(boolean on)
	{
		debug = on;
		if(carrier != null)
		{
			carrier.setDebug(on);
		}
		if(controlChannel != null)
		{
			controlChannel.setDebug(on);
		}
	}
}
