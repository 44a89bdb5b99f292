package com.seltanex.solarnet;

/**
 * Whom to contact about an organization.
 */
public class ContactInfo {
	/**
	 * Stored and sent as given; no field is checked here.
	 */
	public String name;
	public String phone;
	public String email;
}
