package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.annotations.Transient;
import org.mongodb.morphia.query.MorphiaIterator;
import org.mongodb.morphia.query.Query;

/**
 * Persisted in "user_accounts"; the compound index matches getAccount(organizationID, username),
 * which filters on both fields.
 */
@Entity(value="user_accounts", noClassnameStored=true)
@Indexes(
	@Index(fields={@Field("organizationID"), @Field("username")})
)

public class UserAccount 
{
	public static final UserAccount[] NULL_ARRAY = new UserAccount[]{};
	
	private static final String LOG_ID = "UserAccount";

	@Id
	public ObjectId id;
	
	public String username;
	public String fullname;
	public String password;
	public String email;
	
	public boolean canCreateAccounts;
	public boolean canCreateMessages;
	public boolean canScheduleMessages;
	public boolean canConfigureUnit;
	public boolean isSuperUser;
	public boolean canCreateOrganizations;
	public boolean enabled;
	public boolean deleted = false;
	
	public ArrayList<String> notifications = new ArrayList<String>();
	public long notificationSendingTime = -1l;
	public ObjectId libraryID;
	

	public ArrayList<String> permittedUnits = new ArrayList<String>(); // This is a list of asset IDs that are copied from the parent organization.
	@Transient public SolarNetLibrary library; 	// Dynamically copied from the organization.
	@Transient public Organization organization; 	// Dynamically copied from the organization.
	
	@Indexed
	public String organizationID;	// Dynamically copied from the organization.
	
	public long agreedToTermsOfServiceDate = -1l;
	public long agreedToSmartzoneTermsOfServiceDate = -1l;
	
	public ArrayList<NotificationCondition> globalNotifications = new ArrayList<NotificationCondition>();
	
	public long lastSawCommandCenterReleaseNotes = -1l;	// When the user first signs in, if the useraccount has the "You should review the latest release notes for the SmartZone Command Center" notification,
								// set lastSawCommandCenterReleaseNotes to System.currentTimeMillis(). When the user clicks on the latest release notes link,
								// set lastSawCommandCenterReleaseNotes to -1. If the user has this notification, but the release notes have been updated since
								// lastSawCommandCenterReleaseNotes, then set the notification to false, then send this message. Going forward, do not set this again
								// until a new set of release notes is published that's newer than lastSawCommandCenterReleaseNotes.
	
	public int notificationWindowMillis = 10000;
	
	public UserAccount() { }
	
	public UserAccount(boolean enabled, String username, String password, String fullname, String email, boolean canCreateAccounts, boolean canCreateMessages, boolean canScheduleMessages, boolean canConfigureUnit, boolean isSuperUser, boolean canCreateOrganizations, int notificationWindowMillis) {
		this.enabled = enabled;
		this.username = username;
		this.password = password;
		this.fullname = fullname;
		this.email = email;
		this.canCreateAccounts = canCreateAccounts;
		this.canCreateMessages = canCreateMessages;
		this.canScheduleMessages = canScheduleMessages;
		this.canConfigureUnit = canConfigureUnit;
		this.canCreateOrganizations = canCreateOrganizations;
		this.isSuperUser = isSuperUser;
		this.notificationWindowMillis = notificationWindowMillis;
	}
	
	// Copies the account and permission fields and takes its own list of permittedUnits. id,
	// organizationID, notifications, globalNotifications, deleted and the transient links are left
	// as they were.
	public void copy(UserAccount o) {
		enabled = o.enabled;
		username = o.username;
		password = o.password;
		fullname = o.fullname;
		email = o.email;
		canCreateAccounts = o.canCreateAccounts;
		canCreateMessages = o.canCreateMessages;
		canScheduleMessages = o.canScheduleMessages;
		canConfigureUnit = o.canConfigureUnit;
		canCreateOrganizations = o.canCreateOrganizations;
		isSuperUser = o.isSuperUser;
		permittedUnits = new ArrayList<String>(o.permittedUnits);
		this.agreedToTermsOfServiceDate = o.agreedToTermsOfServiceDate;
		this.agreedToSmartzoneTermsOfServiceDate = o.agreedToSmartzoneTermsOfServiceDate;
		this.notificationWindowMillis = o.notificationWindowMillis;
	}
	
	/**
	 * A MongoDB is not able to have references to other objects.
	 * Instead, it has the mongoID of the other object. For the Organization Object, it will be
	 * storing a String mongoID, and not the Organization itself.
	 * After retrieving a UserAccount from the Database, this method or "setOrganization(org)"
	 * can be set immediately following the retrieval of the UserAccount.
	 * (Must follow the pattern used in UserAccount.getAccount[w/e Parameter Variation])
	 * @param org  Organization that the UserAccount is assumed to belot to.
	 */
	public void setOrganization(Organization org) {
		// Assigned before the ID check so the organization is set even if the check or the save
		// fails.
		organization = org;
		
		// We are going to double check the id in case the database has it wrong!
		try {
			String org_id=org.id.toString();
			// The organization passed in overrides the stored organizationID; a mismatch rewrites
			// the field and saves it at once.
			if (!org_id.equals(organizationID)) {
				Log.warn(LOG_ID, "%s.setOrganization(%s): organization ID appears to be wrong. Fixing it. (was %s, changing to %s)", username, org.name, organizationID, org_id);
				organizationID= org_id;
				save();
			}
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, "Unable to record organizationID for "+username, ex);
		}
		
