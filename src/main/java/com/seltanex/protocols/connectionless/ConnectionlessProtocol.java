/*
 * Sends and receives messages over datagrams to one remote unit as two separately numbered
 * streams, high priority and low priority, with acknowledgements and resending. Outgoing bytes are
 * collected between startPacket and finishPacket, numbered by sendPacket and kept in
 * outgoingPacketQueue until the peer acknowledges them; a shared ResendThread submits each
 * registered instance's resendPackets to a pool every two seconds. Incoming datagrams enter
 * through packet(), are checked and decrypted, then processIncomingPacket reorders them by number,
 * hands in-order payloads to packetWorkQueue and answers with cumulative or individual ACKs.
 * Counters persist in LongTermStorage, and high priority packets are also written to a directory
 * so they can be reloaded after a restart.
 */
package com.seltanex.protocols.connectionless;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DatagramReceiver;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.ThreadpoolThreadFactory;
import com.seltanex.util.FakeConnection;
import com.seltanex.util.FileUtils;
import com.seltanex.util.KeyedWorkQueue;
import com.seltanex.util.LongTermStorage;
import com.seltanex.util.Md5Hmac;
import com.seltanex.util.ProxyInputStream;
import com.seltanex.util.Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance registers as the datagram receiver for every configured address and port, and
 * joins the static list the resend thread walks; dispose only leaves that list.
 */
public class ConnectionlessProtocol extends SecureProtocol implements DatagramReceiver
{
	static final private String				LOG_ID = "ConnectionlessProtocol";
	
