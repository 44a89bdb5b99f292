package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.protocols.carrier.CarrierControlPacket;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.MsgChangedNotifications;
import com.seltanex.protocols.carrier.MsgElectLeader;
import com.seltanex.protocols.carrier.MsgGoAheadAndLeave;
import com.seltanex.protocols.carrier.MsgImLeavingTheServerPool;
import com.seltanex.protocols.carrier.MsgImTheLeader;
import com.seltanex.protocols.carrier.MsgNewOrganization;
import com.seltanex.protocols.carrier.MsgOrganizationAssignments;
import com.seltanex.protocols.carrier.MsgRequestOrganizationAssignments;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.carrier.MsgUnitChanged;
import com.seltanex.protocols.carrier.MsgUserAccountChanged;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The server's place in the server pool. The pool's servers are the ServerState records of the
 * shared database; this server keeps a RemoteServer link to each other one (the one whose name
 * sorts first calls the other on port 2011), they vote for a leader every second, and the leader
 * assigns the organizations to the servers it reaches. A server with no other ServerState runs
 * alone: it is the leader, every organization is local and it is in charge of every unit.
 */
public class SolarNetCollaborator {
	private static final String LOG_ID = "COLLABORATOR";
	/** A leader record unchanged, or a peer vote, older than this is of a server that is gone. */
	private static final long LEADER_RECORD_LIFETIME = 10000;

	public volatile boolean debug = false;
	public volatile boolean leavingServerPool = false;
	public volatile ServerPoolServer leader;
	public String myHostname;

	private final ServerPoolServer me;
	/**
	 * Every other server of the pool by host name, in database order; this server has no entry of
	 * its own.
	 */
	private final LinkedHashMap<String, RemoteServer> peers = new LinkedHashMap<String, RemoteServer>();
	/**
	 * Includes this server's own record, which is where callers get their password from.
	 */
	private final HashMap<String, ServerState> states = new HashMap<String, ServerState>();
	private final HashMap<String, PeerHandler> handlers = new HashMap<String, PeerHandler>();
	/**
	 * Concurrent, since it is written by peer handlers and read without the monitor.
	 */
	private final Set<String> leavingPeers = ConcurrentHashMap.newKeySet();
	private final WaitLock goAhead = new WaitLock();
	/**
	 * The assignments and servers the leader last announced; assign compares its next result with
	 * them.
	 */
	private Map<String, String> announced = Collections.emptyMap();
	private Set<String> announcedServers = Collections.emptySet();
	/**
	 * Peers that have heard the current announcement.
	 */
	private final Set<String> told = new TreeSet<String>();
	/**
	 * The leader record as last seen, and the local time it was last seen to change.
	 */
	private String recordHost;
	private long recordTimestamp;
	private long recordChangedAt;
	/**
	 * Counts changes that keep the same holder while that holder is out of reach. Two or more mean
	 * the holder still writes the database while this server cannot reach it.
	 */
	private int recordChangesWhileHolderAway;

	/** A server of the pool: its host name, its address, and the password it takes from a caller. */
	@Entity(noClassnameStored = true)
	public static class ServerState {
		@Id public String name;
		public String address;
		public String password;
	}

	/** Which server leads the pool; the leader writes it again every second. */
	@Entity(noClassnameStored = true)
	public static class LeaderRecord {
		@Id public String id = "leader";
		public String hostname;
		public long timestamp;
	}

	public SolarNetCollaborator() {
		try {
			myHostname = InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
			// Without a local host name the server runs as "localhost".
			myHostname = "localhost";
		}
		me = new ServerPoolServer(myHostname);
		// Read from the primary, so records written just before are seen.
		for (ServerState s : SolarNetServer.getMorphiaDS().createQuery(ServerState.class).useReadPreference(ReadPreference.primary()).asList()) {
			states.put(s.name, s);
			if (s.name.equals(myHostname))
				continue;
			RemoteServer rs = new RemoteServer();
			rs.hostname = s.name;
			rs.server = new ServerPoolServer(s.name);
			peers.put(s.name, rs);
			handlers.put(s.name, new PeerHandler(rs));
		}
	}

