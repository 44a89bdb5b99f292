/*
 * Serves one client's SolarNet session: control requests on channel 4 go to Requests and the
 * message library on channel 5 to LibraryRequests. A port 2001 client logs in during run through
 * the secure protocol's password lookup and is then added to clients; a carrier client arrives
 * already authenticated and is logged in by the constructor. The session keeps a current
 * organization and library, switched by setOrganization, and Librarian forwards that library's
 * changes to the client. Most requests check the account's permission flags, answer refusals with
 * MsgResponse, and see only the units that units() returns.
 */
package com.seltanex.solarnet;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgAuthenticate;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgFont;
import com.seltanex.protocols.solarnetcontrol.MsgGetLogs;
import com.seltanex.protocols.solarnetcontrol.MsgGetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgRequestReconnect;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.GpsPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * A client's SolarNet session: the control protocol (channel 4) and the organization's message
 * library (channel 5). A client on port 2001 logs in to the session with organization, user and
 * password; a Command Center client runs it on a carrier channel after its carrier login.
 */
public class ClientConnection extends RemoteConnection {
	private static final String LOG_ID = "CLIENT";

	public static final SolarNetLibrarian[] SNL_NULL_ARRAY = new SolarNetLibrarian[0];

	/** The sessions of the clients logged in on port 2001. */
	static final ArrayList<ClientConnection> clients = new ArrayList<ClientConnection>();

	/** Hears of changes to a library the session shows. */
	public interface SolarNetLibrarian {
		/**
		 * Called when the library changes as a whole, as opposed to one message being added or
		 * removed.
		 */
		public void notifyOfLibraryChange(ObjectId libraryID);

		public void notifyOfNewMessage(SolarNetLibrary library, Sequence message);

		public void notifyOfMessageDeletion(SolarNetLibrary library, String name);
	}

	/**
	 * Null for a carrier session; the socket login in run happens only when it is set.
	 */
	private final ConnectionManagerConnection connection;
	private final EmbededLibrarianProtocol librarian;
	private final Librarian librarianListener = new Librarian();
	/**
	 * Set by loggedIn, in the constructor or after the login in run; every request handler relies
	 * on it.
	 */
	private volatile UserAccount account;
	/**
	 * Changed together with library by setOrganization; the session listens to that library while
	 * it is current.
	 */
	private volatile Organization organization;
	private volatile SolarNetLibrary library;

	/** A client on port 2001; start() takes its login. */
	public ClientConnection(Reconnector cm, ConnectionManagerConnection c) {
		this(new SecureProtocol(cm, true, false), c, null);
	}

	/** A client already logged in, whose session the caller joins to a carrier channel. */
	public ClientConnection(UserAccount account) {
		this(new SecureProtocol(), null, account);
	}

	private ClientConnection(SecureProtocol protocol, ConnectionManagerConnection c, UserAccount account) {
		super(protocol);
		connection = c;
		// The library protocol runs on channel 5 of the same secure protocol and is registered
		// with it.
		librarian = new EmbededLibrarianProtocol(protocol, 5);
		protocol.setSolarNetLibrarianProtocol(librarian);
		librarian.addListener(new LibraryRequests());
		control.addListener(new Requests());
		// A carrier session is logged in at once; a port 2001 client waits for its login in run.
		if (account != null)
			loggedIn(account);
	}

	@Override
	protected void run() {
		if (connection != null) {
			// The one-element array lets the lambda pass the account it found out to run.
			UserAccount[] login = new UserAccount[1];
			try {
				// The lookup returns the stored password only for an enabled, undeleted user in an
				// enabled organization, and null otherwise. A failed login comes back as an
				// IOException, which ends run without adding the client.
				protocol.accept(connection, SolarNetServer.solarnetCollaborator.myHostname, (org, user) -> {
					Organization o = SolarNetServer.getOrganizationByName(org);
					login[0] = o != null && o.enabled ? o.findUserByUsername(user) : null;
					return login[0] != null && login[0].enabled && !login[0].deleted ? login[0].password : null;
				});
			} catch (IOException ex) {
				Log.info(LOG_ID, "Login from %s failed: %s", connection.getRemoteAddress(), ex.getMessage());
				return;
			}
			// loggedIn runs only after accept returns, so login[0] holds the account the lookup
			// checked.
			loggedIn(login[0]);
			synchronized (clients) {
				clients.add(this);
			}
		}
		// Both kinds of session then run the base protocol loop.
		super.run();
	}

