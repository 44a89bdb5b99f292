/*
 * Compares each valid GPS fix of an asset with a stored anchor position. The first valid fix
 * becomes the anchor and is saved. A later fix further from the anchor than the threshold sends a
 * notification and becomes the new anchor.
 */
package com.seltanex.solarnet;

import com.seltanex.util.GpsPosition;

import org.mongodb.morphia.annotations.Entity;

/**
 * Tells when a unit moved further than a distance (the first double parameter, in meters; 100
 * without one) from where it was when last told.
 */
@Entity("notifications")
public class GpsCondition extends NotificationCondition {
	private static final double EARTH_RADIUS_METERS = 6371000;

	public double[] params;
	public GpsPosition anchor;

	private GpsCondition() {
	}

	public GpsCondition(double[] params) {
		this(params, false);
	}

	public GpsCondition(double[] params, boolean mobile) {
		this.params = params;
		notificationTypeID = mobile ? MOBILE_NOTIFICATION_ID_UNIT_MOVES : NOTIFICATION_ID_UNIT_MOVES;
	}

	@Override
	public double[] getDoubleParameters() {
		return params;
	}

	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		GpsPosition p = a.getPosition();
		// Fixes without lock quality are ignored, so they neither set nor move the anchor.
		if (p == null || p.lockQuality <= 0)
			return;
		if (anchor == null) {
			anchor = p;
			save();
			return;
		}
		double lat1 = Math.toRadians(anchor.lat), lat2 = Math.toRadians(p.lat);
		// Haversine formula: for example, fixes 0.001 degree of latitude apart give about 111
		// meters, which exceeds the default 100.
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(p.lon - anchor.lon) / 2), 2);
		double meters = 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(h));
		if (meters > (params != null && params.length > 0 ? params[0] : 100)) {
			anchor = p;
			notify(a, String.format("The unit moved %.0f meters, to %.5f, %.5f.", meters, p.lat, p.lon), 0);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GpsCondition && super.equals(o);
	}
}