	/**
	 * Alone, takes the lead and wakes the server up. In a pool, calls the peers, waits a while for
	 * the links, and starts the thread that votes, leads and assigns, and the hook that leaves the
	 * pool when the server stops.
	 */
	public void joinSolarNet() {
		// Alone, the server leads without a vote or a tick thread.
		if (peers.isEmpty()) {
			leader = me;
			saveLeaderRecord(myHostname);
			Log.info(LOG_ID, "%s leads the server pool alone", myHostname);
			SolarNetServer.wakeUp();
			return;
		}
		Log.info(LOG_ID, "%s joins the server pool with %s", myHostname, peers.keySet());
		for (RemoteServer rs : peers.values())
			callIfOurs(rs);
		// Voting starts only after every link has been waited for.
		for (RemoteServer rs : peers.values())
			rs.waitUntilConnected();
		Thread t = new Thread(() -> {
			while (true) {
				try {
					tick();
				} catch (Exception | Error ex) {
					Log.error(LOG_ID, ex);
				}
				Utilities.sleep(1000);
			}
		}, "SolarNetCollaborator");
		// A daemon, so this thread does not keep the JVM alive; the shutdown hook does the
		// leaving.
		t.setDaemon(true);
		t.start();
		Runtime.getRuntime().addShutdownHook(new Thread(this::leaveServerPool, "Leaving the server pool"));
	}

	/** Writes the leader record: the leader's name as of now, or none. */
	private static void saveLeaderRecord(String hostname) {
		LeaderRecord r = new LeaderRecord();
		r.hostname = hostname;
		r.timestamp = System.currentTimeMillis();
		SolarNetServer.getMorphiaDS().save(r);
	}

	/** Of the servers that may lead, the first by name. */
	static String chooseLeader(Collection<String> candidates) {
		// For example {"b", "a", "c"} gives "a"; no candidates gives null.
		return candidates.isEmpty() ? null : new TreeSet<String>(candidates).first();
	}

	/**
	 * Organization ID to server: an organization stays with its server while that server is in
	 * the pool, the others go to the server holding the fewest, and then organizations move from
	 * the server holding the most to the one holding the fewest until they differ by one at most
	 * (ties go to the first server by name).
	 */
	static Map<String, String> assignOrganizations(Collection<String> orgIDs, Map<String, String> current, Collection<String> servers) {
		// With orgs o1 to o5 all on A and servers A and B: A holds 5 and B 0. o5 moves to B, then
		// o4, and the loop stops at 3 and 2. No servers gives an empty map, so every organization
		// is unassigned.
		TreeMap<String, TreeSet<String>> held = new TreeMap<String, TreeSet<String>>();
		for (String s : servers)
			held.put(s, new TreeSet<String>());
		TreeMap<String, String> result = new TreeMap<String, String>();
		if (held.isEmpty())
			return result;
		TreeSet<String> free = new TreeSet<String>();
		for (String id : orgIDs) {
			String s = current.get(id);
			// An organization held by a server that is not in the list is free again.
			TreeSet<String> h = s != null ? held.get(s) : null;
			(h != null ? h : free).add(id);
		}
		for (String id : free)
			held.get(holding(held, false)).add(id);
		// Each move takes the last ID by order from the fullest server and narrows the gap by two.
		while (held.get(holding(held, true)).size() - held.get(holding(held, false)).size() > 1)
			held.get(holding(held, false)).add(held.get(holding(held, true)).pollLast());
		for (Map.Entry<String, TreeSet<String>> e : held.entrySet())
			for (String id : e.getValue())
				result.put(id, e.getKey());
		return result;
	}

	/** The first server holding the most (or the fewest) organizations. */
	private static String holding(TreeMap<String, TreeSet<String>> held, boolean most) {
		String found = null;
		for (Map.Entry<String, TreeSet<String>> e : held.entrySet()) {
			int n = e.getValue().size();
			// Strict comparisons keep the first server by name on a tie.
			if (found == null || (most ? n > held.get(found).size() : n < held.get(found).size()))
				found = e.getKey();
		}
		return found;
	}

	/**
	 * This server calls the peers whose name sorts after its own; the others call it. A link is
	 * made only once the last one has closed, so the handler waits in the queue for the new
	 * control channel.
	 */
	private void callIfOurs(RemoteServer rs) {
		// Skipped while leaving, when the peer's name sorts first or is the same, or while a link
		// exists or is being made. "alpha" calls "beta"; "beta" waits for the call.
		if (leavingServerPool || myHostname.compareTo(rs.hostname) >= 0 || rs.getControlChannel() != null || rs.tryingToConnect())
			return;
		// The handler is added before the call, so it is in place when the link comes up.
		rs.addCarrierControlListener(handlers.get(rs.hostname));
		rs.makeOutgoingConnection(states.get(rs.hostname), true, () -> linked(rs, "to"));
	}