	/** Drops a client on port 2001: its session ends as when the client leaves. */
	public void dispose() {
		connection.close();
	}

	private void loggedIn(UserAccount acct) {
		account = acct;
		setOrganization(acct.organization, acct.library);
		Log.info(LOG_ID, "%s.%s logged in", organization.name, acct.username);
	}

	private void setOrganization(Organization org, SolarNetLibrary lib) {
		// The listener leaves the old library before it joins the new one, so the session never
		// hears changes from two libraries.
		if (library != null)
			library.removeListener(librarianListener);
		organization = org;
		// A null library falls back to the organization's own library.
		library = lib != null ? lib : org.library;
		library.addListener(librarianListener);
	}

	@Override
	protected void closed() {
		// Removes the session from clients and stops library callbacks to a closed session.
		super.closed();
		synchronized (clients) {
			clients.remove(this);
		}
		if (library != null)
			library.removeListener(librarianListener);
	}

	/** The units of the current organization the account may see. */
	private List<Asset> units() {
		// In the account's own organization the account's unit list applies; in another
		// organization every unit is listed, copied so removeIf leaves the organization's list
		// intact. Deleted units are dropped either way.
		List<Asset> l = organization == account.organization ? account.getUnits(false) : new ArrayList<Asset>(organization.getUnitList());
		l.removeIf(Asset::isDeleted);
		return l;
	}

	private Asset unit(String unitID) {
		// Looking up through units() makes a deleted or unseen unit yield null, which the handlers
		// treat as missing or forbidden.
		for (Asset a : units()) {
			if (a.getMongoID().equals(unitID))
				return a;
		}
		return null;
	}

	private void refuse(String reason) {
		MsgResponse r = new MsgResponse();
		r.success = false;
		r.reason = reason;
		send(r);
	}

	/**
	 * One group per visible unit, holding only the conditions this account owns on it.
	 */
	private MsgSetNotifications notifications() {
		MsgSetNotifications m = new MsgSetNotifications();
		for (Asset a : units()) {
			MsgSetNotifications.NotificationGroup g = new MsgSetNotifications.NotificationGroup();
			g.addUnit(a.getMongoID());
			for (NotificationCondition c : a.getNotificationConditions()) {
				if (account.id.equals(c.userAccountId))
					g.add(c.getNotification());
			}
			m.addNotifications(g);
		}
		m.finalize();
		return m;
	}

	private MsgOrganizationList.Organization describe(Organization o) {
		MsgOrganizationList.Organization d = new MsgOrganizationList.Organization();
		d.id = o.id.toString();
		d.name = o.name;
		d.comment = o.comment;
		d.enabled = o.enabled;
		d.enterprise = o.enterprise;
		d.ntcip = o.ntcipEnabled;
		// Falls back to the collaborator's leader when the organization has no assigned server;
		// masterServer is null when neither exists.
		ServerPoolServer s = o.assignedServer != null ? o.assignedServer : SolarNetServer.solarnetCollaborator.leader;
		d.masterServer = s != null ? s.hostname : null;
		// unitCount includes deleted units, and the active and connected counts are taken over
		// every unit, deleted ones too.
		for (Asset a : o.getUnitList()) {
			d.unitCount++;
			if (!a.isDeleted())
				d.undeletedUnitCount++;
			if (a.isActive())
				d.activeUnitCount++;
			if (a.isConnected())
				d.connectedUnitCount++;
		}
		return d;
	}

	private final class Requests extends SolarNetControlPacketHandler {
		@Override
		public void authenticate(MsgAuthenticate msg) {
			// A successful authentication switches the session to that account with its
			// organization and library.
			Organization org = SolarNetServer.getOrganizationByName(msg.organization);
			UserAccount acct = org != null ? org.authenticate(msg.username, msg.password) : null;
			MsgResponse r = new MsgResponse();
			r.success = acct != null;
			r.reason = acct != null ? null : org == null ? "No Such Organization" : "Bad Username or Password";
			if (acct != null) {
				loggedIn(acct);
				r.account = acct.getAccountMessage();
			}
			send(r);
		}

