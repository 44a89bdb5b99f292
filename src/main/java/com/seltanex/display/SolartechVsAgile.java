package com.seltanex.display;

/** Which brand this build is for: names, logos, update sites and font sets follow it. */
public final class SolartechVsAgile
{
	public static final boolean solartech = true;
	/**
	 * Both are compile-time constants inlined into their readers, so every class that uses them
	 * must be recompiled after a change.
	 */
	public static final boolean agility = !solartech;
}