	private void linked(RemoteServer rs, String direction) {
		rs.server.connected = true;
		leavingPeers.remove(rs.hostname);
		Log.info(LOG_ID, "Peer link %s %s is up", direction, rs.hostname);
	}

	/** A peer calling in: its host name, then this server's password from this server's record. */
	public void newConnection(ConnectionManagerConnection c) {
		try {
			// The caller has 30 s to send its name and password; the link itself has no timeout.
			c.setSoTimeout(30000);
			String name = FileUtils.readUTF(c.getInputStream());
			String password = FileUtils.readUTF(c.getInputStream());
			c.setSoTimeout(0);
			RemoteServer rs = peers.get(name);
			ServerState mine = SolarNetServer.getMorphiaDS().get(ServerState.class, myHostname);
			// An unknown name, a missing record of this server, or a wrong password closes the
			// connection.
			if (rs == null || mine == null || !Utilities.safeEquals(mine.password, password)) {
				Log.warn(LOG_ID, "Turned away %s (%s): not a server of the pool, or the wrong password", name, c.getRemoteAddress());
				c.close();
				return;
			}
			// Set for the handover and cleared in finally, even if the handover fails.
			rs.server.processingIncomingConnection = true;
			try {
				// The peer has called again: its last link is closed first (5 s at most).
				if (rs.getControlChannel() != null)
					rs.shutDownConnection();
				for (int i = 0; i < 50 && rs.getControlChannel() != null; i++)
					Utilities.sleep(100);
				rs.addCarrierControlListener(handlers.get(name));
				rs.newConnection(c, false);
				linked(rs, "from");
			} finally {
				rs.server.processingIncomingConnection = false;
			}
		} catch (Exception ex) {
			// Any failure closes the connection.
			Log.warn(LOG_ID, ex);
			c.close();
		}
	}

	/** The web front end's connection, served by a WebServerConnection. */
	public void newWebserverConnection(ConnectionManagerConnection c) {
		new WebServerConnection().newConnection(c);
	}

	private List<RemoteServer> reachablePeers() {
		ArrayList<RemoteServer> list = new ArrayList<RemoteServer>();
		for (RemoteServer rs : peers.values()) {
			if (rs.isReachable())
				list.add(rs);
		}
		return list;
	}

	private void sendToPeers(CarrierControlPacket msg) {
		for (RemoteServer rs : reachablePeers())
			rs.sendMessage(msg, true);
	}

	private ServerPoolServer server(String hostname) {
		if (myHostname.equals(hostname))
			return me;
		RemoteServer rs = peers.get(hostname);
		return rs != null ? rs.server : new ServerPoolServer(hostname);
	}