		@Override
		public void getUnitList(MsgGetUnitList msg) {
			ArrayList<MsgUnitList.Unit> list = new ArrayList<MsgUnitList.Unit>();
			for (Asset a : units()) {
				MsgUnitList.Unit u = new MsgUnitList.Unit();
				u.id = a.getMongoID();
				u.name = a.getName();
				u.connectionType = a.assetInfo.connectionType;
				u.connectionAddress = a.getConnectionAddress();
				u.password = a.assetInfo.password;
				u.description = a.getDescription();
				list.add(u);
			}
			MsgUnitList r = new MsgUnitList();
			r.units = list.toArray(new MsgUnitList.Unit[list.size()]);
			send(r);
		}

		@Override
		public void createUnit(MsgCreateUnit msg) {
			// Creating and changing units needs unit configuration rights or superuser status.
			if (!account.canConfigureUnit && !account.isSuperUser) {
				refuse("You may not configure units.");
				return;
			}
			// An existing unit may be changed only if it is visible in this session; a null or
			// empty id means creation.
			if (msg.id != null && !msg.id.isEmpty() && unit(msg.id) == null) {
				refuse("No such unit.");
				return;
			}
			// A new unit without an organization goes to the session's current organization.
			if (msg.organization == null)
				msg.organization = organization.id.toString();
			boolean reassign = account.canCreateOrganizations;
			// Asset type 2 goes to ArrowBoard, 4 to Camera and any other value to MessageBoard;
			// only the last two get the reassignment flag and the account.
			Asset a = msg.assetType == 2 ? ArrowBoard.createOrModify(msg) : msg.assetType == 4 ? Camera.createOrModify(msg, reassign, account) : MessageBoard.createOrModify(msg, reassign, account);
			// The reply echoes the request with the unit's ID, so a client that created a unit
			// learns its ID.
			msg.id = a.getMongoID();
			send(msg);
		}

		@Override
		public void deleteUnit(MsgDeleteUnit msg) {
			Asset a = unit(msg.unitID);
			if (a == null || (!account.canConfigureUnit && !account.isSuperUser)) {
				refuse("You may not delete this unit.");
				return;
			}
			// Deletion only marks the unit deleted and inactive, saves it and tells the other
			// servers.
			a.assetInfo.deleted = true;
			a.assetInfo.active = false;
			a.assetInfo.save();
			a.notifyCollaboratorOfChange();
			SolarNetLog.log(organization, account, a, LogEntry.TAG_UNIT, "Deleted unit %s", a.getName());
			send(msg);
		}

		@Override
		public void getUserList(MsgGetUserList msg) {
			ArrayList<MsgUserAccount> list = new ArrayList<MsgUserAccount>();
			for (UserAccount u : organization.getUserAccounts()) {
				// Ordinary users see only their own account; account managers and superusers see
				// every undeleted account.
				if (!u.deleted && (account.canCreateAccounts || account.isSuperUser || u.id.equals(account.id)))
					list.add(u.getAccountMessage());
			}
			MsgUserList r = new MsgUserList();
			r.users = list.toArray(new MsgUserAccount[list.size()]);
			send(r);
		}

		@Override
		public void createAccount(MsgCreateAccount msg) {
			// Users may always edit their own account, which keeps the permission rules below.
			boolean own = account.id.toString().equals(msg.id);
			if (!account.canCreateAccounts && !account.isSuperUser && !own) {
				refuse("You may not change user accounts.");
				return;
			}
			boolean admin = account.canCreateAccounts || account.isSuperUser;
			// Each permission holds only if the editor has it or is an admin: a user without
			// canCreateMessages editing themselves can't gain it whatever msg asks. Superuser and
			// organization rights need the editor to hold exactly those, and only admins set unit
			// restrictions.
			UserAccount u = organization.addUser(msg.id, msg.enabled, msg.deleted, msg.username, msg.password, msg.fullName, msg.email,
				admin && msg.canCreateAccounts, (admin || account.canCreateMessages) && msg.canCreateMessages,
				(admin || account.canScheduleMessages) && msg.canScheduleMessages, (admin || account.canConfigureUnit) && msg.canConfigureUnit,
				account.isSuperUser && msg.isSuperUser, account.canCreateOrganizations && msg.canCreateOrganizations,
				admin ? msg.unitRestrictionList : null, msg.notificationWindowMillis);
			// addUser returns null when the username is taken.
			if (u == null) {
				refuse("The user name " + msg.username + " is taken.");
				return;
			}
			SolarNetLog.log(organization, account, LogEntry.TAG_ADMIN, "Changed the account of %s", u.username);
			SolarNetServer.solarnetCollaborator.weUpdatedAnAccount(organization, u);
			msg.id = u.id.toString();
			// The password is cleared before the message is echoed back.
			msg.password = null;
			send(msg);
		}

