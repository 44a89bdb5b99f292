/*
 * Runs one Command Center client's connection on its own thread: it reads the carrier login and
 * answers it, then runs the carrier protocol until the link ends. After login a control channel
 * serves requests through the inner Requests handler. Opening a channel starts either a
 * ClientConnection for the account or a PeerConnection to a permitted unit. While running, the
 * connection is listed in SolarNetServer.clientConnections, and a debug log document records the
 * session from login to close along with lines the client sends.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierChannelInUse;
import com.seltanex.protocols.carrier.CarrierConnectToUnit;
import com.seltanex.protocols.carrier.CarrierControlPacket;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierNoSuchUnit;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.CarrierRegistrationSucceeded;
import com.seltanex.protocols.carrier.MsgDebug;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;
import com.seltanex.protocols.carrier.MsgLogDebugInfo;
import com.seltanex.protocols.carrier.MsgRevisionNotes;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.bson.types.ObjectId;

/**
 * A Command Center client on port 2006: its carrier login, then the carrier with its control
 * channel. Channels the client opens carry its SolarNet session (no unit) or a unit's.
 */
public class ClientCarrierConnection extends Thread {
	private static final String LOG_ID = "CARRIER_CLIENT";

	private final ConnectionManagerConnection connection;
	private final CarrierProtocol carrier = new CarrierProtocol();
	/**
	 * Null until login succeeds, so send drops any packet before that.
	 */
	private volatile CarrierControlProtocol control;
	/**
	 * Set by login and null after a failed one; the Requests handlers use it freely because the
	 * control channel starts only after success.
	 */
	private volatile UserAccount account;
	/**
	 * Created at a successful login and given its finish time when run ends; null otherwise.
	 */
	private SolarNetDebugLog debugLog;

	public ClientCarrierConnection(DirectConnectionManager cm, ConnectionManagerConnection c) {
		connection = c;
		setName("CarrierClient " + c.getRemoteAddress());
	}

	@Override
	public void run() {
		try {
			// A failed login ends the thread, and finally still closes the connection.
			if (!login())
				return;
			carrier.setLoggingTag(account.username + ": ");
			carrier.connect(connection, false);
			// The control channel is built on the carrier after connect, and starts before the
			// connection is listed or sent anything.
			control = new CarrierControlProtocol(carrier, true);
			control.addListener(new Requests());
			control.start();
			// Listed only once the control channel runs, so status messages sent to listed clients
			// have a channel to go on.
			synchronized (SolarNetServer.clientConnections) {
				SolarNetServer.clientConnections.add(this);
			}
			// The current status message goes out at once instead of waiting for the next change.
			sendStatusMessage(SolarNetStatusMessageCenter.getCurrentMessage());
			// Blocks, serving the channels until the link closes or fails.
			carrier.run();
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
		} finally {
			// Cleanup runs on failure too: the connection leaves the list, the carrier and socket
			// close, and a debug log gets its finish time.
			synchronized (SolarNetServer.clientConnections) {
				SolarNetServer.clientConnections.remove(this);
			}
			dispose();
			connection.close();
			if (debugLog != null) {
				debugLog.dateFinished = System.currentTimeMillis();
				debugLog.save();
			}
		}
	}

	/** Answers the client's login; true when it logged in. */
	private boolean login() throws IOException {
		// readLogin yields the organization name, the username, the password, and a fourth field
		// that is only logged.
		String[] login = CarrierProtocol.readLogin(connection.getInputStream());
		Organization org = SolarNetServer.getOrganizationByName(login[0]);
		account = org != null ? org.authenticate(login[1], login[2]) : null;
		MsgLoginResponse r = new MsgLoginResponse();
		r.success = account != null;
		if (account != null) {
			r.account = account.getAccountMessage();
			String address = connection.getRemoteAddress();
			// The remote address is host and port joined by a colon; cutting at the last colon
			// keeps just the host part.
			InetAddress client = InetAddress.getByName(address.substring(0, address.lastIndexOf(':')));
			new LoginRecord(account, client).save();
			debugLog = new SolarNetDebugLog();
			debugLog.orgName = org.name;
			debugLog.username = account.username;
			debugLog.dateStarted = System.currentTimeMillis();
			debugLog.clientAddress = client;
			debugLog.save();
			Log.info(LOG_ID, "%s.%s logged in from %s with %s", org.name, account.username, address, login[3]);
		} else {
			// The explanation tells a missing organization apart from a bad username or password.
			r.explanation = org == null ? "No such organization" : "Bad username or password";
		}
		// The response is sent whether or not the login succeeded.
		CarrierProtocol.sendLoginResponse(connection.getOutputStream(), r);
		return r.success;
	}

	public void sendStatusMessage(SolarNetStatusMessageCenter.StatusMessage message) {
		send(new MsgSetStatusMessage(message));
	}

	public void dispose() {
		carrier.dispose();
	}

	private void send(CarrierControlPacket p) {
		try {
			// Send failures are logged and not thrown, so a broken link never ends a handler.
			if (control != null)
				control.send(p);
		} catch (IOException ex) {
			Log.warn(LOG_ID, ex);
		}
	}