	/**
	 * Once a second: calls the peers, reads the leader's record, votes, and leads when every peer
	 * in reach votes for this server. A server that cannot reach the database, or sees the
	 * record's leader go on writing it while out of reach, goes dormant.
	 */
	private synchronized void tick() {
		List<RemoteServer> reachable = new ArrayList<RemoteServer>();
		// A link dropped here is made again on a later tick, by whichever side calls.
		for (RemoteServer rs : peers.values()) {
			if (rs.isReachable())
				reachable.add(rs);
			else if (rs.getControlChannel() != null)
				rs.shutDownConnection(); // a link without pings for a minute is dropped, to be made again
			else
				callIfOurs(rs);
		}
		LeaderRecord record;
		try {
			// If the record cannot be read, the server goes dormant and does not vote this tick.
			record = SolarNetServer.getMorphiaDS().get(LeaderRecord.class, "leader");
		} catch (Exception ex) {
			Log.error(LOG_ID, "The database is out of reach: ", ex);
			if (!SolarNetServer.dormant)
				SolarNetServer.goDormant();
			return;
		}
		String holder = record != null ? record.hostname : null;
		long now = System.currentTimeMillis();
		if (record == null || !Utilities.safeEquals(holder, recordHost) || record.timestamp != recordTimestamp) {
			// A change under a new holder resets the count. If holder B is out of reach and its
			// timestamp is seen to change twice more, the count reaches 2.
			recordChangesWhileHolderAway = Utilities.safeEquals(holder, recordHost) ? recordChangesWhileHolderAway + 1 : 0;
			recordHost = holder;
			recordTimestamp = record != null ? record.timestamp : 0;
			recordChangedAt = now;
		}
		// Away means the record names a server other than this one that is not among the peers in
		// reach.
		boolean holderAway = holder != null && !holder.equals(myHostname) && !hostnames(reachable).contains(holder);
		if (!holderAway)
			recordChangesWhileHolderAway = 0;
		// While a holder out of reach still writes fresh records (changed and stamped within 10
		// s), this server does not stand, so it cannot take over from a leader that is alive.
		boolean holderAlive = holderAway && now - recordChangedAt < LEADER_RECORD_LIFETIME && now - recordTimestamp < LEADER_RECORD_LIFETIME;
		boolean cutOff = holderAway && recordChangesWhileHolderAway >= 2;

		TreeSet<String> candidates = new TreeSet<String>();
		if (!leavingServerPool && !holderAlive)
			candidates.add(myHostname);
		for (RemoteServer rs : reachable) {
			MsgElectLeader v = rs.lastLeaderVote;
			// A peer stands only with a vote that is not out of date, is not shutting down, and
			// has not said it leaves.
			if (v != null && !v.outOfDate() && !v.shuttingDown && !leavingPeers.contains(rs.hostname))
				candidates.add(rs.hostname);
		}
		String choice = chooseLeader(candidates);
		boolean agreed = choice != null;
		// Every peer in reach must hold a current vote naming the choice; a peer that shuts down
		// does not block. With no peer in reach, any choice is agreed.
		for (RemoteServer rs : reachable) {
			MsgElectLeader v = rs.lastLeaderVote;
			if (v == null || v.outOfDate() || (!v.shuttingDown && !Utilities.safeEquals(v.leaderName, choice)))
				agreed = false;
		}
		MsgElectLeader vote = new MsgElectLeader();
		vote.stage = MsgElectLeader.STAGE_ELECT_LEADER;
		vote.timestamp = now;
		vote.leaderName = choice;
		vote.shuttingDown = leavingServerPool;
		sendToPeers(vote);

		// A leader keeps leading while it stays the choice, even before every vote agrees again.
		if (myHostname.equals(choice) && (agreed || leader == me)) {
			boolean led = leader == me;
			if (!led) {
				Log.info(LOG_ID, "%s leads the server pool", myHostname);
				for (RemoteServer rs : peers.values())
					rs.remoteIsLeader = false;
				leader = me;
			}
			sendToPeers(new MsgImTheLeader());
			try {
				saveLeaderRecord(myHostname);
			} catch (Exception ex) {
				Log.error(LOG_ID, "The database is out of reach: ", ex);
				// A leader that cannot write its record stops leading and goes dormant.
				leader = null;
				if (!SolarNetServer.dormant)
					SolarNetServer.goDormant();
				return;
			}
			// A new leader assigns from the next second on, when the peers have said what they hold.
			if (led)
				assign(reachable);
		} else if (leader == me || (leader != null && !hostnames(reachable).contains(leader.hostname))) {
			Log.info(LOG_ID, "%s no longer leads the server pool", leader.hostname);
			leader = null;
		}

		// Being cut off wins over waking up.
		if (cutOff) {
			if (!SolarNetServer.dormant)
				SolarNetServer.goDormant();
		} else if (leader != null) {
			if (SolarNetServer.dormant)
				SolarNetServer.wakeUp();
			// Asked once, for as long as the flag stays set.
			if (leader != me && !SolarNetServer.queriedAssignments) {
				peers.get(leader.hostname).sendMessage(new MsgRequestOrganizationAssignments(), true);
				SolarNetServer.queriedAssignments = true;
			}
		}
	}