		// A libraryID chosen by the account wins over the organization's default library.
		if (libraryID != null)
			library = org.getLibrary(libraryID);
		else
			library = org.library;
	}
	
	public void modify(String username, String password, String email, 
						boolean enabled,
						boolean canCreateAccounts,
						boolean canCreateMessages,
						boolean canScheduleMessages,
						boolean canConfigureUnit,
						boolean isSuperUser,
						boolean cancCreateOrganizations
						){
		
	}

	// Compares only the ID, the username and the permission flags. A null id or username throws
	// rather than returning false.
	public boolean isSameAccount(MsgCreateAccount msg) {
		return 
			this.id.toString().equals(msg.id) &&
			this.username.equals(msg.username) &&
			this.isSuperUser == msg.isSuperUser &&
			this.canCreateOrganizations == msg.canCreateOrganizations &&
			this.canCreateAccounts == msg.canCreateAccounts &&
			this.canConfigureUnit == msg.canConfigureUnit &&
			this.canCreateMessages == msg.canCreateMessages &&
			this.canScheduleMessages == msg.canScheduleMessages;
	}
	
	/**
	 * Returns if a given Unit id is permitted for this UserAccount
	 * Is not guaranteed that the given id points to a correct unit ID, just that it is permitted.
	 * @param unitID  The Mongo Hex string id
	 * @return True if permitted, false otherwise.
	 */
	public boolean isUnitPermitted(String unitID) {
		// An empty list means no restriction, so every ID passes, including one that names no
		// unit.
		return (	// If (the permitted unit list is empty  (They have access to all Units) or contains unitID
				permittedUnits.isEmpty() ||
				permittedUnits.contains(unitID)
			);
	}
	
	// Needs organization to be set first (see setOrganization), or the loops throw
	// NullPointerException. Units keep the organization's list order.
	@SuppressWarnings("rawtypes")
	public ArrayList<Asset> getUnits(boolean activeOnly){
		ArrayList<Asset> unit_list = new ArrayList<Asset>();
		
		// An empty permittedUnits list grants every unit in the organization.
		if (permittedUnits.isEmpty()) { // If there is no restriction on which units they can view.
			for (Asset a : organization.getUnitList()) { // For all units in the organization.
				if (activeOnly) {
					if (a.isActive()) {					// If the Unit is Active
						unit_list.add(a);				// Add to the Active Units list. 
					}
				} else {
					unit_list.add(a);
				}	
			}
		} else {
			for (Asset a : organization.getUnitList()) { // For all units in the organization.
				String id = a.getMongoID(); 
				if (permittedUnits.contains(id)){	// If the unit is in the permitted units list
					if (activeOnly){
						if (a.isActive()) {
							unit_list.add(a);			// Add to the active permitted units list. 
						}
					}else {
						unit_list.add(a);
					}
				}
			}
		}
		return unit_list;
	}
	
	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}
	
	// Needs organization to be set. A permitted ID that the organization no longer has still goes
	// into the list as whatever getAsset returns for it.
	public void applyGlobalNotifications() {
		Log.info(LOG_ID, "Applying global notifications.");
		
		ArrayList<Asset> units = new ArrayList<>();
		
		if (permittedUnits.size() > 0) {
			for (String id : permittedUnits) {
				units.add(organization.getAsset(id));
				
			}
		}
		else {
			units.addAll(organization.getUnitList());
		}
		
		applyGlobalNotifications(units);
	}
	
	// Makes each unit's global notification conditions match globalNotifications, then reports the
	// changed units once to the collaborator.
	public void applyGlobalNotifications(ArrayList<Asset> units) {
		boolean changed = false;
		Log.info(LOG_ID, "Applying global notifications to: %s", units);
		
		//First, remove any notifications that are no longer listed in globalNotifications.
		for (Asset a : units) {
			// Iterates over a copy, because removeNotification changes the list being walked.
			for (NotificationCondition uc : new ArrayList<NotificationCondition>(a.notificationConditions)) {
				if (uc != null) {
					if (uc.global && (globalNotifications.contains(uc) == false)) {
						a.removeNotification(uc);
						changed = true;
					}
				} else {
					Log.warn(LOG_ID, "Somehow %s.%s has a null notification for %s", organization.name, username, a);
				}
			}
		}
		
		//Second, add all notifications that are listed in the globalNotifications list and add ones that aren't already there.
		for (Asset a : units) {
			for (NotificationCondition c : globalNotifications) {
				// Marks the shared condition as global, both for the contains check below and for
				// the copy that gets added.
				c.global = true;
				if (a.notificationConditions.contains(c) == false) {
					changed = true;

					// First, we check if there's already a local notification for the same
					// User and Type.
					List<NotificationCondition> copy = a.getNotificationConditions();
					// A local condition for the same user and type is dropped, so the global one
					// replaces it instead of being added beside it.
					copy.stream()
					.filter(n -> n.userAccountId.equals(c.userAccountId))
					.filter(n -> n.notificationTypeID.equals(c.notificationTypeID))
					.filter(n -> !n.global)
					.forEach(a::removeNotification);

					// Each unit gets its own copy, so a later change on one unit does not touch
					// the others or the template.
					a.addNotification(NotificationCondition.copy(c));
				}
			}
		}
		
		
		// When anything changed, every unit in the list is reported, not only the ones that
		// changed.
		if (changed) {
			ArrayList<String> ids = new ArrayList<>();
			for (Asset a : units) {
				ids.add(a.getMongoID());
			}
			SolarNetServer.solarnetCollaborator.changedNotifications(ids.toArray(new String[ids.size()]));
		}
	}
	
	// The two kinds of terms are tracked on their own. Only the publication date of the terms
	// agreed to is stored, not when the user agreed.
	public void agreeToTermsOfService(MsgSetTermsAndConditions msg) {
		if (msg.smartzone) {
			this.agreedToSmartzoneTermsOfServiceDate = msg.termsPublicationDate;
		} else {
			this.agreedToTermsOfServiceDate = msg.termsPublicationDate;
		}
		
		// Save ourselves.
		save();
		// Runs after the save, so others see the stored state.
		SolarNetServer.solarnetCollaborator.weUpdatedAnAccount(organization, this);
	}
	
	public MsgUserAccount getAccountMessage() 
	{
		MsgUserAccount m = new MsgUserAccount();
		
		m.id = id.toString();
		m.username = username;
		m.fullName = fullname;
		m.email = email;
		m.enabled = enabled;
		m.deleted = deleted;
		
		m.canCreateAccounts = canCreateAccounts;
		m.canCreateMessages = canCreateMessages;
		m.canScheduleMessages = canScheduleMessages;
		m.canConfigureUnit = canConfigureUnit;
		m.canCreateOrganizations = canCreateOrganizations;
		m.isSuperUser = isSuperUser;
		// When organization is not set, the organization-level features are reported as off.
		m.ntcipAvailable = organization != null && organization.ntcipEnabled;

		m.unitRestrictionList = permittedUnits.toArray(new String[permittedUnits.size()]);
		
		m.agreedToTermsOfServiceDate = agreedToTermsOfServiceDate;
		m.agreedToSmartZoneTermsOfServiceDate = agreedToSmartzoneTermsOfServiceDate;
		m.canChangeArrowboardPatterns = organization != null && organization.arrowboardsAreControllable;
		
		return m;
	}
	
	@Override
	public String toString() {
		return String.format("{%s: %s, %s, su=%b org=%b acct=%b conf=%b msg=%b sched=%b}", 
			username, fullname, email, isSuperUser, canCreateOrganizations, canCreateAccounts, canConfigureUnit, canCreateMessages, canScheduleMessages);
	}
	
	// Reads go to the primary so that accounts saved just before are seen. The caller iterates the
	// cursor.
	public static MorphiaIterator<UserAccount, UserAccount> getAccounts(String organizationID) 
	{
		Query<UserAccount> query = SolarNetServer.getMorphiaDS().createQuery(UserAccount.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("organizationID =", organizationID);
		return query.fetch();
	}
	
	public static UserAccount getAccount(String organizationID, String username) 
	{
		Query<UserAccount> query = SolarNetServer.getMorphiaDS().createQuery(UserAccount.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("organizationID =", organizationID);
		query.filter("username =", username);
		// Returns null when no account matches.
		return query.get();
	}
	
	/** 
	 * Fetch a user account from the primary DB node.
	 */
	public static UserAccount getAccount(ObjectId id)
	{
		Query<UserAccount> query = SolarNetServer.getMorphiaDS().createQuery(UserAccount.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("_id =", id);
		return query.get();
	}
	
    @Override
    public boolean equals(Object o) {
    	// Compares the ID, the credentials, the flags and organizationID. permittedUnits and the
    	// notification fields are not compared.
    	if(o != null && o instanceof UserAccount) {
    		UserAccount usr = (UserAccount) o;
    		return Utilities.safeEquals(id, usr.id) &&
    			Utilities.safeEquals(username, usr.username) &&
    			Utilities.safeEquals(fullname, usr.fullname) &&
    			Utilities.safeEquals(password, usr.password) &&
    			Utilities.safeEquals(email, usr.email) &&
    			canCreateAccounts == usr.canCreateAccounts &&
    			canCreateMessages == usr.canCreateMessages &&
    			canScheduleMessages == usr.canScheduleMessages &&
    			canConfigureUnit == usr.canConfigureUnit &&
    			isSuperUser == usr.isSuperUser &&
    			canCreateOrganizations == usr.canCreateOrganizations &&
    			enabled == usr.enabled &&
    			deleted == usr.deleted &&
    			Utilities.safeEquals(organizationID, usr.organizationID);
    	}
    	else {
    		return false;
    	}
    }
}