	private final class Requests extends CarrierControlPacketHandler {
		/** A channel for the client's SolarNet session (no unit) or for a unit. */
		@Override
		public void connectToUnit(CarrierConnectToUnit msg) {
			RemoteConnection session;
			// A null unitID asks for the account's own SolarNet session.
			if (msg.unitID == null) {
				session = new ClientConnection(account);
			} else {
				Asset unit = SolarNetServer.getAsset(msg.unitID);
				// Accounts that can create organizations reach any unit with an organization;
				// others need the unit in their organization and permitted to them. Missing,
				// organization-less and forbidden units all get the same CarrierNoSuchUnit reply.
				if (unit == null || unit.organization == null || (!account.canCreateOrganizations && (unit.organization != account.organization || !account.isUnitPermitted(msg.unitID)))) {
					CarrierNoSuchUnit r = new CarrierNoSuchUnit();
					r.unitID = msg.unitID;
					send(r);
					return;
				}
				session = new PeerConnection(null, unit.organization, unit);
			}
			// The session starts only if the channel ID is free; otherwise the client gets
			// CarrierChannelInUse and no session runs.
			if (carrier.registerChannel(session.getProtocol(), msg.channelID)) {
				send(new CarrierRegistrationSucceeded(msg));
				session.start();
			} else {
				CarrierChannelInUse r = new CarrierChannelInUse();
				r.channel = msg.channelID;
				send(r);
			}
		}

		@Override
		public void logDebugInfo(MsgLogDebugInfo msg) {
			// Lines are stored only while a debug log exists, that is after a successful login.
			if (debugLog != null)
				new SolarNetDebugLogLine(debugLog.id, msg.logMessage).save();
		}

		@Override
		public void getDebugLogs(MsgGetDebugLogs msg) {
			// Only superusers may read debug logs; others get no reply at all.
			if (!account.isSuperUser)
				return;
			MsgDebugLog r = new MsgDebugLog();
			// With a logID the reply carries that log's lines in date order joined by newlines;
			// without one it lists logs started at or after msg.window, newest first.
			if (msg.logID != null) {
				StringBuilder b = new StringBuilder();
				for (SolarNetDebugLogLine l : SolarNetServer.getMorphiaDS().createQuery(SolarNetDebugLogLine.class).filter("logID =", new ObjectId(msg.logID)).order("date").asList())
					b.append(l.line).append('\n');
				r.log = b.toString();
			} else {
				r.list = new ArrayList<MsgDebugLog.LogDescription>();
				for (SolarNetDebugLog l : SolarNetServer.getMorphiaDS().createQuery(SolarNetDebugLog.class).filter("dateStarted >=", msg.window).order("-dateStarted").asList())
					r.list.add(new MsgDebugLog.LogDescription(l));
			}
			send(r);
		}

		@Override
		public void termsAndConditions(MsgSetTermsAndConditions msg) {
			// Agreeing records the account's agreement; a superuser sending new, non-query terms
			// publishes them stamped with the current time. Either way the reply carries the
			// latest terms.
			if (msg.agree) {
				account.agreeToTermsOfService(msg);
			} else if (!msg.query && msg.terms != null && account.isSuperUser) {
				TermsAndConditions t = new TermsAndConditions();
				t.smartzone = msg.smartzone;
				t.terms = msg.terms;
				t.publicationDate = System.currentTimeMillis();
				SolarNetServer.getMorphiaDS().save(t);
			}
			TermsAndConditions t = TermsAndConditions.getLatest(msg.smartzone);
			msg.query = false;
			msg.terms = t != null ? t.terms : null;
			msg.termsPublicationDate = t != null ? t.publicationDate : 0;
			// agreed is true when no terms exist or the account agreed at or after publication; an
			// agreement at 100 against terms published at 120 gives false.
			msg.agreed = t == null || (msg.smartzone ? account.agreedToSmartzoneTermsOfServiceDate : account.agreedToTermsOfServiceDate) >= t.publicationDate;
			send(msg);
		}

		@Override
		public void revisionNotes(MsgRevisionNotes msg) {
			// Acknowledging stamps the account's last-seen time; a superuser setting notes stores
			// a new release. The reply always carries the latest notes and the last-seen time.
			if (msg.acknowledgeNotes) {
				account.lastSawCommandCenterReleaseNotes = System.currentTimeMillis();
				account.save();
			} else if (msg.setNotes && account.isSuperUser) {
				ReleaseNotes n = new ReleaseNotes();
				n.version = msg.version;
				n.notes = msg.notes;
				n.date = System.currentTimeMillis();
				SolarNetServer.getMorphiaDS().save(n);
			}
			ReleaseNotes n = ReleaseNotes.getLatest();
			msg.query = false;
			msg.version = n != null ? n.version : null;
			msg.notes = n != null ? n.notes : null;
			msg.lastSeenDate = account.lastSawCommandCenterReleaseNotes;
			send(msg);
		}

		@Override
		public void debug(MsgDebug msg) {
			if (!account.isSuperUser)
				return;
			StringBuilder b = new StringBuilder();
			try {
				// Each requested action appends its output to one report returned in msg.result;
				// an IOException skips the later actions and its text is appended instead.
				if (msg.dumpAllStacks) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					FileUtils.writeAllStackTraces(out);
					b.append(out.toString());
				}
				if (msg.regenerateInterchangeReports) {
					SolarNetServer.regenerateInterchangeUnitReports();
					b.append("Regenerated the interchange reports.\n");
				}
				if (msg.checkForDuplicateSolarcomms) {
					HashMap<String, Asset> seen = new HashMap<String, Asset>();
					for (Asset a : SolarNetServer.getUnits()) {
						// HashMap.put returns the unit stored earlier under the same SolarComm ID,
						// so a non-null result is a duplicate; units A and B sharing ID X give the
						// line "X: A, B". Units without an ID are skipped.
						Asset other = a.getSolarCommID() != null ? seen.put(a.getSolarCommID(), a) : null;
						if (other != null)
							b.append(a.getSolarCommID()).append(": ").append(other.getLoggingID()).append(", ").append(a.getLoggingID()).append('\n');
					}
				}
			} catch (IOException ex) {
				b.append(ex);
			}
			msg.result = b.toString();
			send(msg);
		}
	}
}