		@Override
		public void deleteUser(MsgDeleteUserAccount msg) {
			UserAccount u = organization.findUserById(msg.accountID);
			if (u == null || (!account.canCreateAccounts && !account.isSuperUser)) {
				refuse("You may not delete this account.");
				return;
			}
			// The account is marked deleted and disabled, saved and sent to the other servers, not
			// removed.
			u.deleted = true;
			u.enabled = false;
			u.save();
			SolarNetLog.log(organization, account, LogEntry.TAG_ADMIN, "Deleted the account of %s", u.username);
			SolarNetServer.solarnetCollaborator.weUpdatedAnAccount(organization, u);
			send(msg);
		}

		@Override
		public void getOrganizationList(MsgGetOrganizationList msg) {
			ArrayList<MsgOrganizationList.Organization> list = new ArrayList<MsgOrganizationList.Organization>();
			// Accounts that can create organizations see all of them; others see only their own.
			for (Organization o : account.canCreateOrganizations ? SolarNetServer.getOrganizations() : new Organization[] { account.organization })
				list.add(describe(o));
			MsgOrganizationList r = new MsgOrganizationList();
			r.organizations = list.toArray(new MsgOrganizationList.Organization[list.size()]);
			send(r);
		}

		@Override
		public void createOrganization(MsgCreateOrganization msg) {
			if (!account.canCreateOrganizations) {
				refuse("You may not manage organizations.");
				return;
			}
			Organization o;
			// A null or empty id creates an organization; otherwise the named one is changed.
			if (msg.id == null || msg.id.isEmpty()) {
				o = SolarNetServer.createOrganization(msg);
			} else {
				o = SolarNetServer.getOrganizationById(msg.id);
				if (o == null) {
					refuse("No such organization.");
					return;
				}
				// A rename to a name another organization already holds is refused.
				Organization other = SolarNetServer.getOrganizationByName(msg.name);
				if (other != null && other != o) {
					refuse("The organization name " + msg.name + " is taken.");
					return;
				}
				// The old standardized name is read before the rename so its key can leave the
				// name index; the swap happens under the map's lock.
				String oldName = o.getStandardizedName();
				o.name = msg.name;
				o.comment = msg.comment;
				o.enabled = msg.enabled;
				o.enterprise = msg.enterprise;
				o.save();
				synchronized (SolarNetServer.organizationsByName) {
					SolarNetServer.organizationsByName.remove(oldName);
					SolarNetServer.organizationsByName.put(o.getStandardizedName(), o);
				}
				SolarNetServer.solarnetCollaborator.weUpdatedAnOrganization(o);
			}
			SolarNetLog.log(o, account, LogEntry.TAG_ADMIN, "Changed organization %s", o.name);
			msg.id = o.id.toString();
			send(msg);
		}

		@Override
		public void setCurrentOrganization(MsgSetCurrentOrganization msg) {
			Organization o = SolarNetServer.getOrganizationById(msg.organization);
			if (o == null || (!account.canCreateOrganizations && o != account.organization)) {
				refuse("You may not work on this organization.");
				return;
			}
			// Returning to the account's own organization restores the account's library; any
			// other uses that organization's library.
			setOrganization(o, o == account.organization ? account.library : o.library);
			send(msg);
		}

		@Override
		public void setCurrentUnit(MsgSetCurrentUnit msg) {
			Asset a = unit(msg.unitID);
			// A unit that is not visible is passed on as null and reported as not connected.
			ClientConnection.this.setCurrentUnit(a, msg.passthrough);
			MsgUnitConnected r = new MsgUnitConnected();
			r.unitID = msg.unitID;
			r.connected = a != null && a.isConnected();
			send(r);
		}

		@Override
		public void getNotifications(MsgGetNotifications msg) {
			send(notifications());
		}