	/**
	 * The leader's part: assigns the organizations to itself (unless it leaves) and to the peers
	 * in reach that have voted for it in the last 10 s, and tells them when the assignments or
	 * the servers change.
	 */
	private synchronized void assign(List<RemoteServer> reachable) {
		TreeSet<String> servers = new TreeSet<String>();
		if (!leavingServerPool)
			servers.add(myHostname);
		for (RemoteServer rs : reachable) {
			MsgElectLeader v = rs.lastLeaderVote;
			// A vote counts for 10 s after its own timestamp, read against this server's clock.
			if (v != null && System.currentTimeMillis() - v.timestamp < LEADER_RECORD_LIFETIME && !v.shuttingDown && !leavingPeers.contains(rs.hostname) && myHostname.equals(v.leaderName))
				servers.add(rs.hostname);
		}
		ArrayList<String> ids = new ArrayList<String>();
		HashMap<String, String> current = new HashMap<String, String>();
		for (Organization o : SolarNetServer.getOrganizations()) {
			ids.add(o.id.toString());
			if (o.assignedServer != null)
				current.put(o.id.toString(), o.assignedServer.hostname);
		}
		Map<String, String> next = assignOrganizations(ids, current, servers);
		// Unchanged: only peers that are new in reach are told. told is trimmed so that a peer
		// that drops and comes back hears again.
		if (next.equals(announced) && servers.equals(announcedServers)) {
			// A peer that has come into reach since hears the assignments as they stand.
			for (RemoteServer rs : reachable) {
				if (told.add(rs.hostname))
					announceAssignments(rs);
			}
			told.retainAll(hostnames(reachable));
			return;
		}
		for (Organization o : SolarNetServer.getOrganizations()) {
			String host = next.get(o.id.toString());
			// An organization missing from the result is left without a server.
			o.assignedServer = host != null ? server(host) : null;
			o.weAreTheAuthoritativeServer = isOrganizationLocal(o);
		}
		announced = next;
		announcedServers = servers;
		told.clear();
		told.addAll(hostnames(reachable));
		for (RemoteServer rs : reachable)
			announceAssignments(rs);
	}

	private static Set<String> hostnames(Collection<RemoteServer> servers) {
		TreeSet<String> names = new TreeSet<String>();
		for (RemoteServer rs : servers)
			names.add(rs.hostname);
		return names;
	}

	/** Sends the leader's assignments, one message for each server of the pool. */
	private synchronized void announceAssignments(RemoteServer rs) {
		// Every server gets a message, an empty list included, so a server learns when it holds
		// nothing.
		TreeMap<String, List<String>> byServer = new TreeMap<String, List<String>>();
		for (String s : announcedServers)
			byServer.put(s, new ArrayList<String>());
		for (Map.Entry<String, String> e : announced.entrySet())
			byServer.get(e.getValue()).add(e.getKey());
		for (Map.Entry<String, List<String>> e : byServer.entrySet()) {
			MsgOrganizationAssignments m = new MsgOrganizationAssignments();
			m.host = e.getKey();
			m.assignments = e.getValue();
			m.assignment = true;
			rs.sendMessage(m, true);
			Log.info(LOG_ID, "Told %s that %s has %s", rs.hostname, m.host, orgNames(m.assignments));
		}
	}

	private static List<String> orgNames(List<String> orgIDs) {
		ArrayList<String> names = new ArrayList<String>();
		for (String id : orgIDs) {
			Organization o = SolarNetServer.getOrganizationById(id);
			names.add(o != null ? o.name : id);
		}
		return names;
	}

	/**
	 * Leaves the pool when the server stops: the leader hands the organizations to the others
	 * and clears its record; any other server says it leaves and waits (10 s at most) for the
	 * leader's go-ahead.
	 */
	private void leaveServerPool() {
		boolean wasLeader;
		synchronized (this) {
			wasLeader = leader == me;
			leavingServerPool = true;
			Log.info(LOG_ID, "%s is leaving the server pool", myHostname);
			// leavingServerPool is already set, so the leader hands everything to the others, then
			// clears its record; with no holder named, the others may stand at once.
			if (wasLeader) {
				assign(reachablePeers());
				try {
					saveLeaderRecord(null);
				} catch (Exception ex) {
					Log.error(LOG_ID, ex);
				}
			}
		}
		try {
			// Stops taking connections before telling the peers it leaves.
			SolarNetServer.stopAcceptingConnections();
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		}
		MsgImLeavingTheServerPool m = new MsgImLeavingTheServerPool();
		m.hostname = myHostname;
		sendToPeers(m);
		// The wait ends at the first go-ahead from any peer, or after 10 s.
		if (!wasLeader && leader != null)
			goAhead.waitUntilFinished(10000);
		Log.info(LOG_ID, "%s has left the server pool", myHostname);
	}

