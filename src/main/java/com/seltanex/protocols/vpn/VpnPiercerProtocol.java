package com.seltanex.protocols.vpn;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client end of an encrypted tunnel. The caller's thread runs connect() and readPacket(). The
 * thread started by connect() drains sendQueue and is the only writer to out.
 */
public class VpnPiercerProtocol extends Thread 
	{
	private static final String LOG_ID = "VpnPiercerProtocol";

	Socket socket;
	InputStream in;
	OutputStream out;
	
	private final String host;
	public final int port;
	public final byte[] key;
	
	private volatile boolean running = true;
	
	// send queue: we use a queue to allow multiple threads to place output
	// on the outbound stream without having to synchronize all our write calls.
	ArrayBlockingQueue<VpnPacket> sendQueue = new ArrayBlockingQueue<VpnPacket>(128000);
	
	public boolean debug = false;
	
	private volatile boolean authenticated = false;
	
	private static final String CONFIRMATION_STRING = "I come not to praise Caesar but to bury him";
	
	/**
	 * Creates a VpnPiercerProtocol instance that connects to a remote server
	 * over an AES-encrypted TCP connection.
	 *
	 * @param address - the hostname (or publicly-accessible IP address) of
	 *                the remote machine
	 * @param port - the TCP port to connect to
	 * @param key - the byte-array representing the crypto key that will be
	 *                used to secure this connection.
	 */
	public VpnPiercerProtocol(String address, int port, byte[] key)
		{
		if(address == null)
			throw new IllegalArgumentException("address must not be null");
		
		if(key == null)
			throw new IllegalArgumentException("the encryption key may not be null");
		
		this.host = address;
		this.port = port;
		this.key = key;
		}
	
	/**
	 * Copies only the host, port and key. Because a Thread cannot be started twice, this is how a
	 * new connection is made: the copy has no socket and must call connect() itself.
	 */
	public VpnPiercerProtocol(VpnPiercerProtocol protocol)
		{
		this.host = protocol.host;
		this.port = protocol.port;
		this.key = protocol.key;
		}
	
	/**
	 * Simply figures out if this connection has been authenticated, set up, and is currently open.  
	 */
	public boolean isConnected()
		{
		// authenticated turns true only after the confirmation exchange succeeds and the send
		// thread is started, so an open socket alone is not enough.
		return socket != null && socket.isConnected() && !socket.isClosed() && authenticated;
		}
	
	/** 
	 * Returns the hostname.
	 */
	public String getHostname()
		{
		return host;
		}
	
	/**
	 * Destroys the existing connection, if connected, and stops the sending thread.
	 */
	public void dispose()
		{
		try {
			// running is cleared before the wake-up packet is queued, so run() drops that packet
			// instead of writing it.
			running = false;
			// Closing the socket also makes a read blocked in readPacket() on another thread fail
			// with an exception.
			if(socket != null) socket.close();
			socket = null;
			
			//put a keep-alive packet onto the sendQueue to wake up
			//the take() in run()
			sendQueue.add(new VpnKeepAlivePacket());
			}
		catch (Exception | Error e) { Log.error(LOG_ID, e); }
		}
	
	public void connect() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
		{
		try
			{
			if(debug) Log.info(LOG_ID, "connecting to "+host+":"+port);
			socket = new Socket(host, port);
			socket.setTcpNoDelay(true);
			
			InputStream uin = socket.getInputStream();
			OutputStream uout = socket.getOutputStream();
			
			// The greeting goes out in plain text. The server answers with the 16-byte IV read
			// next.
			uout.write("solartech3\r\n".getBytes("US-ASCII"));
	
			// 16 bytes is the AES block size that the IV must match. readFully must fill all of
			// it, or both ciphers start from the wrong state.
			byte iv[] = new byte[16];
			FileUtils.readFully(uin, iv);
			
			Log.info(LOG_ID, "Read in the initialization vector: "+Utilities.arrayToString(iv));
	
			SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
	
			// CFB8 works byte by byte with no padding, so a flush sends exactly the bytes written
			// and reads never wait for a full block.
			Cipher out_cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			out_cipher.init(Cipher.ENCRYPT_MODE, keyspec, new IvParameterSpec(iv));
	
			out = new BufferedOutputStream(new CipherOutputStream(uout, out_cipher), 16*1024);
			
			byte bytes[] = "Friends, Romans, Countrymen: lend me your ears".getBytes("US-ASCII");
			
	
			// Sent encrypted, so the server can check that both sides hold the same key. The
			// server's reply is compared with CONFIRMATION_STRING below.
			out.write(bytes);
			out.flush();
			Log.info(LOG_ID, "wrote the confirmation string to %s:%d.", host, port);
	
			// A separate cipher per direction keeps each stream's CFB state apart, even though
			// both start from the same key and IV.
			Cipher in_cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			in_cipher.init(Cipher.DECRYPT_MODE, keyspec, new IvParameterSpec(iv));
	
			in = new BufferedInputStream(new CipherInputStream(uin, in_cipher), 65536);
					
			
			// CONFIRMATION_STRING is ASCII, so its char length equals its byte length.
			byte buffer[] = new byte[CONFIRMATION_STRING.length()];
			FileUtils.readFully(in, buffer);
			
			if(!Arrays.equals(buffer, CONFIRMATION_STRING.getBytes("US-ASCII")))
				throw new IOException("Unable to decrypt the confirmation string: bad encryption key?");
	
			Log.info(LOG_ID, "Read in the confirmation string from %s:%d, it was clearly good.", host, port);
			
			Log.info(LOG_ID, "Launching the sending thread.");
			// start() may run only once per instance, so reconnecting needs a new object.
			start();
			
			authenticated = true;
			}
		finally
			{
			if(debug) Log.info(LOG_ID, "connection attempt to %s:%d finished.", host, port);
			}
		}
	
	/**
	 * Places a single packet onto the outbound-data queue.  The choice to use a
	 * producer-consumer model like this is largely to make sure multiple threads
	 * can use the send() method at the same time.
	 *
	 * @param p - the packet to be sent
	 */
	public void send(VpnPacket p) throws IOException, InterruptedException
		{
		// A full queue is reported as an IOException rather than blocking the caller in put().
		if(sendQueue.remainingCapacity() == 0)
			throw new IOException("Output Queue to "+host+":"+port+" is full.");
		
		sendQueue.put(p);
		}
	
	/**
	 * Runs the thread for sending data to the remote VPN.
	 */
	@Override
	public void run()
		{
		if(debug) Log.info(LOG_ID, "VpnPiercerProtocol.run() (%s:%d)", host, port);
		
		while(running)
			{
			try
				{
				// take() blocks until a packet arrives, so dispose() must queue something for this
				// loop to see running is false.
				VpnPacket p = sendQueue.take();
				if(debug) Log.info(LOG_ID, "VpnPiercerProtocol.run: got a packet (%s)", p);
				if(running)
					{
					p.write(out);
					out.flush();
					if(debug) Log.info(LOG_ID, "VpnPiercerProtocol.run: send the packet (%s)", p);
					}
				}
			catch (Exception | Error ex) 
				{ 
				// Any failure ends the loop and closes the socket, which also ends pending reads.
				// isDead() then returns true.
				Log.error(LOG_ID, ex); 
				running = false;
				if(socket != null)
					{
					try { socket.close(); } 
					catch(IOException ex1)
						{ Log.error(LOG_ID, ex1); }
					}
				}
			}

		if(debug) Log.info(LOG_ID, "VpnPiercerProtocol.run: finished. (%s:%d)", host, port);
		}
	
	/**
	 * Reads in the next packet and returns it.
	 */
	public VpnPacket readPacket() throws IOException 
		{
		if(in == null)
			throw new EOFException("We don't have an input stream to read from!");
		
		// One unsigned byte selects the packet type, and -1 means the peer closed the stream.
		int packet_type = in.read();
		if(packet_type == -1)
			throw new EOFException(host+": The other side closed down");
		
		switch(packet_type)
			{
			case VpnConnectionInitiationPacket.ID: 
				return new VpnConnectionInitiationPacket(in);
			
			case VpnConnectionClosePacket.ID: 
				return new VpnConnectionClosePacket(in);
			
			case VpnDataPacket.ID: 
				return new VpnDataPacket(in);
			
			case VpnCyaPacket.ID: 
				return new VpnCyaPacket(in);
			
			case VpnErrorPacket.ID: 
				return new VpnErrorPacket(in);
				
			default:
				throw new IOException (host+": Unknown Packet ("+packet_type+")");
			}
		}
	
	/**
	 * Returns true once this connection has stopped running.
	 *
	 * @return true if no longer running
	 */
	public boolean isDead()
		{
		return !running;
		}

	
	public static void main(String[] args)
		{
		byte key[] = null;
		String host = null;
		// Used when no host:port argument is given.
		int port = 1039;
		
		for(String arg : args)
			{
			// "--key=" is 6 characters, so substring(6) is the key file path.
			if(arg.startsWith("--key="))
				try { key = FileUtils.slurpData(new File(arg.substring(6))); }
				catch(Exception | Error ex) { ex.printStackTrace(); }
			else
				{
				// Any other argument is read as host:port, so "vpnhost:1039" gives host vpnhost
				// and port 1039.
				String parts[] = arg.split(":");
				host = parts[0];
				port = Integer.parseInt(parts[1]);
				}
			}
		
		try { new VpnPiercerProtocol(host, port, key).connect(); }
		catch(Exception | Error ex) { ex.printStackTrace(); }
		}
	}
