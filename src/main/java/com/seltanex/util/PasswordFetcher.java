/*
 * Defines a source of password prompts and rechecks; passwordWorked is told which entered password
 * succeeded.
 */
package com.seltanex.util;

public interface PasswordFetcher
{
	public String getPassword(String prompt);
	public String recheckPassword(String prompt, String passwordToRecheck);
	public boolean requireUniqueID();
	public void passwordWorked(String usedPassword);
}
