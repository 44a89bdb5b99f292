/*
 * Holds a customer organization as a Morphia entity, with its live units and extra libraries kept
 * in transient maps. loadOrganizations registers each stored organization in the server's by-ID
 * and by-standardized-name maps and then calls init, which decides whether this server is
 * authoritative and ensures a library exists. User accounts are fetched by organization ID on each
 * lookup and given this organization before being returned. The units and libraries maps are
 * guarded by synchronizing on themselves.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.solarnet.messages.MsgCreateOrganization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.PrePersist;
import org.mongodb.morphia.annotations.Reference;
import org.mongodb.morphia.annotations.Transient;

/**
 * A customer: its units, its user accounts (stored apart, by organization ID), its message
 * library and its settings. Looked up by the standardized (lower case) name.
 */
@Entity(noClassnameStored = true)
public class Organization {
	public static final Organization[] NULL_ARRAY = new Organization[0];
	private static final String LOG_ID = "ORGANIZATION";

	@Id public ObjectId id;
	public String name;
	/**
	 * Set from standardizeName(name) by the PrePersist hook before each save, and indexed for
	 * lookup by name.
	 */
	@Indexed public String normalizedName;
	public String comment;
	public boolean enabled;
	public boolean enterprise;
	public boolean ntcipEnabled;
	public boolean arrowboardsAreControllable;
	public boolean automaticUpgrades;
	public boolean automaticPasswords;
	public ContactInfo contactInfo;
	public String apiKey;
	public boolean apiKeyValid;
	public String apiUserId;
	public String vpnGatewayHost;
	public int vpnGatewayPort;
	public String vpnGatewayHost2;
	public int vpnGatewayPort2;
	public byte[] vpnGatewayKey;
	public int vpnGatewayTimeout;
	@Reference public SolarNetLibrary library;

	@Transient public volatile ServerPoolServer assignedServer;
	/**
	 * Computed in init and not stored: true when there is no collaborator or it reports this
	 * organization as local.
	 */
	@Transient public volatile boolean weAreTheAuthoritativeServer;
	/**
	 * Units keyed by their Mongo ID string in insertion order; every access locks this map.
	 */
	@Transient private final LinkedHashMap<String, Asset> units = new LinkedHashMap<String, Asset>();
	/**
	 * Lazy cache of libraries other than the organization's own; only found libraries are cached,
	 * so an unknown ID is queried again each time.
	 */
	@Transient private final HashMap<ObjectId, SolarNetLibrary> libraries = new HashMap<ObjectId, SolarNetLibrary>();

	/**
	 * Null becomes the empty string; otherwise trimmed and lower-cased, so "  North Depot " and
	 * "north depot" give the same key.
	 */
	public static String standardizeName(String name) {
		return name == null ? "" : name.trim().toLowerCase();
	}

	public String getStandardizedName() {
		return standardizeName(name);
	}

