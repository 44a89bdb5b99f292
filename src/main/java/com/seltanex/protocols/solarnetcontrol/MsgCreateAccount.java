/*
 * Describes a user account with its enable and delete flags, permission flags, unit restriction
 * list and notification window. An account can be built by copying from an MsgUserAccount,
 * summarized as comma-joined permission labels for display, and dispatched through invoke to the
 * handler's createAccount method.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.util.Utilities;

import java.util.ArrayList;

public class MsgCreateAccount extends SolarNetControlMessage
{
	public static final int ID = 3;

	public String id;
	public String organization;
	public boolean enabled; // If false, this account cannot be used to log in.
	public boolean deleted; // If true, this account is marked for deletion on the
							// server.
	public String username;
	public String password;
	public String fullName;
	public String email;
	public boolean canCreateAccounts;
	public boolean canCreateMessages;
	public boolean canScheduleMessages;
	public boolean canConfigureUnit;
	public boolean isSuperUser;
	public boolean canCreateOrganizations;
	public String[] unitRestrictionList;
	public int notificationWindowMillis; // This is the number of milliseconds
											// after a message that the user
											// will be eligible for an automatic
											// confirmation email.

	public MsgCreateAccount()
	{
	}

	/**
	 * Copies each listed field from the account; organization is not set here and stays null.
	 * unitRestrictionList is assigned by reference, so both objects share one array.
	 */
	public MsgCreateAccount(MsgUserAccount account)
	{
		this.id = account.id;
		this.enabled = account.enabled;
		this.deleted = account.deleted;
		this.username = account.username;
		this.password = account.password;
		this.fullName = account.fullName;
		this.email = account.email;
		this.canCreateMessages = account.canCreateMessages;
		this.canScheduleMessages = account.canScheduleMessages;
		this.canConfigureUnit = account.canConfigureUnit;
		this.canCreateAccounts = account.canCreateAccounts;
		this.canCreateOrganizations = account.canCreateOrganizations;
		this.isSuperUser = account.isSuperUser;
		this.unitRestrictionList = account.unitRestrictionList;
		this.notificationWindowMillis = account.notificationWindowMillis;
	}

	/**
	 * Adds a label for each true permission flag in a fixed order, then joins them with ", ". For
	 * example, canCreateMessages and isSuperUser set give "Create Messages, Super User". With no
	 * flag set, the list passed to join is empty.
	 */
	public String getHumanReadablePermissions()
	{
		ArrayList<String> permissions = new ArrayList<String>();

		if (canCreateMessages)
			permissions.add("Create Messages");
		if (canScheduleMessages)
			permissions.add("Schedule Messages");
		if (canConfigureUnit)
			permissions.add("Configure Units");
		if (canCreateAccounts)
			permissions.add("Create/Modify User Accounts");
		if (canCreateOrganizations)
			permissions.add("Create/Modify Organizations");
		if (isSuperUser)
			permissions.add("Super User");

		return Utilities.join(", ", permissions);
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.createAccount(this);
	}
	
	/**
	 * Only identity and contact fields are printed; password and permission flags are left out.
	 */
	public String toString()
	{
		return "{id: " + id + ", user: " + username + ", name: " + fullName + ", email: " + email + "}";
	}
}