	/** A random server of the pool in reach, this one included unless it is dormant or leaving. */
	public ServerPoolServer getRandomServer() {
		ArrayList<ServerPoolServer> list = new ArrayList<ServerPoolServer>();
		// Alone, this server is always in the list, even when dormant.
		if (peers.isEmpty() || (!SolarNetServer.dormant && !leavingServerPool))
			list.add(me);
		for (RemoteServer rs : reachablePeers()) {
			if (!leavingPeers.contains(rs.hostname))
				list.add(rs.server);
		}
		return list.isEmpty() ? null : list.get(new Random().nextInt(list.size()));
	}

	public boolean isOrganizationLocal(Organization org) {
		ServerPoolServer s = org.assignedServer;
		// Alone, every organization is local.
		return peers.isEmpty() || (s != null && myHostname.equals(s.hostname));
	}

	public boolean isUnitAuthoritative(Asset unit) {
		return peers.isEmpty() || (unit.organization != null && isOrganizationLocal(unit.organization));
	}

	/** A dormant server leads nothing and is in charge of no organization. */
	public synchronized void goDormant() {
		Log.info(LOG_ID, "%s is dormant", myHostname);
		if (leader == me)
			leader = null;
		for (Organization o : SolarNetServer.getOrganizations()) {
			if (o.assignedServer == me) {
				o.assignedServer = null;
				o.weAreTheAuthoritativeServer = false;
			}
		}
		// Cleared, so the next assign announces again.
		announced = Collections.emptyMap();
	}

	/** Closes the sessions of the Command Center clients (port 2006) and of the clients on port 2001. */
	public static void killSolarNetConnections() {
		ArrayList<ClientCarrierConnection> clients;
		// Each list is copied under its lock and disposed outside it, so dispose does not run
		// while the list is iterated.
		synchronized (SolarNetServer.clientConnections) {
			clients = new ArrayList<ClientCarrierConnection>(SolarNetServer.clientConnections);
		}
		for (ClientCarrierConnection c : clients)
			c.dispose();
		ArrayList<ClientConnection> sessions;
		synchronized (ClientConnection.clients) {
			sessions = new ArrayList<ClientConnection>(ClientConnection.clients);
		}
		for (ClientConnection c : sessions)
			c.dispose();
	}

	public void notifyPeersOfstatusMessageChange() {
		sendToPeers(new MsgSetStatusMessage(SolarNetStatusMessageCenter.message));
	}

	public void weCreatedAUnit(Asset unit) {
		unitChanged(unit, false);
	}

	public void weChangedAUnit(Asset unit) {
		unitChanged(unit, true);
	}

	private void unitChanged(Asset unit, boolean update) {
		// A unit with no organization is not announced.
		if (unit.organization == null)
			return;
		MsgUnitChanged m = new MsgUnitChanged();
		m.orgID = unit.organization.id.toString();
		m.unitID = unit.getMongoID();
		m.assetType = unit.getAssetTypeID();
		m.update = update;
		sendToPeers(m);
	}

	public void weCreatedAnOrganization(Organization org) {
		organizationChanged(org, false);
	}

	public void weUpdatedAnOrganization(Organization org) {
		organizationChanged(org, true);
	}

	private void organizationChanged(Organization org, boolean update) {
		MsgNewOrganization m = new MsgNewOrganization();
		m.orgID = org.id.toString();
		m.update = update;
		sendToPeers(m);
	}

	public void weUpdatedAnAccount(Organization org, UserAccount account) {
		MsgUserAccountChanged m = new MsgUserAccountChanged();
		// Without an organization, the account's own organization ID is sent.
		m.orgID = org != null ? org.id.toString() : account.organizationID;
		m.accountID = account.id.toString();
		m.update = true;
		sendToPeers(m);
	}

	public void changedNotifications(String[] unitIDs) {
		MsgChangedNotifications m = new MsgChangedNotifications();
		m.unitIDs = unitIDs;
		sendToPeers(m);
	}

	/** A peer's news, on its control channel. */
	private final class PeerHandler extends CarrierControlPacketHandler {
		private final RemoteServer rs;

		PeerHandler(RemoteServer rs) {
			this.rs = rs;
		}

		@Override
		public void electLeader(MsgElectLeader msg) {
			// Kept as the peer's current vote; tick and assign read it.
			rs.lastLeaderVote = msg;
		}