		@Override
		public void setNotifications(MsgSetNotifications msg) {
			// For each visible unit the removals are applied before the additions; units not found
			// are skipped and left out of the list sent to the collaborator.
			ArrayList<String> changed = new ArrayList<String>();
			for (MsgSetNotifications.NotificationGroup g : msg.notifications) {
				for (String id : g.unitIDs) {
					Asset a = unit(id);
					if (a == null)
						continue;
					for (MsgSetNotifications.NotificationGroup.Notification n : g.removeNotifications)
						a.removeNotification(NotificationCondition.getCondition(account, n.condition, n.intParameters, n.doubleParameters, n.stringParameters, false, ""));
					for (MsgSetNotifications.NotificationGroup.Notification n : g.addNotifications)
						a.addNotification(NotificationCondition.getCondition(account, n.condition, n.intParameters, n.doubleParameters, n.stringParameters, false, ""));
					changed.add(id);
				}
			}
			SolarNetServer.solarnetCollaborator.changedNotifications(changed.toArray(new String[changed.size()]));
			// The reply carries the account's full current set, not just the changes.
			send(notifications());
		}

		@Override
		public void getLogs(MsgGetLogs msg) {
			// A username narrows the query to that user; an unknown name gives null, the same as
			// no username.
			UserAccount who = msg.username != null ? organization.findUserByUsername(msg.username) : null;
			MsgLogs r = new MsgLogs();
			r.log = new ArrayList<LogEntry>(SolarNetLog.queryLogs(organization, who, null, msg.tag, msg.startDate, -1));
			r.accounts = new HashMap<String, String>();
			for (UserAccount u : organization.getUserAccounts())
				r.accounts.put(u.id.toString(), u.username);
			// accountID is filled from each entry's account so the client can match it against
			// accounts.
			for (LogEntry e : r.log)
				e.accountID = e.account != null ? e.account.toString() : null;
			send(r);
		}

		@Override
		public void libraryDescription(MsgLibraryDescription msg) {
			// A non-query request changes the display parameters only for accounts that can create
			// messages; the description is returned either way.
			if (!msg.query && account.canCreateMessages)
				library.setDisplayParameters(msg.width, msg.height, msg.fontFamily);
			MsgLibraryDescription r = library.getLibraryDescription();
			if (msg.availableFontFamilies) {
				r.availableFontFamilies = true;
				r.fontFamilies = SolarNetServer.fontArchive.getFamilies();
			}
			send(r);
		}

		@Override
		public void font(MsgFont msg) {
			// A request returns the font stored under that md5; an upload is stored only for
			// superusers, with no reply.
			if (msg.request) {
				MsgFont r = new MsgFont();
				r.md5 = msg.md5;
				r.font = SolarNetServer.fontArchive.getFont(msg.md5);
				send(r);
			} else if (msg.font != null && account.isSuperUser) {
				SolarNetServer.fontArchive.addFont(msg.font, library.fontFamily);
			}
		}

		@Override
		public void organizationSettings(MsgOrganizationSettings msg) {
			Organization o = organization;
			// Only a query is open to everyone; a change needs account management rights or
			// superuser status.
			if (!msg.query) {
				if (!account.canCreateAccounts && !account.isSuperUser) {
					refuse("You may not change the organization's settings.");
					return;
				}
				o.automaticUpgrades = msg.automaticUpgrades;
				o.automaticPasswords = msg.automaticPasswords;
				o.arrowboardsAreControllable = msg.canChangeArrowboardPatterns;
				// Turning the gateway off clears both hosts but keeps the ports, key and timeout;
				// the reply's useGateway depends only on the first host.
				o.vpnGatewayHost = msg.useGateway ? msg.gatewayHost : null;
				o.vpnGatewayPort = msg.gatewayPort;
				o.vpnGatewayKey = msg.gatewayKey;
				o.vpnGatewayHost2 = msg.useGateway ? msg.gatewayHost2 : null;
				o.vpnGatewayPort2 = msg.gatewayPort2;
				o.vpnGatewayTimeout = msg.timeout;
				o.contactInfo = msg.contactInfo;
				o.apiKey = msg.apiKey;
				o.apiKeyValid = msg.apiKeyValid;
				o.save();
				SolarNetServer.solarnetCollaborator.weUpdatedAnOrganization(o);
				SolarNetLog.log(o, account, LogEntry.TAG_ADMIN, "Changed the organization's settings");
			}
			MsgOrganizationSettings r = new MsgOrganizationSettings();
			r.query = false;
			r.automaticUpgrades = o.automaticUpgrades;
			r.automaticPasswords = o.automaticPasswords;
			r.canChangeArrowboardPatterns = o.arrowboardsAreControllable;
			r.useGateway = o.vpnGatewayHost != null;
			r.gatewayHost = o.vpnGatewayHost;
			r.gatewayPort = o.vpnGatewayPort;
			r.gatewayKey = o.vpnGatewayKey;
			r.gatewayHost2 = o.vpnGatewayHost2;
			r.gatewayPort2 = o.vpnGatewayPort2;
			r.timeout = o.vpnGatewayTimeout;
			r.contactInfo = o.contactInfo;
			r.apiKey = o.apiKey;
			r.apiKeyValid = o.apiKeyValid;
			// The API user name is the organization name with spaces removed plus "-apiUser":
			// "North Yard" gives "NorthYard-apiUser".
			r.apiUserName = o.name.replaceAll(" ", "") + "-apiUser";
			send(r);
		}

