/*
 * Holds the server's single settings document, stored under the fixed id "config", with a
 * reference to the library it uses.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Reference;

/**
 * The server's settings, the document "config".
 */
@Entity(noClassnameStored = true)
public class SolarNetConfig {
	@Id public String id;
	@Reference public SolarNetLibrary referenceLibrary;

	/**
	 * Saves a fresh document with only its id set and no library, so calling this again with the
	 * same id replaces whatever was stored before.
	 */
	public static SolarNetConfig createConfig(Datastore ds) {
		SolarNetConfig c = new SolarNetConfig();
		c.id = "config";
		ds.save(c);
		return c;
	}
}
