/*
 * Represents one audit-log line stored in the "logs" collection, tagged with one of the TAG_
 * constants and tied to an organization, and optionally to an account and a unit. Each index
 * starts with organization and ends with date, which supports per-organization listings filtered
 * by account, tag or unit. Display names are not stored: fillInNames resolves them into transient
 * fields before toString formats the line.
 */
package com.seltanex.solarnet;

import com.seltanex.controlcenter.UnitData;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;

@Entity(value="logs")
@Indexes({ 	@Index(fields={@Field(value="organization"),@Field(value="date")}),
			@Index(fields={@Field(value="organization"),@Field(value="account"),@Field(value="date")}),
			@Index(fields={@Field(value="organization"),@Field(value="tag"),@Field(value="date")}),
			@Index(fields={@Field(value="organization"),@Field(value="unit"),@Field(value="date")}) })
public class LogEntry {
	// tags
	public static final String TAG_SOLARNET = "solarnet";
	public static final String TAG_ADMIN = "admin";
	public static final String TAG_MESSAGE = "message";
	public static final String TAG_SCHEDULE = "schedule";
	public static final String TAG_CONFIG = "config";
	public static final String TAG_LIBRARY = "library";
	public static final String TAG_UNIT = "unit";
	
	// fields
	@Id
	public ObjectId id;
	
	@Indexed
	public long date;

	public ObjectId organization;
	public ObjectId account;
	
	public String accountID;
	
	public String tag;
	public String message;
	public String unit;
	
	// Morphia skips Java transient fields, so these hold values only after fillInNames has run.
	public transient UnitData unitData = null;
	public transient String accountName = null;

	public void fillInNames(Map<String, String> accounts, HashMap<String, UnitData> unit_map) {
		// The name is filled only when the account ObjectId is set, but it is looked up by the
		// accountID string.
		if(account != null && accounts != null) this.accountName = accounts.get(accountID);
		if(unit_map != null) this.unitData = unit_map.get(unit);
	}

	// Changes this entry's cached names before formatting.
	public String toString(Map<String, String> accounts, HashMap<String, UnitData> unit_map) {
		fillInNames(accounts,unit_map);
		return this.toString();
	}

	
	public String toString () {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);

		String acct_text = accountName;
		if(acct_text != null) {
			acct_text = "<" + acct_text + ">";
		} else {
			acct_text = "";
		}

		// The result is the date as yyyy-MM-dd and the time as HH:mm in the default time zone,
		// then the unit's id or N/A, then the account name in angle brackets or nothing, then the
		// message.
		return String.format("%tF %tR [%s] %s %s", c, c, (unitData != null ? unitData.id : "N/A"), acct_text, message);
	}
}
