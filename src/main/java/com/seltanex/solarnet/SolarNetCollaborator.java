package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.util.FileUtils;

import java.net.InetAddress;
import java.util.ArrayList;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The server's place in the server pool. This server runs alone: it is the leader, every
 * organization is local and it is in charge of every unit, so there is no other server to tell of
 * changes and peers that call in are turned away.
 */
public class SolarNetCollaborator {
	private static final String LOG_ID = "COLLABORATOR";

	public volatile boolean debug = false;
	public volatile boolean leavingServerPool = false;
	public volatile ServerPoolServer leader;
	public String myHostname;

	/** A server of the pool and the password it gives when it calls in. */
	@Entity(noClassnameStored = true)
	public static class ServerState {
		@Id public String name;
		public String address;
		public String password;
	}

	/** Which server leads the pool, since when. */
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
			myHostname = "localhost";
		}
	}

	/** Takes the lead of the pool and wakes the server up. */
	public void joinSolarNet() {
		leader = new ServerPoolServer(myHostname);
		LeaderRecord r = new LeaderRecord();
		r.hostname = myHostname;
		r.timestamp = System.currentTimeMillis();
		SolarNetServer.getMorphiaDS().save(r);
		Log.info(LOG_ID, "%s leads the server pool alone", myHostname);
		SolarNetServer.wakeUp();
	}

	/** A peer calling in (its host name, then the pool password) is turned away. */
	public void newConnection(ConnectionManagerConnection c) {
		try {
			c.setSoTimeout(30000);
			Log.warn(LOG_ID, "Turned away the peer %s (%s): this server runs alone", FileUtils.readUTF(c.getInputStream()), c.getRemoteAddress());
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
		} finally {
			c.close();
		}
	}

	/** The web front end's connection, served by a WebServerConnection. */
	public void newWebserverConnection(ConnectionManagerConnection c) {
		new WebServerConnection().newConnection(c);
	}

	public ServerPoolServer getRandomServer() {
		return leader;
	}

	public boolean isOrganizationLocal(Organization org) {
		return true;
	}

	public boolean isUnitAuthoritative(Asset unit) {
		return true;
	}

	public void goDormant() {
		Log.info(LOG_ID, "%s is dormant", myHostname);
	}

	/** Closes the sessions of the Command Center clients. */
	public static void killSolarNetConnections() {
		ArrayList<ClientCarrierConnection> clients;
		synchronized (SolarNetServer.clientConnections) {
			clients = new ArrayList<ClientCarrierConnection>(SolarNetServer.clientConnections);
		}
		for (ClientCarrierConnection c : clients)
			c.dispose();
	}

	public void notifyPeersOfstatusMessageChange() {
	}

	public void weCreatedAUnit(Asset unit) {
	}

	public void weChangedAUnit(Asset unit) {
	}

	public void weCreatedAnOrganization(Organization org) {
	}

	public void weUpdatedAnAccount(Organization org, UserAccount account) {
	}

	public void changedNotifications(String[] unitIDs) {
	}
}