		@Override
		public void imTheLeader(MsgImTheLeader msg) {
			// When a new leader says so, this server tells it what it holds (assignment false), so
			// the leader can keep those organizations in place.
			if (leader != rs.server) {
				Log.info(LOG_ID, "%s leads the server pool", rs.hostname);
				for (RemoteServer other : peers.values())
					other.remoteIsLeader = false;
				rs.remoteIsLeader = true;
				leader = rs.server;
				MsgOrganizationAssignments m = new MsgOrganizationAssignments();
				m.host = myHostname;
				m.assignments = new ArrayList<String>();
				for (Organization o : SolarNetServer.getOrganizations()) {
					if (o.assignedServer == me)
						m.assignments.add(o.id.toString());
				}
				rs.sendMessage(m, true);
			}
		}

		@Override
		public void requestOrganizationAssignments(MsgRequestOrganizationAssignments msg) {
			// Only the leader answers.
			if (leader == me)
				announceAssignments(rs);
		}

		@Override
		public void organizationAssignments(MsgOrganizationAssignments msg) {
			if (!msg.assignment) {
				// What a peer holds, told to its new leader: kept where this leader knows no better.
				for (String id : msg.assignments) {
					Organization o = SolarNetServer.getOrganizationById(id);
					// Kept only by the leader, and only for organizations it has not assigned.
					if (leader == me && o != null && o.assignedServer == null)
						o.assignedServer = server(msg.host);
				}
				return;
			}
			Log.info(LOG_ID, "%s says %s has %s", rs.hostname, msg.host, orgNames(msg.assignments));
			for (String id : msg.assignments) {
				// An organization this server does not know yet is created first, so that it can
				// be assigned.
				if (SolarNetServer.getOrganizationById(id) == null)
					SolarNetServer.organizationCreated(new ObjectId(id));
				Organization o = SolarNetServer.getOrganizationById(id);
				o.assignedServer = server(msg.host);
				o.weAreTheAuthoritativeServer = isOrganizationLocal(o);
			}
		}

		@Override
		public void leaving(MsgImLeavingTheServerPool msg) {
			Log.info(LOG_ID, "%s is leaving the server pool", msg.hostname);
			// A leaving peer is no candidate and gets no organizations; a new link with it clears
			// the mark.
			leavingPeers.add(msg.hostname);
			if (leader == me) {
				// Reassigns without the peer before giving it the go-ahead.
				assign(reachablePeers());
				MsgGoAheadAndLeave m = new MsgGoAheadAndLeave();
				m.hostname = msg.hostname;
				rs.sendMessage(m, true);
			}
		}

		@Override
		public void goAheadAndLeave(MsgGoAheadAndLeave msg) {
			goAhead.finish(true);
		}

		@Override
		public void newOrganization(MsgNewOrganization msg) {
			if (msg.update)
				SolarNetServer.organizationUpdated(new ObjectId(msg.orgID));
			else if (SolarNetServer.getOrganizationById(msg.orgID) == null)
				SolarNetServer.organizationCreated(new ObjectId(msg.orgID));
		}

		@Override
		public void unitChanged(MsgUnitChanged msg) {
			Log.info(LOG_ID, "%s: %s", rs.hostname, msg);
			if (msg.update)
				SolarNetServer.unitModified(msg.unitID, msg);
			else if (SolarNetServer.getAsset(msg.unitID) == null)
				SolarNetServer.unitCreated(SolarNetServer.getOrganizationById(msg.orgID), msg.unitID, msg.assetType);
		}

		@Override
		public void userAccountChanged(MsgUserAccountChanged msg) {
			// Accounts are read from the database whenever they are used; nothing here keeps one.
			Log.info(LOG_ID, "%s changed the account %s", rs.hostname, msg.accountID);
		}

		@Override
		public void notificationsChanged(MsgChangedNotifications msg) {
			for (String id : msg.unitIDs) {
				Asset a = SolarNetServer.getAsset(id);
				if (a == null)
					continue;
				// The conditions are read from the database outside the lock and swapped in under
				// it.
				List<NotificationCondition> stored = a.storedNotificationConditions();
				synchronized (a.notificationConditions) {
					a.notificationConditions.clear();
					a.notificationConditions.addAll(stored);
				}
			}
		}

		@Override
		public void statusMessage(MsgSetStatusMessage msg) {
			SolarNetStatusMessageCenter.reloadCurrentStatus();
		}
	}
}