		@Override
		public void scenarioList(MsgScenarioList msg) {
			String org = organization.id.toString();
			// Updates are stored before deletes run, and the reply lists every scenario the
			// organization has afterwards.
			if (msg.updates != null) {
				for (MsgScenarioList.ScenarioMsg s : msg.updates)
					ScenarioMessageDBContainer.storeScenario(org, s);
			}
			if (msg.deletes != null) {
				for (String id : msg.deletes)
					ScenarioMessageDBContainer.removeScenario(org, id);
			}
			MsgScenarioList r = new MsgScenarioList();
			r.scenarios = ScenarioMessageDBContainer.getScenarios(org);
			send(r);
		}

		@Override
		public void jobsiteList(MsgJobsiteList msg) {
			String org = organization.id.toString();
			// Same order as scenarios: updates, then deletes, then the full list.
			if (msg.updates != null) {
				for (MsgJobsiteList.JobsiteMsg j : msg.updates)
					JobsiteMessageDBContainer.storeJobsite(org, j);
			}
			if (msg.deletes != null) {
				for (String id : msg.deletes)
					JobsiteMessageDBContainer.removeJobsite(org, id);
			}
			MsgJobsiteList r = new MsgJobsiteList();
			r.jobsites = JobsiteMessageDBContainer.getJobsites(org);
			send(r);
		}

		/** The thermometers and radars of boards marked as SmartZone sensors; the lists add and remove boards. */
		@Override
		public void itsDataSources(MsgItsDataSources msg) {
			// The add list runs before the remove list, so an ID in both ends up not a sensor. The
			// permission test in the loop condition skips both lists for accounts without unit
			// rights, and IDs that are not visible message boards are ignored.
			for (boolean add : new boolean[] { true, false }) {
				String[] ids = add ? msg.addList : msg.removeList;
				for (int i = 0; ids != null && i < ids.length && (account.canConfigureUnit || account.isSuperUser); i++) {
					if (unit(ids[i]) instanceof MessageBoard) {
						MessageBoardInfo info = ((MessageBoard) unit(ids[i])).info;
						info.smartzoneSensor = add;
						info.save();
					}
				}
			}
			ArrayList<MsgItsDataSources.ItsSource> sources = new ArrayList<MsgItsDataSources.ItsSource>();
			for (Asset a : units()) {
				if (a instanceof MessageBoard && ((MessageBoard) a).info.smartzoneSensor) {
					// Each sensor board gives two sources, a thermometer and a radar, with IDs
					// from SmartZoneSensorCollector.
					sources.add(source(a, MsgItsDataSources.ItsSource.THERMOMETER, SmartZoneSensorCollector.temperatureSensorID(a)));
					sources.add(source(a, MsgItsDataSources.ItsSource.RADAR, SmartZoneSensorCollector.radarSensorID(a)));
				}
			}
			MsgItsDataSources r = new MsgItsDataSources();
			r.sources = sources.toArray(new MsgItsDataSources.ItsSource[sources.size()]);
			send(r);
		}

		private MsgItsDataSources.ItsSource source(Asset a, int type, String id) {
			MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
			s.type = type;
			s.id = id;
			s.name = a.getName();
			GpsPosition p = a.getPosition();
			// A unit without a position leaves the coordinates at their defaults.
			if (p != null) {
				s.latitude = p.lat;
				s.longitude = p.lon;
			}
			return s;
		}

