/*
 * Holds one user account's fields and permission flags as sent to clients, and orders accounts
 * alphabetically by user name, ignoring case.
 */
package com.seltanex.protocols.solarnetcontrol;

/**
 * A user account as the clients see it; ordered by user name.
 */
public class MsgUserAccount implements Comparable<MsgUserAccount>
{
	public String id;
	public String username;
	public String password;
	public String fullName;
	public String email;
	public boolean enabled;
	public boolean deleted;
	public boolean canCreateAccounts;
	public boolean canCreateMessages;
	public boolean canScheduleMessages;
	public boolean canConfigureUnit;
	public boolean canCreateOrganizations;
	public boolean isSuperUser;
	public boolean ntcipAvailable;
	public boolean canChangeArrowboardPatterns;
	public String[] unitRestrictionList;
	public long agreedToTermsOfServiceDate;
	public long agreedToSmartZoneTermsOfServiceDate;
	public int notificationWindowMillis;

	@Override
	public int compareTo(MsgUserAccount o)
	{
		// String.valueOf turns a null user name into the text "null", so such an account sorts as
		// that word instead of throwing; "alice" sorts before "Bob".
		return String.valueOf(username).compareToIgnoreCase(String.valueOf(o.username));
	}
}
