package com.seltanex.security;

/**
 * User accounts of a unit's console and the roles that give them their permissions; an instance is
 * what the user logged in to the console may do.
 */
public class AuthCredential
{
	/** The console's roles, lowest permission first; a role's level is its place here plus 1. */
	private static final String[] ROLES = {"Quick Picks", "User", "Supervisor", "Administrator"};

	/** 0 while nobody is logged in. */
	private final int permissionLevel;

	/**
	 * 0 grants nothing; levels 1 to 4 follow ROLES.
	 */
	public AuthCredential(int permissionLevel)
	{
		this.permissionLevel = permissionLevel;
	}

	public boolean canQuickPick() { return permissionLevel >= 1; }
	public boolean canUserMenu() { return permissionLevel >= 2; }
	/** Composing the message that the sign shows takes a User. */
	public boolean canSetSequence() { return permissionLevel >= 2; }
	public boolean canSupervisorMenu() { return permissionLevel >= 3; }
	public boolean canAdministratorMenu() { return permissionLevel >= 4; }

	/** An account: its roles and the values of the unit's account annotations (annotationNames). */
	public static class Pass
	{
		public final String username;
		public final String password;
		public final int permissionLevel;
		public final String[] roles;
		public final String[] annotationNames;
		public final String[] annotations;

		public Pass(String username, String password, int permissionLevel, String[] roles, String[] annotationNames, String[] annotations)
		{
			this.username = username;
			this.password = password;
			this.permissionLevel = permissionLevel;
			this.roles = roles;
			this.annotationNames = annotationNames;
			this.annotations = annotations;
		}
	}

	/** The highest level among the roles (case ignored); 0 if none is known. */
	public static int translateRoleToPermissionLevel(String[] roles)
	{
		int level = 0;
		// Names not in ROLES are ignored; {"user", "Administrator"} gives 4.
		for (String role : roles)
			for (int i = 0; i < ROLES.length; i++)
				if (ROLES[i].equalsIgnoreCase(role))
					level = Math.max(level, i + 1);
		return level;
	}
}