		@Override
		public void sensorHistory(MsgSensorHistory msg) {
			// History is sent only when the sensor ID belongs to a visible message board;
			// otherwise there is no reply.
			boolean visible = false;
			for (Asset a : units()) {
				if (a instanceof MessageBoard && msg.sensorID != null
						&& (msg.sensorID.equals(SmartZoneSensorCollector.temperatureSensorID(a)) || msg.sensorID.equals(SmartZoneSensorCollector.radarSensorID(a))))
					visible = true;
			}
			if (!visible)
				return;
			List<TransientRadarReading> readings = TransientRadarReading.getReadings(msg.sensorID, msg.startDate, msg.endDate);
			msg.query = false;
			msg.dates = new long[readings.size()];
			msg.values = new double[readings.size()];
			for (int i = 0; i < readings.size(); i++) {
				msg.dates[i] = readings.get(i).date;
				msg.values[i] = readings.get(i).value;
			}
			send(msg);
		}

		@Override
		public void batteryInfo(MsgBatteryInfo msg) {
			Asset a = unit(msg.unitID);
			if (a == null)
				return;
			// 86400000 ms is 24 hours, so the minimum and maximum cover the last day; index 0 is
			// the minimum and 1 the maximum.
			double[] minMax = InstantaneousBatteryVoltage.getMinAndMaxReadings(a.getMongoID(), System.currentTimeMillis() - 86400000L);
			msg.currentVoltage = a.getBatteryVoltage(false);
			msg.minVoltage = minMax[0];
			msg.maxVoltage = minMax[1];
			send(msg);
		}

		@Override
		public void debugUnit(MsgDebugUnit msg) {
			Asset a = unit(msg.unitID);
			// Each request flips the unit's debug flag, for superusers only, and calls debug()
			// with the new value.
			if (a != null && account.isSuperUser) {
				a.debug = !a.debug;
				a.debug();
			}
		}

		@Override
		public void reconnect(MsgRequestReconnect msg) {
			// Acts only when the session has a current unit.
			if (currentUnit != null)
				currentUnit.verifyConnection();
		}
	}

	/** The session's library on channel 5. */
	private final class LibraryRequests extends LibrarianPacketHandler {
		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p) {
			try {
				// Send failures on the library channel are logged and the request goes unanswered.
				librarian.sendItemList(library.getMessageList());
			} catch (IOException ex) {
				Log.warn(LOG_ID, ex);
			}
		}

		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p) {
			try {
				Sequence s = library.findMessage(p.getItemName());
				// A missing message is answered with noSuchSequence naming the library and the
				// item.
				if (s != null)
					librarian.sendItem(s);
				else
					librarian.noSuchSequence(library.libraryName, p.getItemName());
			} catch (IOException ex) {
				Log.warn(LOG_ID, ex);
			}
		}

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			// Without the right to create messages, insertions and deletions are dropped with no
			// reply.
			if (account.canCreateMessages) {
				library.putMessage(p.getItem());
				SolarNetLog.log(organization, account, LogEntry.TAG_LIBRARY, "Stored message %s", p.getItem().getTitle());
			}
		}

		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
			if (account.canCreateMessages) {
				library.removeMessage(p.getItemName());
				SolarNetLog.log(organization, account, LogEntry.TAG_LIBRARY, "Deleted message %s", p.getItemName());
			}
		}
	}

	/** Passes the library's changes to the client. */
	private final class Librarian implements SolarNetLibrarian {
		@Override
		public void notifyOfLibraryChange(ObjectId libraryID) {
			// Sends the current library's description whatever libraryID the change named.
			MsgLibraryDescription d = library.getLibraryDescription();
			send(d);
		}

		@Override
		public void notifyOfNewMessage(SolarNetLibrary lib, Sequence message) {
			try {
				librarian.sendItem(message);
			} catch (IOException ex) {
				Log.warn(LOG_ID, ex);
			}
		}

		@Override
		public void notifyOfMessageDeletion(SolarNetLibrary lib, String name) {
			try {
				librarian.deleteItem(name);
			} catch (IOException ex) {
				Log.warn(LOG_ID, ex);
			}
		}
	}
}
