package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The document "info": the TRAFIX version each hardware revision should run, by revision.
 */
@Entity(noClassnameStored = true)
public class UpdateInfo {
	@Id public String id;
	/**
	 * Starts empty rather than null; index by hardware revision.
	 */
	public String[] traffix = new String[0];
}
