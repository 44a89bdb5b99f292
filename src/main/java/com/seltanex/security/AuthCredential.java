package com.seltanex.security;

/** User accounts of a unit's console and the roles that give them their permissions. */
public class AuthCredential
{
	/** The console's roles, lowest permission first; a role's level is its place here plus 1. */
	private static final String[] ROLES = {"Quick Picks", "User", "Supervisor", "Administrator"};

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
		for (String role : roles)
			for (int i = 0; i < ROLES.length; i++)
				if (ROLES[i].equalsIgnoreCase(role))
					level = Math.max(level, i + 1);
		return level;
	}
}