	@PrePersist
	void normalize() {
		normalizedName = getStandardizedName();
	}

	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}

	/** Loads every organization into the server's maps. */
	public static void loadOrganizations() {
		// The primary read preference keeps recently written organizations from being missed on a
		// lagging secondary.
		for (Organization org : SolarNetServer.getMorphiaDS().createQuery(Organization.class).useReadPreference(ReadPreference.primary()).asList()) {
			synchronized (SolarNetServer.organizations) {
				SolarNetServer.organizations.put(org.id.toString(), org);
			}
			synchronized (SolarNetServer.organizationsByName) {
				SolarNetServer.organizationsByName.put(org.getStandardizedName(), org);
			}
			org.init();
		}
		Log.info(LOG_ID, "Loaded %d organizations", SolarNetServer.organizations.size());
	}

	/** Creates and stores an organization with a library of its own. */
	public static Organization getNewOrganization(MsgCreateOrganization msg) {
		Organization org = new Organization();
		org.name = msg.name;
		org.comment = msg.comment;
		org.enabled = msg.enabled;
		org.enterprise = msg.enterprise;
		// Created before the first save so the stored organization already references its library.
		org.library = SolarNetLibrary.getNewLibrary(msg.name);
		org.save();
		org.init();
		Log.info(LOG_ID, "Created organization %s", org.name);
		return org;
	}

	public void init() {
		weAreTheAuthoritativeServer = SolarNetServer.solarnetCollaborator == null || SolarNetServer.solarnetCollaborator.isOrganizationLocal(this);
		// An organization stored without a library gets one here, and the reference is saved at
		// once.
		if (library == null) {
			library = SolarNetLibrary.getNewLibrary(name);
			save();
		}
		library.init();
	}

	/** Takes the unit from the organization it was in. */
	public void addAsset(Asset a) {
		Organization old = a.organization;
		// Removing the unit from the old organization, under that organization's lock, keeps it in
		// only one units map; re-adding to this organization just replaces the entry.
		if (old != null && old != this) {
			synchronized (old.units) {
				old.units.remove(a.getMongoID());
			}
		}
		synchronized (units) {
			units.put(a.getMongoID(), a);
		}
		a.joined(this);
	}

	public Asset getAsset(String unitID) {
		synchronized (units) {
			return units.get(unitID);
		}
	}

	public Collection<Asset> getUnitList() {
		synchronized (units) {
			// A copy, so callers iterate without holding the lock.
			return new ArrayList<Asset>(units.values());
		}
	}

	public SolarNetLibrary getLibrary(ObjectId libraryID) {
		// The own library is returned without caching; libraryID must not be null, because equals
		// is called on it.
		if (library != null && libraryID.equals(library.id))
			return library;
		synchronized (libraries) {
			SolarNetLibrary l = libraries.get(libraryID);
			if (l == null) {
				l = SolarNetServer.getMorphiaDS().get(SolarNetLibrary.class, libraryID);
				if (l != null)
					libraries.put(libraryID, l);
			}
			return l;
		}
	}

	public Iterable<UserAccount> getUserAccounts() {
		ArrayList<UserAccount> accounts = new ArrayList<UserAccount>();
		for (UserAccount a : UserAccount.getAccounts(id.toString())) {
			a.setOrganization(this);
			accounts.add(a);
		}
		return accounts;
	}

	public UserAccount findUserByUsername(String username) {
		UserAccount a = UserAccount.getAccount(id.toString(), username);
		if (a != null)
			a.setOrganization(this);
		return a;
	}

	public UserAccount findUserById(String accountID) {
		UserAccount a = UserAccount.getAccount(new ObjectId(accountID));
		// Accounts of other organizations count as not found; new ObjectId throws on a malformed
		// ID string.
		if (a == null || !id.toString().equals(a.organizationID))
			return null;
		a.setOrganization(this);
		return a;
	}

	/** The enabled, undeleted account with this name and password, or null. */
	public UserAccount authenticate(String username, String password) {
		if (!enabled)
			return null;
		UserAccount a = findUserByUsername(username);
		if (a == null || !a.enabled || a.deleted || a.password == null || !a.password.equals(password))
			return null;
		return a;
	}

	/**
	 * Creates an account, or with an id changes that account. Returns null when another account
	 * of the organization already has the user name.
	 */
	public UserAccount addUser(String accountID, boolean enabled, boolean deleted, String username, String password, String fullName, String email, boolean canCreateAccounts, boolean canCreateMessages, boolean canScheduleMessages, boolean canConfigureUnit, boolean isSuperUser, boolean canCreateOrganizations, String[] unitRestrictionList, int notificationWindowMillis) {
		UserAccount same = findUserByUsername(username);
		// An unknown or foreign accountID yields null, so the call goes on to create a new
		// account.
		UserAccount a = accountID != null ? findUserById(accountID) : null;
		// Rejects a name held by a different account: renaming account A to B's name returns null,
		// while keeping A's own name passes because same.id equals a.id.
		if (same != null && (a == null || !same.id.equals(a.id)))
			return null;
		if (a == null) {
			a = new UserAccount(enabled, username, password, fullName, email, canCreateAccounts, canCreateMessages, canScheduleMessages, canConfigureUnit, isSuperUser, canCreateOrganizations, notificationWindowMillis);
			a.organizationID = id.toString();
			a.libraryID = library.id;
		} else {
			// A null or empty password keeps the old one; permitted units and terms dates are
			// copied over because the constructor does not take them.
			UserAccount changed = new UserAccount(enabled, username, password != null && !password.isEmpty() ? password : a.password, fullName, email, canCreateAccounts, canCreateMessages, canScheduleMessages, canConfigureUnit, isSuperUser, canCreateOrganizations, notificationWindowMillis);
			changed.permittedUnits = a.permittedUnits;
			changed.agreedToTermsOfServiceDate = a.agreedToTermsOfServiceDate;
			changed.agreedToSmartzoneTermsOfServiceDate = a.agreedToSmartzoneTermsOfServiceDate;
			a.copy(changed);
		}
		a.deleted = deleted;
		// A null list keeps the current restrictions; an empty array clears them.
		if (unitRestrictionList != null)
			a.permittedUnits = new ArrayList<String>(Arrays.asList(unitRestrictionList));
		a.save();
		a.setOrganization(this);
		return a;
	}

	public boolean validateApiKey(String key) {
		// Matches only while apiKeyValid is set; a null stored key never matches.
		return apiKeyValid && apiKey != null && apiKey.equals(key);
	}

	/** Brings each connected message board to the software it should run (critical upgrades even without automatic upgrades). */
	public void checkUnitVersions() {
		for (Asset a : getUnitList()) {
			if (a instanceof MessageBoard && a.isActive() && a.isConnected())
				((MessageBoard) a).checkSoftwareVersion();
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