	/**
	 * One thread serves every instance; the first constructor to find started false sets it and
	 * starts the thread while holding the thread object's monitor, so it is started once.
	 */
	private static final ResendThread resendThread = new ResendThread();
	/**
	 * Sixteen workers run the packetResender of each registered instance, so resend passes for
	 * different units run in parallel.
	 */
	private static final ExecutorService resendThreadPool = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("ConnectionlessPool"));
	/**
	 * Guarded by synchronizing on the list itself: the constructor adds, dispose removes and
	 * ResendThread iterates under that lock.
	 */
	private static final ArrayList<ConnectionlessProtocol> connectionlessProtocols = new ArrayList<ConnectionlessProtocol>();
	
	/**
	 * Storage keys built in the constructor from the first address and port plus a fixed suffix,
	 * so instances whose first address and port match share the same stored counters.
	 */
	final String LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER;
	final String LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER;
	final String LAST_SENT_HP_PACKET_NUMBER;
	final String LAST_SENT_LP_PACKET_NUMBER;
	final String LAST_LP_PACKET_NUMBER_ACKED;
	final String LAST_HP_PACKET_NUMBER_ACKED;
	
	public EmbededLibrarianProtocol highPriorityLibrarianProtocol;
	/**
	 * Slots 0 to 15, filled by the setters with their which index; connect hands its input stream
	 * to every non-null slot.
	 */
	public EmbededDisplayDriverProtocol highPriorityDisplayDriverProtocol[] = new EmbededDisplayDriverProtocol[16];
	public EmbededSourceProtocol highPrioritySourceProtocol;
	public EmbededInfoProtocol highPriorityInfoProtocol;
	public EmbededSchedulerProtocol highPrioritySchedulerProtocol[] = new EmbededSchedulerProtocol[16];
	
	/**
	 * Directory holding one file per high priority packet, named by its sequence number with a
	 * .packet suffix; null turns off both writing and reloading.
	 */
	private final String highPriorityDirectory;

	/**
	 * Parallel arrays: index i of each names one destination, so ports must hold at least as many
	 * entries as addresses.
	 */
	private final String unitAddresses[];
	private final int unitPorts[];
	// The unit index is used with Round Robin packet sending.
	// The idea here is to allow for using several network and generally pick another network link if one link is down.
	private volatile int unitIndex = 0;
	/**
	 * Makes reading unitIndex and advancing it one step, wrapping at the array length, a single
	 * action for concurrent senders.
	 */
	private final Object unitIndexLock = new Object();
	
	
	/**
	 * Collects what callers write through out between startPacket and finishPacket; there is one
	 * buffer per instance, so only one outgoing message can be built at a time.
	 */
	ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream(65536);
	/**
	 * lastReceived* is the highest number delivered in order; lastAcked* the highest number this
	 * side has cumulatively acknowledged; lastSent* the last number assigned to an outgoing
	 * packet; last*Acked the last number the peer acknowledged.
	 */
	volatile long lastReceivedHighPriorityPacketNumber = 0;
	volatile long lastAckedHighPriorityPacketNumber = 0;
	volatile long lastReceivedLowPriorityPacketNumber = 0;
	volatile long lastAckedLowPriorityPacketNumber = 0;
	volatile long lastSentHighPriorityPacketNumber = 0;
	volatile long lastSentLowPriorityPacketNumber = 0;
	volatile long lastLowPriorityPacketNumberAcked = 0;
	volatile long lastHighPriorityPacketNumberAcked = 0;
	
	private final LongTermStorage longTermStorage;
	
	/**
	 * Orders a copy of the queue for resending: within one priority by sequence number, numbered
	 * before unnumbered, and otherwise by first transmit time.
	 */
	Comparator<ConnectionlessPacket> sendingPacketComparator = new PacketSendOrderComparator();
	SequenceNumberComparator sequenceNumberComparator = new SequenceNumberComparator();
	/**
	 * Reordering buffers for packets that arrived ahead of a gap; the comparator makes two packets
	 * with the same number equal, so a set keeps only one of them.
	 */
	TreeSet<ConnectionlessPacket> receivedHighPriorityPackets = new TreeSet<ConnectionlessPacket>(sequenceNumberComparator);
	TreeSet<ConnectionlessPacket> receivedLowPriorityPackets = new TreeSet<ConnectionlessPacket>(sequenceNumberComparator);
	
	/**
	 * Holds every unacknowledged numbered packet of both priorities in the order they were
	 * numbered, plus high priority packets reloaded from disk at the end; all access synchronizes
	 * on the deque.
	 */
	Deque<ConnectionlessPacket> outgoingPacketQueue = new ArrayDeque<ConnectionlessPacket>(32);
	
	/**
	 * Both ciphers use the same key and IV; each use synchronizes on the cipher, since one Cipher
	 * instance keeps state between calls.
	 */
	private final SecretKey encryptionKey;
	private final byte signingKey[];
	private final ConnectionManager connectionManager;
	
	private final Cipher encryptionCipher;
	private final Cipher decryptionCipher;
	
	/**
	 * Null when no signing key was given; packet() then accepts data without a MAC check.
	 */
	private final Md5Hmac macCalculator;
	
	/**
	 * Opened on first need for a datagram of 1500 bytes or more and reopened when found closed.
	 */
	private Connection adHocConnection = null;
	/**
	 * Backs the inherited input stream; processPayload points it at each payload before parsing.
	 */
	ProxyInputStream proxyInputStream = new ProxyInputStream();
	
	private final boolean bindSendingToEthernetAddress;
	
	/**
	 * Set when connected() last answered true, letting it keep answering true for a while after
	 * traffic stops.
	 */
	private boolean lastConnectedStatusReturned = false;
	/**
	 * Shared so each instance can pick a random first destination.
	 */
	private static final Random random = new Random();

	/**
	 * Caps the outgoing queue before new packets are held back, caps low priority resends per
	 * pass, and is the window in the small-window comparisons and the ACK decision.
	 */
	private static final int LOW_PRIORITY_MAX_INFLIGHT_PACKETS = 128;

	/**
	 * Starts a day in the past so the drift check in processLowPriorityAck sees a new instance as
	 * having had no valid packet for over 60 seconds.
	 */
	private volatile long lastReceivedValidPacketTime = System.nanoTime() - 24L*60*60*1000000000L;

	/**
	 * Keyed by this instance; processPayload submits one parsing task per delivered payload.
	 */
	private final KeyedWorkQueue<ConnectionlessProtocol> packetWorkQueue;

	/**
	 * addresses must be non-empty, since the start index and storage keys read it; counters are
	 * loaded before registering for datagrams, so the first incoming packet is judged against
	 * stored state.
	 */
	public ConnectionlessProtocol (LongTermStorage lts,
			String addresses[], int ports[], 
			byte ek[], byte iv[], byte sk[],
			ConnectionManager cm,
			boolean bindToEthernetAddress, String hpPacketDir,
			KeyedWorkQueue<ConnectionlessProtocol> workQueue) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException
	{
		highPriorityDirectory = hpPacketDir;
		// nextInt throws IllegalArgumentException for an empty array, so zero addresses fails
		// here.
		unitIndex = random.nextInt(addresses.length);
		longTermStorage = lts;
		
		unitAddresses = addresses;
		unitPorts = ports;
		bindSendingToEthernetAddress = bindToEthernetAddress;

		this.packetWorkQueue = workQueue;
		
		debug("ConnectionlessProtocol 1");
		// A null key leaves encryptionKey null, which makes packet() skip decryption.
		if(ek != null)
			encryptionKey  = new SecretKeySpec(ek, "AES");
		else
			encryptionKey = null;
		signingKey = sk;
		
		debug("ConnectionlessProtocol 2");
		if(sk != null) {
			macCalculator = new Md5Hmac(sk);
			debug("ConnectionlessProtocol 2.1");
		}else {
			macCalculator = null;
		}
		
		connectionManager = cm;
		
		debug("ConnectionlessProtocol 3");
		
		// Ciphers exist only when both key and IV are given; a single CBC instance per direction
		// is reused for every packet.
		if(ek != null && iv != null) {
			encryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encryptionCipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
			decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptionCipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
		}
		else
		{
			encryptionCipher = null;
			decryptionCipher = null;
		}

		debug("ConnectionlessProtocol 4");
		
		LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastAckedHighPriorityPacketNumber";
		LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastAckedLowPriorityPacketNumber";
		LAST_SENT_HP_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastSentHighPriorityPacketNumber";
		LAST_SENT_LP_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastSentLowPriorityPacketNumber";
		LAST_HP_PACKET_NUMBER_ACKED = addresses[0] + ":" + ports[0] + ":lastHighPriorityPacketNumberAcked";
		LAST_LP_PACKET_NUMBER_ACKED = addresses[0] + ":" + ports[0] + ":lastLowPriorityPacketNumberAcked";
		
		lastAckedHighPriorityPacketNumber   = longTermStorage.retrieve(getClass(), LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER, (long)0);
		// The received counter restarts at the stored acked value, so anything delivered but whose
		// ACK was never stored is accepted again after a restart.
		lastReceivedHighPriorityPacketNumber = lastAckedHighPriorityPacketNumber;
		lastAckedLowPriorityPacketNumber  = longTermStorage.retrieve(getClass(), LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER, (long)0);
		lastReceivedLowPriorityPacketNumber = lastAckedLowPriorityPacketNumber;
		lastSentHighPriorityPacketNumber    = longTermStorage.retrieve(getClass(), LAST_SENT_HP_PACKET_NUMBER, (long)0);
		lastHighPriorityPacketNumberAcked   = longTermStorage.retrieve(getClass(), LAST_HP_PACKET_NUMBER_ACKED, (long)0);
		lastLowPriorityPacketNumberAcked = longTermStorage.retrieve(getClass(), LAST_LP_PACKET_NUMBER_ACKED, (long)0);
		// The low priority send counter resumes from the peer's last acknowledgement rather than
		// the stored last sent number; unacknowledged low priority packets from before a restart
		// are not reloaded.
		lastSentLowPriorityPacketNumber = lastLowPriorityPacketNumberAcked;

		debug("Last sent low priority packet number: %s => %d", LAST_SENT_LP_PACKET_NUMBER, lastSentLowPriorityPacketNumber);
		
		debug("lastReceivedHighPriorityPacketNumber = %d", lastReceivedHighPriorityPacketNumber);
		debug("lastAckedHighPriorityPacketNumber = %d", lastAckedHighPriorityPacketNumber);
		debug("lastSentHighPriorityPacketNumber = %d", lastSentHighPriorityPacketNumber);
		debug("lastHighPriorityPacketNumberAcked = %d", lastHighPriorityPacketNumberAcked);
		debug("lastReceivedLowPriorityPacketNumber = %d", lastReceivedLowPriorityPacketNumber);
		debug("lastAckedLowPriorityPacketNumber = %d", lastAckedLowPriorityPacketNumber);
		debug("lastSentLowPriorityPacketNumber = %d", lastSentLowPriorityPacketNumber);
		debug("lastLowPriorityPacketNumberAcked = %d", lastLowPriorityPacketNumberAcked);
		
		debug("ConnectionlessProtocol 5");

		in = new DataInputStream(proxyInputStream);
		out = new DataOutputStream(packetBuffer);
		
		debug("ConnectionlessProtocol 6");
		// Uses ports[i] alongside addresses[i], so the port array must be at least as long.
		for(int i=0; i<addresses.length; i++) {
			connectionManager.registerForIncomingDatagrams(this, addresses[i], ports[i]);
		}

		debug("ConnectionlessProtocol 7");
		
		// Adding to the list before starting the thread means the first resend tick already sees
		// this instance.
		synchronized (connectionlessProtocols) {
			connectionlessProtocols.add(this);
		}
		synchronized (ConnectionlessProtocol.resendThread) {
			if(!ConnectionlessProtocol.resendThread.started)
			{
				ConnectionlessProtocol.resendThread.started = true;
				ConnectionlessProtocol.resendThread.start();
			}
		}

	}

	/**
	 * Zeroes the six stored counters under the same keys the constructor builds and deletes every
	 * file in the packet directory; a missing directory makes listFiles return null, and the
	 * exception is logged after the counters were already reset.
	 */
	public static void clearData(LongTermStorage lts, String addresses[], int ports[], String highPriorityDirectory) {
		try {
			Log.info(LOG_ID, "clearData()");
			String LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastAckedHighPriorityPacketNumber";
			String LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastAckedLowPriorityPacketNumber";
			String LAST_SENT_HP_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastSentHighPriorityPacketNumber";
			String LAST_SENT_LP_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastSentLowPriorityPacketNumber";
			String LAST_HP_PACKET_NUMBER_ACKED = addresses[0] + ":" + ports[0] + ":lastHighPriorityPacketNumberAcked";
			String LAST_LP_PACKET_NUMBER_ACKED = addresses[0] + ":" + ports[0] + ":lastLowPriorityPacketNumberAcked";
			lts.store(ConnectionlessProtocol.class, LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER, 0);
			lts.store(ConnectionlessProtocol.class, LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER, 0);
			lts.store(ConnectionlessProtocol.class, LAST_SENT_HP_PACKET_NUMBER, 0);
			lts.store(ConnectionlessProtocol.class, LAST_SENT_LP_PACKET_NUMBER, 0);
			lts.store(ConnectionlessProtocol.class, LAST_HP_PACKET_NUMBER_ACKED, 0);
			lts.store(ConnectionlessProtocol.class, LAST_LP_PACKET_NUMBER_ACKED, 0);
			if(highPriorityDirectory!=null) {
				for(File f: new File(highPriorityDirectory).listFiles()) {
					f.delete();
				}
			}
		}catch(Exception|Error ex) {
			Log.error(LOG_ID, ex);
		}
	}
	
	/**
	 * True when something arrived in the last 60 seconds, or the last send came less than 100 ms
	 * after the last receipt; once true it stays true while a send happened within 20 seconds.
	 * Example: last receipt 90 s ago, last send 5 s ago, previously true, gives true.
	 */
	@Override
	public boolean connected() {
		long now = System.nanoTime();
		
		if(now - lastReceivedTrafficTime < 60l*1000000000 || lastSentTrafficTime - lastReceivedTrafficTime < 100000000l) {
			lastConnectedStatusReturned = true;
			return true;
		} else {
			if(lastConnectedStatusReturned) {
				if(now - lastSentTrafficTime < 20l*1000000000)
					return true;
				lastConnectedStatusReturned = false;
			}

			return false;
		}
	}

	/**
	 * Only stops resending; datagram registrations and any ad-hoc connection are left as they are.
	 */
	@Override
	public void dispose() {
		synchronized (connectionlessProtocols) {
			connectionlessProtocols.remove(this);
		}
	}

	/**
	 * Never exits: each pass sleeps two seconds and submits every registered instance's resender
	 * while holding the list lock, and the catches keep one failure from ending the loop.
	 */
	public static class ResendThread extends Thread
	{
		boolean started = false;
		
		@Override
		public void run() {
			while(true) {
				try {
					Utilities.sleep(2000);
					try {
						synchronized (connectionlessProtocols) {
							for(ConnectionlessProtocol p : connectionlessProtocols) {
								resendThreadPool.submit(p.packetResender);
							}
						}
					}catch(Exception|Error ex) {
						Log.error(LOG_ID, ex);
					}
				}catch(Exception|Error ex) {
					Log.error(LOG_ID, ex);
				}
			}
		}
	}

	/**
	 * Timer path, so resendPackets applies its backoff windows and counts each transmission.
	 */
	private final Runnable packetResender = new Runnable() {
		public void run() 
		{
			resendPackets(false);
		}
	};

	/**
	 * Drops the datagram silently when the MAC does not match or decryption fails; decrypt also
	 * strips the last 8 bytes, so encrypted datagrams always carry that trailer.
	 */
	@Override
	public void packet(String host, int port, byte[] data) {
		if(signingKey == null || verifySignature(data)) {
			if(encryptionKey != null) {
				data = decrypt(data);
				if(data == null)
					return;
			}
			processIncomingPacket(new ConnectionlessPacket(host, port, data));
		}
	}

	/**
	 * Computes the MAC over all bytes but the last 8 and compares the first 8 bytes of the digest
	 * with that trailer.
	 */
	private boolean verifySignature(byte[] data) {
		byte digest[];
		synchronized(macCalculator) {
			digest = macCalculator.get(data, 0, data.length-8);
		}
		return Utilities.equals(data, data.length-8, digest, 0, 8);
	}

	/**
	 * Returns null for any failure, such as bad padding, which packet() treats as a drop.
	 */
	private byte[] decrypt(byte[] data) {
		try {
			synchronized(decryptionCipher) {
				return decryptionCipher.doFinal(data, 0, data.length-8);
			}
		}catch(Exception|Error ex) {
			Log.error(LOG_ID, ex);
			return null;
		}
	}
	
	/**
	 * Every received packet, duplicates included, refreshes the receive time before any check, so
	 * connected() counts it.
	 */
	private void processIncomingPacket(ConnectionlessPacket p) {
		debug("processIncomingPacket(%s) ++++++++++++++++", p);

		lastReceivedTrafficTime = System.nanoTime();
		lastTrafficTime = lastReceivedTrafficTime;

		
		// A packet carrying neither number nor ACK asks for the receiver's position; the reply is
		// a cumulative ACK on the same priority.
		if(!p.sequenceNumberPresent && !p.ackPresent) {
			// This is an empty packet, used to ask for an ACK packet.
			debug("Got an empty packet ping, replying with an ACK");
			if(p.priority)
				sendAck(true, true, lastReceivedHighPriorityPacketNumber);
			else
				sendAck(false, true, lastReceivedLowPriorityPacketNumber);
			return;
		}
		
		if(p.priority) {
			debug("Processing high priority packet %s", p);
			debug("        lastReceivedHighPriorityPacketNumber == %d lastAckedHighPriorityPacketNumber == %d / lastSentHowPriorityPacketNumber == %d lastHighPriorityPacketNumberAcked == %d", lastReceivedHighPriorityPacketNumber, lastAckedHighPriorityPacketNumber, lastSentHighPriorityPacketNumber, lastHighPriorityPacketNumberAcked);
			if(p.ackPresent) {
				processHighPriorityAck(p);
			}
			
			// High priority numbers are compared as plain longs. Example: lastReceived 5, packet 7
			// arrives: the set holds 7, the loop stops at once, and a cumulative ACK of 5 goes
			// out; when 6 arrives, 6 and 7 are delivered and 7 is acknowledged.
			if(p.sequenceNumberPresent && p.sequenceNumber > lastReceivedHighPriorityPacketNumber) {
				// It's not a duplicate packet, add it to the pool of received packets.
				receivedHighPriorityPackets.add(p);

				// Make a list of all the packets that we have that are now in order
				// thanks to this new packet arriving.
				long highest_packet_index = lastReceivedHighPriorityPacketNumber;
				// The set iterates in ascending order, so collection stops at the first gap.
				ArrayList<ConnectionlessPacket> in_order = new ArrayList<ConnectionlessPacket>();
				synchronized (receivedHighPriorityPackets) {
					for(ConnectionlessPacket r : receivedHighPriorityPackets) {
						if(r.sequenceNumber == highest_packet_index+1) {
							in_order.add(r);
							highest_packet_index++;
						}else {
							break;
						}
					}
				}

				if(in_order.size()>0) {
					lastReceivedValidPacketTime = System.nanoTime();
					// we've got some packets in the right order.
					synchronized (receivedHighPriorityPackets) {
						for(ConnectionlessPacket r : in_order) {
							receivedHighPriorityPackets.remove(r);
						}
					}
					// The counter moves before payloads are dispatched, and they are queued in
					// sequence order.
					lastReceivedHighPriorityPacketNumber = highest_packet_index;

					for(ConnectionlessPacket r : in_order) {
						processPayload(r);
					}

					lastAckedHighPriorityPacketNumber = highest_packet_index;
					sendAck(true, true, lastReceivedHighPriorityPacketNumber);
				}else {
					debug("We have a bunch of packets, but none in order. (lastReceivedHighPriorityPacketNumber ==  %d)", lastReceivedHighPriorityPacketNumber);
					sendAck(true, true, lastReceivedHighPriorityPacketNumber);
				}
			}else if(p.sequenceNumberPresent) {
				Log.info(LOG_ID, "Received duplicate high priority packet %d", p.sequenceNumber);
				sendAck(true, true, lastReceivedHighPriorityPacketNumber);
			}
		} else {
			debug("Processing low priority packet %s", p);
			if(p.ackPresent) {
				processLowPriorityAck(p);
			}
			
			final long window_mask;
			boolean send_ack_anyway = false;
			// All low priority numbers live in 32 bits, matching wrapLowPrioritySequenceNumber.
			window_mask = 0xffffffffl;
			
			// Without encryption the small window applies: with lastReceived 1000, number 900 is
			// rejected (100 behind), while 500 is accepted as wrapped because it is more than 128
			// behind.
			if(p.sequenceNumberPresent && sequenceNumberLater(p.sequenceNumber, lastReceivedLowPriorityPacketNumber, encryptionKey == null)) {
				// It's not a duplicate packet, add it to the pool of received packets, if it isn't already there (safety
				// check in case we receive two copies of the same packet).
				debug("        lastReceivedLowPriorityPacketNumber == %d lastAckedLowPriorityPacketNumber == %d / lastSentLowPriorityPacketNumber == %d lastLowPriorityPacketNumberAcked == %d", lastReceivedLowPriorityPacketNumber, lastAckedLowPriorityPacketNumber, lastSentLowPriorityPacketNumber, lastLowPriorityPacketNumberAcked);

				// Make a list of all the packets that we have that are now in order
				// thanks to this new packet arriving.
				long highest_packet_index = lastReceivedLowPriorityPacketNumber;
				ArrayList<ConnectionlessPacket> in_order = new ArrayList<ConnectionlessPacket>();
				synchronized (receivedLowPriorityPackets) {
					// contains uses the sequence number comparator, so a second copy of the same
					// number is not added.
					if(!receivedLowPriorityPackets.contains(p))
						receivedLowPriorityPackets.add(p);
					
					// Entries at or below lastReceived can be present after a wrapped acceptance;
					// those less than half the 32-bit range behind are duplicates and force an
					// ACK.
					for(ConnectionlessPacket r : receivedLowPriorityPackets) {
						if(r.sequenceNumber <= lastReceivedLowPriorityPacketNumber) {
							// See if this is a duplicate of a packet we already received or just a late packet.
							// If this is a duplicate (and thus out of order), then we need to send an extra ACK because someone
							// isn't getting ours.
							if(lastReceivedLowPriorityPacketNumber - r.sequenceNumber < (window_mask>>1)) {
								debug("    duplicate of a packet we've received (window mask == %x, difference == %d)", window_mask, lastReceivedLowPriorityPacketNumber - r.sequenceNumber);
								send_ack_anyway = true;
							}
							
							if(lastReceivedLowPriorityPacketNumber < window_mask) {
								// still counting up, not wrapping
								continue;
							}
						}
						// The next expected number is masked, so after 0xffffffff the packet
						// numbered 0 is in order.
						if(r.sequenceNumber == ((highest_packet_index+1) & window_mask)) {
							in_order.add(r);
							highest_packet_index = r.sequenceNumber;
						}else {
							break;
						}
					}
					
					if(in_order.size()>0) {
						lastReceivedValidPacketTime = System.nanoTime();
						debug("        We have %d in order! (highest_packet_index == %d)", in_order.size(), highest_packet_index);
						// we've got some packets in the right order.
						synchronized (receivedLowPriorityPackets) {
							for(ConnectionlessPacket r : in_order) {
								receivedLowPriorityPackets.remove(r);
							}
						}
						lastReceivedLowPriorityPacketNumber = highest_packet_index;
					}
				}
				
				for(ConnectionlessPacket r : in_order) {
					processPayload(r);
				}
				
				// With nothing in order, an individual ACK lets the sender retire just this packet
				// while the gap stays open.
				if(in_order.isEmpty()) {
					// We received a packet out of order, unless this is a resend of something we received before, we will
					// need to ask the other system to resend.
					debug("Got a packet out of order, sending an individual ACK for it.");
					sendAck(false, false, p.sequenceNumber);
				}

				// Don't send an ack if there is already an outgoing packet also carrying one. Otherwise
				// the acks may step on each other.
				if(lastAckedLowPriorityPacketNumber < lastReceivedLowPriorityPacketNumber
						|| (lastAckedLowPriorityPacketNumber-lastReceivedLowPriorityPacketNumber) > LOW_PRIORITY_MAX_INFLIGHT_PACKETS
						|| in_order.isEmpty()
						|| send_ack_anyway
						) {
					// Recorded before sending; sendPacket records and stores it again because this
					// ACK is cumulative.
					lastAckedLowPriorityPacketNumber = lastReceivedLowPriorityPacketNumber;
					sendAck(false, true, lastReceivedLowPriorityPacketNumber);
				} else {
					debug("Not sending ACK because an outgoing packet took care of that. %d vs %d", lastAckedLowPriorityPacketNumber, lastReceivedLowPriorityPacketNumber);
				}
			}
			else if(p.sequenceNumberPresent) {
				// This was an agressively resent packet
				Log.info(LOG_ID, "Received duplicate low priority packet %d", p.sequenceNumber);
				// A duplicate is answered with the last acknowledged number rather than the last
				// received one.
				sendAck(false, true, lastAckedLowPriorityPacketNumber);
			}
		}

		debug("processIncomingPacket(%s) ----------------", p);
	}

	/**
	 * Storing the peer's position lets resendPackets know after a restart which numbers to reload
	 * from disk.
	 */
	private void processHighPriorityAck(ConnectionlessPacket p) {
		debug("    processHighPriorityAck(%s)", p);
		lastHighPriorityPacketNumberAcked = p.ackedNumber;
		longTermStorage.store(getClass(), LAST_HP_PACKET_NUMBER_ACKED, lastHighPriorityPacketNumberAcked);

		final long ack_number = p.ackedNumber;
		
		// Pass this ACK to the sending layer.
		synchronized(outgoingPacketQueue) {
			// Cumulative removes every queued entry whose number is at or below the ACK; otherwise
			// only entries with exactly that number.
			if(p.ackCumulative) {
				Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator();
				while (itr.hasNext()) {
					ConnectionlessPacket r = itr.next();
					if(r.sequenceNumber <= ack_number) {
						itr.remove();
					}
				}
			} else {
				Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator();
				while (itr.hasNext()) {
					ConnectionlessPacket r = itr.next();
					if(r.sequenceNumber == ack_number) {
						itr.remove();
					}
				}
			}
		}
	}

	private void processLowPriorityAck(ConnectionlessPacket p) {
		debug("    processLowPriorityAck(%s)", p);
		final boolean small_window = false;
		// Special case, make sure we're not off by so much that we can't get synchronized again.
		lastLowPriorityPacketNumberAcked = p.ackedNumber;
		longTermStorage.store(getClass(), LAST_LP_PACKET_NUMBER_ACKED, lastLowPriorityPacketNumberAcked);
		// Example: lastSent 40, ACK 55 puts lastSent at 55, so the next low priority packet gets
		// 56.
		if(lastLowPriorityPacketNumberAcked > lastSentLowPriorityPacketNumber) {
			if(small_window && lastLowPriorityPacketNumberAcked - lastSentLowPriorityPacketNumber > LOW_PRIORITY_MAX_INFLIGHT_PACKETS) {
				// We won't accept this ACK, it's in the future.
				return;
			} else {
				debug("        We've gotten out of sync with the low priority packet numbers");
				lastSentLowPriorityPacketNumber = lastLowPriorityPacketNumberAcked;
			}
		}
		
		// A pure cumulative ACK after a long time without valid packets: the packet numbers may have drifted.
		if(!p.sequenceNumberPresent && p.ackCumulative && System.nanoTime() - lastReceivedValidPacketTime > 60l*1000000000) {
			// Check the earliest low priority packet in our queue
			final long earliest_packet_in_queue = getEarliestPacketNumberInQueue(false);
			if(earliest_packet_in_queue != -1) {
				// With low priority packets still queued, the send counter drops back to what the
				// peer acknowledged.
				if(p.ackedNumber < lastSentLowPriorityPacketNumber) {
					Log.info(LOG_ID, "%s: We seem to have dropped low priority packets on the floor. Correcting last sent from %d to %d", logTag, lastSentLowPriorityPacketNumber, p.ackedNumber);
					lastSentLowPriorityPacketNumber = p.ackedNumber;
				}
			}
			else {
				// We just got an ACK, but we have no packets for them!
				if(p.ackedNumber < earliest_packet_in_queue)
				{
					Log.info(LOG_ID, "%s: We seem to have dropped low priority packets on the floor. Earliest packet we have is %d but %d was just acked.", logTag, lastSentLowPriorityPacketNumber, p.ackedNumber);
					renumberLowPriorityPackets(p.ackedNumber);
				}
			}
		}
		
		final long ack_number = p.ackedNumber;

		// Pass this ACK to the sending layer.
		synchronized(outgoingPacketQueue) {
			if(p.ackCumulative) {
				debug("        Cumulative ACK, retiring packets < %d.", ack_number);
				
				Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator();
				while(itr.hasNext()) {
					ConnectionlessPacket r = itr.next();
					// With small_window false this is ack >= number, so every queued entry
					// numbered at or below the ACK is removed.
					if(sequenceNumberEqualOrLater(ack_number, r.sequenceNumber, small_window)) {
						itr.remove();
					}
				}
			}else {
				debug("        Retiring packet %d", ack_number);
				
				Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator();
				while(itr.hasNext()) {
					ConnectionlessPacket r = itr.next();
					if(r.sequenceNumber == ack_number) {
						itr.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Shifts queued low priority numbers down so the earliest becomes ackedNumber. Example:
	 * earliest 120, acked 100: difference 20, packets 120 and 121 become 100 and 101, and lastSent
	 * becomes 100. A difference of zero or less changes nothing.
	 */
	private void renumberLowPriorityPackets(long ackedNumber) {
		debug("renumberLowPriorityPackets(%d)", ackedNumber);
		synchronized(outgoingPacketQueue) {
			final long earliest = getEarliestPacketNumberInQueue(false);
			if(earliest == -1) {
				Log.error(LOG_ID, "%s: Odd, renumberLowPriorityPackets(%d) was called, but there are no low priority packets in the queue", logTag, ackedNumber);
				return;
			}

			final long difference = earliest - ackedNumber;
			if(difference <= 0) {
				Log.error(LOG_ID, "%s: Odd, renumberLowPriorityPackets(%d) was called, but the difference between it and the earliest packet we have the send queue is %d", logTag, ackedNumber, difference);
				return;
			}
			
			for(ConnectionlessPacket p : outgoingPacketQueue) {
				if(p.priority == false && p.sequenceNumberPresent) {
					p.sequenceNumber -= difference;
				}
			}
			
			lastSentLowPriorityPacketNumber = ackedNumber;
		}
	}

	/**
	 * Small window: a is later if ahead by under 128, or if b is ahead by more than 128 (a
	 * wrapped). Otherwise plain a > b.
	 */
	private final boolean sequenceNumberLater(long a, long b, boolean smallWindow)
	{
		if(smallWindow) {
			return (a>b && (a-b)<LOW_PRIORITY_MAX_INFLIGHT_PACKETS) || (b-a)>LOW_PRIORITY_MAX_INFLIGHT_PACKETS;
		} else {
			return a>b;
		}
	}
	
	/**
	 * Same test as sequenceNumberLater, but equal numbers also count.
	 */
	private final boolean sequenceNumberEqualOrLater(long a, long b, boolean smallWindow)
	{
		if(a==b)
			return true;
		if(smallWindow) {
			return (a>b && (a-b)<LOW_PRIORITY_MAX_INFLIGHT_PACKETS) || (b-a)>LOW_PRIORITY_MAX_INFLIGHT_PACKETS;
		} else {
			return a>b;
		}
	}

	/**
	 * An empty, unnumbered packet is not queued by sendPacket, so each ACK is transmitted once and
	 * never resent.
	 */
	private void sendAck(boolean priority, boolean cumulative, long packetNumber) {
		debug("sendAck(%b, %b, %d)", priority, cumulative, packetNumber);
		ConnectionlessPacket p = new ConnectionlessPacket();
		p.ackPresent = true;
		p.ackCumulative = cumulative;
		p.ackedNumber = packetNumber;
		p.priority = priority;
		p.sequenceNumberPresent = false;
		p.timestampPresent = false;
		p.payload = new byte[0];
		p.bigSequenceNumberWindow = true;
		sendPacket(p);
	}

	/**
	 * Numbers the packet if it is marked numbered or has a payload, queues it, records ACK state,
	 * and transmits at once unless the queue is too full or too old.
	 */
	private long sendPacket(ConnectionlessPacket p)
	{
		debug("sendPacket(%s)", p);
		p.firstTransmitTime = System.nanoTime();
		p.lastTransmitTime = p.firstTransmitTime;
		p.transmitCount = 0;

		if(p.priority) {
			if(p.sequenceNumberPresent || (p.payload != null && p.payload.length>0)) {
				p.sequenceNumberPresent = true;
				p.bigSequenceNumberWindow = true;
				synchronized (outgoingPacketQueue) {
					// Masked to 32 bits: 0xffffffff is followed by 0. The new value is stored
					// before the packet is queued.
					lastSentHighPriorityPacketNumber = (lastSentHighPriorityPacketNumber + 1) & 0xffffffffl;
					longTermStorage.store(getClass(), LAST_SENT_HP_PACKET_NUMBER, lastSentHighPriorityPacketNumber);
					p.sequenceNumber = lastSentHighPriorityPacketNumber;
					outgoingPacketQueue.add(p);
				}

				// The file is written and its contents and directory synced before the first
				// transmission, so a reloadable copy exists for every number sent.
				if(highPriorityDirectory != null) {
					// We store any packet, who knows how long the other system will take to get set up.
					final File file = new File(highPriorityDirectory+ "/" + p.sequenceNumber + ".packet");
					try(FileOutputStream out = new FileOutputStream(file);){
						p.store(out);
						out.flush();
						out.getFD().sync();
						FileUtils.fsyncDirectory(file);
					}catch(Exception|Error ex) {
						Log.error(LOG_ID, ex);
					}
				}
			}
			
			if(p.ackPresent && p.ackCumulative) {
				lastAckedHighPriorityPacketNumber = p.ackedNumber;
				longTermStorage.store(getClass(), LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER, lastAckedHighPriorityPacketNumber);
			}
		}else {
			// Give a sequence number to the packet
			if(p.sequenceNumberPresent || (p.payload != null && p.payload.length>0)) {
				synchronized (outgoingPacketQueue) {
					p.bigSequenceNumberWindow = true;
					lastSentLowPriorityPacketNumber = wrapLowPrioritySequenceNumber(lastSentLowPriorityPacketNumber+1);
					longTermStorage.store(getClass(), LAST_SENT_LP_PACKET_NUMBER, lastSentLowPriorityPacketNumber);
					p.sequenceNumber = lastSentLowPriorityPacketNumber;
					debug("Assigning low priority packet number %d", p.sequenceNumber);
					outgoingPacketQueue.add(p);
				}
			}

			// Piggy-backs our in-order position onto an outgoing numbered packet when it is ahead
			// of what we last acknowledged.
			if(p.sequenceNumberPresent) {
				synchronized (outgoingPacketQueue) {
					// Conditionally piggy-back an ACK.
					if(lastAckedLowPriorityPacketNumber < lastReceivedLowPriorityPacketNumber) {
						p.ackPresent = true;
						p.ackedNumber = lastReceivedLowPriorityPacketNumber;
					}
				}
			}
			
			if(p.ackPresent && p.ackCumulative) {
				debug("Recording the last acked low priority packet number");
				lastAckedLowPriorityPacketNumber = p.ackedNumber;
				longTermStorage.store(getClass(), LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER, lastAckedLowPriorityPacketNumber);
				debug("Recording finished.");
			}
		}

		debug("sendPacket: sending the packet");
		
		// A numbered packet is held back when more than 128 entries are queued, counting both
		// priorities, or the oldest queued packet was first sent over 10 seconds ago; it stays
		// queued for resendPackets.
		boolean recent = true;
		if(p.sequenceNumberPresent) {
			int out_count;
			synchronized (outgoingPacketQueue) {
				out_count = outgoingPacketQueue.size();
			}

			if(out_count>0) {
				// Hold the packet back if too many are in flight or the oldest one is stale.
				if(out_count > LOW_PRIORITY_MAX_INFLIGHT_PACKETS)
					recent = false;
				else {
					synchronized (outgoingPacketQueue) {
						if(!outgoingPacketQueue.isEmpty() && System.nanoTime() - outgoingPacketQueue.getFirst().firstTransmitTime > 10l*1000000000)
							recent = false;
					}
				}
			}
		}

		debug("sendPacket(%s): recent == %b", p, recent);
		
		if(recent) {
			transmitPacket(p, true);
		}

		debug("sendPacket(%s) finished", p);
		return p.sequenceNumber;
	}

	/**
	 * The flag is constant true, so this always masks to 32 bits: 0x100000000 becomes 0.
	 */
	private long wrapLowPrioritySequenceNumber(long sequenceNumber)
	{
		final long window_mask;
		final boolean big_sequence_number_window = true;
		window_mask = big_sequence_number_window ? 0xffffffffl : 0xffl;
		return sequenceNumber & window_mask;
	}

	/**
	 * Transmit time and count are updated before encoding, so a failed send still counts as an
	 * attempt; lastSentTrafficTime moves only after a successful write.
	 */
	private void transmitPacket(ConnectionlessPacket p, boolean incrementRetryCount) {
		try {
			debug("transmitPacket(%s, %b)", p, incrementRetryCount);
			log("Transmitting packet %s", p);
			p.lastTransmitTime = System.nanoTime();
			if(incrementRetryCount) {
				p.transmitCount++;
			}
			byte data[] = p.getDatagramData(encryptionCipher, macCalculator);
			
			if(data.length < 1500) {
				// small packets over UDP
				int index = 0;
				// Round robin: with two destinations and unitIndex 1, this send uses index 1 and
				// the next uses 0.
				synchronized(unitIndexLock) {
					index = unitIndex;
					unitIndex = (unitIndex +1) % unitAddresses.length;
				}
				connectionManager.sendDatagram(unitAddresses[index], unitPorts[index], data, bindSendingToEthernetAddress);
			}else {
				// large packets over the ad-hoc TCP connection, prefixed with their length
				if(adHocConnection == null || adHocConnection.isClosed()) {
					int index = 0;
					synchronized(unitIndexLock) {
						index = unitIndex;
						unitIndex = (unitIndex +1) % unitAddresses.length;
					}
					debug("Creating the ad-hoc TCP connection to %s:%d.", unitAddresses[index], unitPorts[index]);
					adHocConnection = connectionManager.getConnection(unitAddresses[index], unitPorts[index], bindSendingToEthernetAddress);
				}
				OutputStream out = adHocConnection.getOutputStream();
				// The 4-byte length prefix lets the receiver split datagrams on the stream.
				byte size[] = new byte[4];
				Utilities.storeInt(size, 0, true, data.length);
				out.write(size);
				out.write(data);
				Log.info(LOG_ID, "    wrote %d bytes over the ad-hoc connection.", data.length);
			}

			lastSentTrafficTime = System.nanoTime();
		}catch(Exception|Error ex) {
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Returns null when the file for that number is missing or unreadable.
	 */
	ConnectionlessPacket readPacket(long i) {
		try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(highPriorityDirectory + "/" + i + ".packet")))) {
			return new ConnectionlessPacket(in);
		}catch(Exception|Error ex) {
			Log.error(LOG_ID, ex);
			return null;
		}
	}

	/**
	Sends packets down the network layer. Should always be called on a timer.
	*/
	public void resendPackets(boolean retryImmediately)
	{
		// Check if we are missing any high priority packets and try to load them from disk if we think we should resend them.
		if(highPriorityDirectory != null && lastHighPriorityPacketNumberAcked < lastSentHighPriorityPacketNumber) {
			boolean do_not_have_them_all = true;
			synchronized (outgoingPacketQueue) {
				for(ConnectionlessPacket p : outgoingPacketQueue) {
					debug("    considering %s", p);
					if(p.priority && p.sequenceNumberPresent && p.sequenceNumber == lastHighPriorityPacketNumberAcked+1) {
						do_not_have_them_all = false;
						break;
					}
				}
				if(do_not_have_them_all) {
					debug("Do not have all the high priority packets. ");
					HashSet<Long> packets_we_have = new HashSet<Long>();
					for(ConnectionlessPacket p : outgoingPacketQueue) {
						if(p.priority && p.sequenceNumberPresent) {
							packets_we_have.add(p.sequenceNumber);
						}
					}
					// Reads each missing number from the peer's position up to our last sent one
					// and appends the packets found on disk.
					for(long i = lastHighPriorityPacketNumberAcked+1; i<=lastSentHighPriorityPacketNumber; i++) {
						if(!packets_we_have.contains(i)) {
							// Try to load the packet from disk.
							ConnectionlessPacket p = readPacket(i);
							if(p != null) {
								if(!outgoingPacketQueue.contains(p))
									outgoingPacketQueue.addLast(p);
								else
									Log.error(LOG_ID, "Unable to read high priority packet %d from disk!", i);
							}
						}
					}
				}
			}
		}
		
		// Copy the current packet queue so that we can modify the order and we don't need to hold
		// locks while we send out packets.
		// We need to remove low priority packets that are stuck in a resend loop.
		final ArrayList<ConnectionlessPacket> queue;
		// Low priority packets sent more than 32 times are dropped and the rest renumbered from
		// the first one's number. Example: 10, 11, 12 with 11 past the limit gives 10 and 11, and
		// lastSent drops by one.
		synchronized (outgoingPacketQueue) {
			if(outgoingPacketQueue.isEmpty()) 
				return;
			
			int removed = 0;
			long sn = -1;
			Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator();
			while (itr.hasNext()) {
				ConnectionlessPacket p = itr.next();
				if(p.priority) {
					// We keep high priority packets, those numbers aren't allowed to change.
				} else {
					// Low priority packets are renumbered.
					if(sn == -1) sn = p.sequenceNumber;
					if(p.transmitCount > 32) {
						itr.remove();
						removed++;
					} else {
						p.sequenceNumber = sn;
						sn = wrapLowPrioritySequenceNumber(sn + 1);
					}
				}
			}
			if(removed  > 0) {
				lastSentLowPriorityPacketNumber -= removed;
			}

			if(outgoingPacketQueue.isEmpty()) {
				if(System.nanoTime() - lastReceivedTrafficTime <  30l*1000000000) {
					debug("No packets to resend");
				}
				return;
			}
			
			queue = new ArrayList<ConnectionlessPacket>(outgoingPacketQueue);
		}
		
		Collections.sort(queue, sendingPacketComparator);
		debug("resendPackets: after sorting, the packets are %s", queue);
		
		final long now = System.nanoTime();
		
		// It's been a while, there could be something weird going on, let's try resending the first packet.
		final long cutoff = 10l*60*1000000000;
		// With nothing received for 10 minutes and the first packet first sent over 10 minutes
		// ago, only that packet is sent, as a probe.
		if(now - lastReceivedTrafficTime > cutoff && now - queue.get(0).firstTransmitTime > cutoff) {
			debug("resendPackets:    It's been a while since things were acked, so we're resenting the first packet (%s)", queue.get(0));
			transmitPacket(queue.get(0), true);
			return;
		}
		
		debug("resendPackets:    resending packets. (queue.size() == %d)", queue.size());
		log("resending packets.");
		
		int resent_low_priority_packets = 0;
		
		if(!retryImmediately) {
			long transmit_window;
			// After 5 seconds without incoming traffic, the wait grows with the transmit count of
			// the first high and low priority packets in sorted order.
			if(now - lastReceivedTrafficTime >= 5l*1000000000) {
				int high_priority_transmit_count = -1;
				int low_priority_transmit_count = -1;
				for(ConnectionlessPacket p : queue) {
					if(p.priority) {
						if(high_priority_transmit_count == -1) high_priority_transmit_count = p.transmitCount;
					}else {
						if(low_priority_transmit_count == -1) low_priority_transmit_count = p.transmitCount;
					}
					if(high_priority_transmit_count != -1 && low_priority_transmit_count != -1)
						break;
				}
				
				// If we've been sitting idle for a while, increase the time between re-sending.
				final long high_priority_transmit_window;
				final long low_priority_transmit_window;
				// High: min(40, max(1, n(n-3))) times 15 s; low: max(1, m(m-1)) times 2 s; the
				// smaller wins. Example: n 5 gives 150 s, m 3 gives 12 s, so 12 s. A missing
				// priority keeps -1: 60 s high, 4 s low.
				high_priority_transmit_window = Math.min(20*2, Math.max(1, high_priority_transmit_count*(high_priority_transmit_count-3)))*15l*1000000000;
				low_priority_transmit_window = Math.max(1, low_priority_transmit_count*(low_priority_transmit_count-1))*2l*1000000000;
				transmit_window = Math.min(high_priority_transmit_window, low_priority_transmit_window);
			}else {
				// While traffic is fresh, the wait is half a second per queued packet, up to 10
				// seconds: 4 queued gives 2 seconds.
				transmit_window = Math.min(20, outgoingPacketQueue.size())*500l*1000000;
			}

			// Stops at the first packet not yet due, so later ones wait for the next pass; low
			// priority resends are capped at 128 per pass.
			for(ConnectionlessPacket p : queue) {
				if(p.priority) {
					if(now - p.lastTransmitTime > transmit_window) {
						transmitPacket(p, true);
					}else {
						break;
					}
				} else {
					if(now - p.lastTransmitTime > transmit_window && resent_low_priority_packets < LOW_PRIORITY_MAX_INFLIGHT_PACKETS) {
						transmitPacket(p, true);
						resent_low_priority_packets++;
					}else {
						break;
					}
				}
			}
		} else {
			// Resend everything that hasn't been sent in a while.
			for(ConnectionlessPacket p : queue) {
				if(p.priority) {
					if(p.timeSinceLastSent() > 50l*1000000) {
						transmitPacket(p, false);
					}
				} else {
					if(p.timeSinceLastSent() > 50l*1000000 && resent_low_priority_packets < LOW_PRIORITY_MAX_INFLIGHT_PACKETS) {
						transmitPacket(p, false);
						resent_low_priority_packets++;
					}
				}
			}
		}

		debug("resendPackets: done");
	}
	
	static class FirstTimeComparator implements Comparator<ConnectionlessPacket> {
		@Override
		public int compare(ConnectionlessPacket a, ConnectionlessPacket b) {
			long diff = a.firstTransmitTime - b.firstTransmitTime;
			if(diff < 0)
				return -1;
			if(diff == 0)
				return 0;
			return -1; 
		}
	}
	
	/**
	 * Different priorities, or two unnumbered packets, fall through to first transmit time.
	 */
	static class PacketSendOrderComparator implements Comparator<ConnectionlessPacket> {
		@Override
		public int compare(ConnectionlessPacket a, ConnectionlessPacket b) {
			if(a.priority == b.priority) {
				if(a.sequenceNumberPresent && b.sequenceNumberPresent)
				{
					if(a.sequenceNumber < b.sequenceNumber)
						return -1;
					else if(a.sequenceNumber > b.sequenceNumber)
						return 1;
					else
						return 0;
				}
				else if(a.sequenceNumberPresent)
					return -1;
				else if(b.sequenceNumberPresent)
					return 1;
			}
			long diff = a.firstTransmitTime - b.firstTransmitTime;
			if(diff < 0)
				return -1;
			if(diff == 0)
				return 0;
			return 1; 
		}
	}
	
	/**
	 * Returns the first match in queue order, not the smallest number; -1 means none, which no
	 * masked number can equal.
	 */
	private long getEarliestPacketNumberInQueue(boolean priority) {
		synchronized (outgoingPacketQueue) {
			for(ConnectionlessPacket p : outgoingPacketQueue) {
				if(p.priority == priority) {
					return p.sequenceNumber;
				}
			}
			return -1;
		}
	}
	

	/**
	 * Empty payloads, such as ACKs and pings, are not parsed.
	 */
	private void processPayload(final ConnectionlessPacket p) {
		if(p.payload == null || p.payload.length == 0) {
			return;
		}
		
		// The task points the shared proxy stream at this payload, then calls the inherited
		// readPacket to parse it; errors are logged so one bad payload does not stop the queue.
		packetWorkQueue.submit(this, new Runnable() {
			@Override
			public void run() {
				debug("    processPayload(%s)", p);
				try(ByteArrayInputStream is = new ByteArrayInputStream(p.payload); ){
					proxyInputStream.setBuffer(is);
					readPacket();
				}catch(Exception|Error ex) {
					Log.error(LOG_ID, ex);
				}
			}
		});
		
	}

	@Override
	public void startPacket(int identifier) throws IOException {
		// writeByte keeps only the low 8 bits, so the 0x0100 priority flag never reaches the
		// payload and only steers finishPacket.
		packetBuffer.reset();
		out.writeByte(identifier);
	}

	@Override
	public void finishPacket(int identifier) throws IOException {
		out.flush();
		ConnectionlessPacket packet = new ConnectionlessPacket();
		
		// Bit 0x0100 selects the high priority stream, which also carries a timestamp in seconds
		// since the epoch.
		if((identifier & 0x0100)==0x0100) {
			// high priority packet
			packet.timestamp = System.currentTimeMillis()/1000;
			packet.timestampPresent = true;
			packet.priority = true;
		}else {
			// low priority packet
			packet.priority = false;
		}
		
		packet.sequenceNumberPresent = true;
		// The payload is a copy, so resetting the buffer next does not affect the queued packet.
		packet.payload = packetBuffer.toByteArray();
		packetBuffer.reset();
		sendPacket(packet);
	}

	static class SequenceNumberComparator implements Comparator<ConnectionlessPacket> {
		@Override
		public int compare(ConnectionlessPacket a, ConnectionlessPacket b) {
			return (int)(a.sequenceNumber - b.sequenceNumber);
		}
	}
	
	public void setHighPriorityDisplayDriverProtocol(EmbededDisplayDriverProtocol ddp, int which) {
		// which must be 0 to 15; the shared connection log is passed on.
		highPriorityDisplayDriverProtocol[which] = ddp;
		ddp.setConnectionLog(connectionLog);
	}
	
	public void setHighPrioritySchedulerProtocol(EmbededSchedulerProtocol sp, int which) {
		highPrioritySchedulerProtocol[which] = sp;
		sp.setConnectionLog(connectionLog);
	}
	
	public void setHighPriorityLibrarianProtocol(EmbededLibrarianProtocol lp) {
		highPriorityLibrarianProtocol = lp;
		lp.setConnectionLog(connectionLog);
	}
	
	public void setHighPrioritySourceProtocol(EmbededSourceProtocol sp) {
		highPrioritySourceProtocol = sp;
		sp.setConnectionLog(connectionLog);
	}
	
	public void setHighPriorityInfoProtocol(EmbededInfoProtocol ip) {
		highPriorityInfoProtocol = ip;
		ip.setConnectionLog(connectionLog);
	}
	
	/**
	 * Replaces the first destination port; used by unit tests.
	 */
	public void setDestinationPortForTesting(int port) {
		// Writes into the array given to the constructor; storage keys were already built from the
		// original port.
		unitPorts[0] = port;
	}
	
	/**
	 * -1 selects the highest supported version. Embedded protocols must be set before this call to
	 * receive the input stream.
	 */
	public void	connect(int protocolVersion) {
		int pv = protocolVersion==-1?getMaxProtocolVersion():protocolVersion;
		
		connect(new FakeConnection(), in, out, pv, false);
		if(highPriorityLibrarianProtocol != null)
			highPriorityLibrarianProtocol.setInput(in, pv);
		for(EmbededDisplayDriverProtocol p : highPriorityDisplayDriverProtocol) {
			if(p != null)
				p.setInput(in, pv);
		}
		if(highPrioritySourceProtocol != null)
			highPrioritySourceProtocol.setInput(in, pv);
		if(highPriorityInfoProtocol != null)
			highPriorityInfoProtocol.setInput(in, out, pv);
		for(EmbededSchedulerProtocol p : highPrioritySchedulerProtocol) {
			if(p != null)
				p.setInput(in, pv);
		}
		
		// A cumulative ACK plus an empty unnumbered packet tells the peer where we stand; a packet
		// with neither number nor ACK is answered by processIncomingPacket with an ACK.
		sendAck(false, true, lastReceivedLowPriorityPacketNumber);
		ConnectionlessPacket p = new ConnectionlessPacket();
		p.priority = false;
		p.sequenceNumberPresent = false;
		p.payload = new byte[0];
		sendPacket(p);
	}

	/**
	 * Every message is logged at info level, prefixed with this instance's log tag.
	 */
	private final void debug(String format, Object... args) {
		Log.info(LOG_ID, logTag + ": " + format, args);
	}
}
