/*
 * Records a single login: which user of which organization signed in, when, and from which IP
 * address, saved as its own document.
 */
package com.seltanex.solarnet;

import java.net.InetAddress;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

@Entity(noClassnameStored=true)
public class LoginRecord
{
	// fields
	
	@Id
	public ObjectId id;
	
	@Indexed
	public String organizationID;

	public String userID;

	@Indexed
	public long date;
	
	@Indexed
	public String address;
	
	public LoginRecord()
	{
		
	}
	
	/**
	 * Captures the current time and the textual IP address; acct.id must be non-null.
	 */
	public LoginRecord(UserAccount acct, InetAddress inetAddress)
	{
		this.organizationID = acct.organizationID;
		this.userID = acct.id.toString();
		this.date = System.currentTimeMillis();
		this.address = inetAddress.getHostAddress();
	}

	// manager functions

	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this);
	}
}
