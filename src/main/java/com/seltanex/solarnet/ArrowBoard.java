/*
 * Represents one arrow-board unit as an Asset. It keeps the unit's persisted ArrowBoardInfo record
 * and sends pattern, intensity and link-check commands to the unit over a VPN connection. Incoming
 * telemetry (position, battery, energy, and pattern/intensity/power reports) is folded into stored
 * data, pushed to listeners and turned into a computed status. Static methods load or create units
 * from the Morphia datastore, put each one into SolarNetServer's maps and register it with an
 * organization. The info reference is shared state that reloadFromDisk swaps out, and most paths
 * that change state end in calculateUnitStatus, which broadcasts only when the recorded status
 * actually changes.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.VpnConnectionManager;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;
import com.seltanex.util.GpsPosition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

public final class ArrowBoard extends Asset {
	
	/**
	 * These codes are the byte value sent by setPattern and received by solartrakData, and each
	 * one is an index into PATTERN_NAMES.
	 */
	public static final int PATTERN_FLASHING_RIGHT_ARROW      =  1;
	public static final int PATTERN_MOVING_RIGHT_ARROW        =  2;
	public static final int PATTERN_MOVING_RIGHT_CHEVRON      =  3;
	public static final int PATTERN_FLASHING_DOUBLE_ARROW     =  4;
	public static final int PATTERN_FLASHING_FOUR_CORNERS     =  5;
	public static final int PATTERN_ALTERNATING_DIAMONDS      =  6;
	public static final int PATTERN_FLASHING_HORIZONTAL_LINE  =  7;
	public static final int PATTERN_MOVING_DOUBLE_ARROW       =  8;
	public static final int PATTERN_MOVING_LEFT_CHEVRON       =  9;
	public static final int PATTERN_MOVING_LEFT_ARROW         = 10;
	public static final int PATTERN_FLASHING_LEFT_ARROW       = 11;
	public static final int PATTERN_OFF                       = 12;
	public static final int PATTERN_MOVING_HORIZONTAL_LINE    = 13;
	public static final int PATTERN_FOUR_CORNERS_FAST_FLASH   = 14;
	public static final int PATTERN_SINGLE_STEADY_LAMP        = 15;
	
	/**
	 * Indexed directly by pattern code, so the order must match the constants above; slot 0 is
	 * shown when no earlier pattern was notified, and for example PATTERN_NAMES[12] is "Off".
	 */
	public static final String[] PATTERN_NAMES = {
		/*  0 */ "Unknown",
		/*  1 */ "Flashing Right Arrow",
		/*  2 */ "Sequential Right Arrow",
		/*  3 */ "Sequential Right Chevron",
		/*  4 */ "Flashing Double Arrow",
		/*  5 */ "Four Corner Caution",
		/*  6 */ "Alternating Diamonds",
		/*  7 */ "Caution Bar",
		/*  8 */ "Sequential Double Arrow",
		/*  9 */ "Sequential Left Chevron",
		/* 10 */ "Sequential Left Arrow",
		/* 11 */ "Flashing Left Arrow",
		/* 12 */ "Off",
		/* 13 */ "Sequential Horizontal Line",
		/* 14 */ "Fast Four Corner Caution",
		/* 15 */ "Single Steady Lamp",
		};

	private static final String LOG_ID = "ARROWBOARD";

	/**
	 * Because the reference is volatile, a replacement made by reloadFromDisk becomes visible to
	 * other threads that read it, such as connectionVerifier running on the connection pool.
	 */
	volatile ArrowBoardInfo info;
	/**
	 * -1 means no pattern has been notified yet. The constructor seeds it from transient data, so
	 * a first report that repeats the stored pattern is not logged as a change.
	 */
	private int lastNotifiedPattern = -1;
	
	public ArrowBoard(ArrowBoardInfo boardInfo) {
		super(boardInfo);
		// assetInfo and info must always refer to the same record; reloadFromDisk replaces both
		// together.
		assetInfo = boardInfo;
		info = boardInfo;
		lastNotifiedPattern = getTransientData().pattern;
	}
	
	@Override
	public int getAssetTypeID() {
		return 2;
	}

	public int getPattern() {
		if(debug) Log.info(LOG_ID, "%s.getPattern()", getLoggingID());
		
		return getTransientData().pattern;
	}
	
	/**
	 * Returns null on success and otherwise a message for the user; it throws for codes outside
	 * 0..15, and 0 is accepted even though no constant names it.
	 */
	public String setPattern(int pattern) {
		if (pattern < 0 || pattern > PATTERN_SINGLE_STEADY_LAMP)
			throw new IllegalArgumentException("Bad Arrow Pattern (" + pattern + ")");
			
		if(debug) Log.info(LOG_ID, "%s.setPattern(%d)", getLoggingID(), pattern);

		// try-with-resources closes the connection manager on every exit, including each catch
		// branch below.
		try (VpnConnectionManager cm = new VpnConnectionManager(SolarNetServer.getSolarTechOrganization(), info.address, 0)) {
			
			Connection c;
			c = cm.getConnection(0xff00);

			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();

			if(debug) Log.info(LOG_ID, "made connection to port 0xff00");

			int ret;

			byte[] output = new byte[2];
			output[0] = (byte) 0x80;
			output[1] = (byte) pattern;

			out.write(output);
			out.flush();

			// Blocks for one reply byte: 1 means accepted, 2 means refused, and -1 means the
			// stream closed. For -1, both warnings are logged, with the second showing 0xffffffff,
			// and the method then returns "Command not accepted."
			ret = in.read();

			if(debug) Log.info(LOG_ID, "%s: after command, return value was %d", getLoggingID(), ret);
			if(ret == -1) {
				Log.warn(LOG_ID, "Remote connection to " + info.name + " was closed before we got a response to the change pattern command.");
			}

			// Runs whenever the exchange finished without an exception, whatever the reply was.
			recordUnitTraffic();

			if (ret == 1) {
				// On success the new pattern is applied locally with the stored intensity and
				// power status, so listeners update without waiting for the unit's own report.
				solartrakData(pattern, info.intensity, info.powerStatus);
				return null;
			} else {
				if(ret == 2) {
					Log.warn(LOG_ID, info.name + " reported failure trying to set the arrow pattern to " + pattern);
				} else {
					Log.warn(LOG_ID, info.name + " responded with an unrecognized return value (0x"+Integer.toHexString(ret)+")");
				}

				return "Command not accepted.";
			}
		}
		catch (NoRouteToHostException nrthe) {
			// All three network failures mark the unit as out of communication. The general catch
			// below leaves the communication flag alone and returns the exception's message.
			Log.warn(LOG_ID, "Got an error while trying to set arrow pattern %d to host %s: %s", pattern, info.address, nrthe);
			setCommStatus(false);
			return "Unit appears to be turned off or is out of cell coverage.";
		}
		catch(SocketTimeoutException ste) {
			Log.warn(LOG_ID, "Got an error while trying to set arrow pattern %d to host %s: %s", pattern, info.address, ste);
			setCommStatus(false);
			return "Unit appears to be out of cell coverage.";
		}
		catch(ConnectException ce) {
			Log.warn(LOG_ID, "Got an error while trying to set arrow pattern %d to host %s: %s", pattern, info.address, ce);
			setCommStatus(false);
			return "Unit appears to be out of cell coverage.";
		}
		catch (Exception e) {
			Log.warn(LOG_ID, "Got an error while trying to set arrow pattern %d to host %s: %s", pattern, info.address, e);
			Log.warn(LOG_ID, e);
			return e.getMessage();
			
		}
	}

	/**
	 * Saves only when the flag actually flips, but it always recomputes the status and notifies
	 * both listeners and the collaborator.
	 */
	private void setCommStatus(boolean status) {
		if(info.inCommunication != status) {
			info.inCommunication = status;
			info.save();
		}

		calculateUnitStatus();
		
		notifyListenersOfConnectionStatus(status);
		notifyCollaboratorOfChange();
	}
	
	/**
	 * Returns true only for reply 1 and accepts intensities 0..10. info.intensity is not changed
	 * here; it changes only when solartrakData receives a report. Any exception gives false
	 * without touching the communication status.
	 */
	public boolean setIntensity(int intensity) {
		if (intensity < 0 || intensity > 10)
			throw new IllegalArgumentException("Bad Arrow Board Intensity (" + intensity + ")");
			
		if(debug) Log.info(LOG_ID, "setIntensity(%d)", intensity);
		
		try (VpnConnectionManager cm = new VpnConnectionManager(SolarNetServer.getSolarTechOrganization(), info.address, 0)) {
			InputStream in;
			OutputStream out;
			int ret;

			Connection c = cm.getConnection(0xff00);
			in = c.getInputStream();
			out = c.getOutputStream();
			
			if(debug) Log.info(LOG_ID, "made connection to port 0xff00");

			byte[] output = new byte[2];
			output[0] = (byte) 0x81;
			output[1] = (byte) intensity;

			out.write(output);
			out.flush();
			
			ret = in.read();
			if(debug) Log.info(LOG_ID, "%s: after command, return value was %d", getLoggingID(), ret);
			if(ret == -1) {
				Log.warn(LOG_ID, "%s: Remote connection was closed before we got a response to the change intensity command.", getLoggingID());
			}

			recordUnitTraffic();

			if (ret == 1) {
				return true;
			} else {
				if(ret == 2) {
					Log.warn(LOG_ID, getLoggingID() + " reported failure trying to set the intensity to " + intensity);
				} else {
					Log.warn(LOG_ID, getLoggingID() + " responded with an unrecognized return value (0x"+Integer.toHexString(ret)+")");
				}

				return false;
			}
		}
		catch (Exception e) {
			Log.warn(LOG_ID, e);
			return false;
		}
	}
	
	@Override
	public void solartrakPosition(GpsPosition position) {
		processGpsPosition(position, 1);
		recordUnitTraffic();
		calculateUnitStatus();
	}

	@Override
	public void solartrakBattery(double battery) {
		// The voltage and its timestamp are written in the same change so they stay paired.
		saveAssetDataChange(d -> {
			d.batteryVoltage = battery;
			d.batteryVoltageTime = System.currentTimeMillis();
		});
		
		processInstantaneousBatteryReading(battery);

		sendToListeners(l -> l.batteryVoltage(battery));
		evaluateConditions(false);
		recordUnitTraffic();
		calculateUnitStatus();
	}
	
	public void solartrakEmsData(double batteryVoltage, double ampsConsumed, double solarVoltage, double solarAmperage) {
		// Only a master instance persists the energy figures; the battery reading, status,
		// conditions and listener push run either way.
		if(isMaster()) {
			saveAssetDataChange(d -> {
				d.batteryVoltage = batteryVoltage;
				d.ampsConsumed = ampsConsumed;
				d.solarVoltage = solarVoltage;
				d.solarAmperage = solarAmperage;
				d.batteryVoltageTime = System.currentTimeMillis();
			});
		}
		recordInstantaneousBatteryReading(batteryVoltage);
		
		calculateUnitStatus();
		evaluateConditions(false);
		sendToListeners(l -> l.energyData(batteryVoltage, ampsConsumed, solarVoltage, solarAmperage));
		
		recordUnitTraffic();
		calculateUnitStatus();

		if(debug) {
			// The log reads back from getAssetData, so on a non-master instance it shows the
			// stored values rather than these arguments.
			AssetData ad = getAssetData();
			Log.info(LOG_ID, "%s: consumption: %1.1fV %1.2fA solar: %1.1fV %1.2fA", 
				getLoggingID(),
				ad.batteryVoltage, 
				ad.ampsConsumed, 
				ad.solarVoltage,
				ad.solarAmperage
				);
		}
	}
	
	@Override
	public void solartrakInCommunication(boolean comm) {
		setCommStatus(comm);
	}
	/**
	 * Applies a pattern/intensity/power report from the unit or from setPattern: it logs a pattern
	 * change, persists intensity and power, keeps the pattern in transient data, then pushes all
	 * three to listeners every time.
	 */
	public void solartrakData(int pattern, int intensity, int powerStatus) {
		if(debug) Log.info(LOG_ID, "%s: pattern is now %s", getLoggingID(), PATTERN_NAMES[pattern]);
		
		if(pattern != lastNotifiedPattern) {
			try {
				if(pattern >= 0) {
					// When nothing was notified before, the "from" name falls back to slot 0; for
					// example -1 then 12 logs "Changed pattern from Unknown to Off".
					SolarNetLog.log(this, "message", "Changed pattern from %s to %s", PATTERN_NAMES[lastNotifiedPattern != -1 ? lastNotifiedPattern : 0], PATTERN_NAMES[pattern]);
				} else {
					Log.error(LOG_ID, "%s: pattern is %d", getLoggingID(), pattern);
				}
				

			} catch(Error | Exception ex) {
				// Error is caught too, so a failure while logging never stops the state update
				// below.
				Log.error(LOG_ID, ex);
			}
		}

		boolean changed = false;
		
		// Intensity and power status are persisted in info, while the pattern lives only in
		// transient data.
		if(info.intensity != intensity || info.powerStatus != powerStatus) {
			info.intensity = intensity;
			info.powerStatus = powerStatus;
			info.save();
			changed = true;
		}

		if(pattern != getTransientData().pattern) {
			recordTransientData(d -> d.pattern = pattern);
			changed = true;
		}

		// Listeners get all three values on every call, even when nothing changed.
		// lastNotifiedPattern is updated only after this push.
		sendToListeners(l -> {
			l.operationalStatus(0, calculateOperationalStatus(pattern, powerStatus));
			l.arrowboardPattern(pattern);
			l.intensityControl(intensity);
		});
		lastNotifiedPattern = pattern;
		
		// The collaborator is told only when a persisted or transient value actually changed.
		if(changed) notifyCollaboratorOfChange();

		recordUnitTraffic();
		calculateUnitStatus();
	}
	
	/**
	 * For example powerStatus 0 or 1 gives 5, while 2 or more gives 0; the pattern argument does
	 * not affect the result.
	 */
	private int calculateOperationalStatus(int pattern, int powerStatus) {
		if (powerStatus < 2) {
			return 5;
		} else {
			return 0;
		}
	}

	public void solartrakConfig(int lampCount) {
		info.lampCount = lampCount;
		info.save();
		notifyCollaboratorOfChange();
		calculateUnitStatus();
	}

	/**
	 * Reads the record from the primary so the result is not a stale secondary copy. It compares
	 * the fresh values against the current info and notifies listeners before swapping, so the
	 * comparisons must stay ahead of the assignment. If the lookup fails or returns null, the
	 * resulting exception is logged and the old info is kept.
	 */
	public void reloadFromDisk() {
		try {

			Query<ArrowBoardInfo> query = SolarNetServer.getMorphiaDS().find(ArrowBoardInfo.class).filter("_id =", info.id);
			query.useReadPreference(ReadPreference.primary());
			ArrowBoardInfo fresh = query.get();

			AssetTransientData d = getTransientData();
			// The pattern check uses transient data rather than the database record, because the
			// pattern is not persisted in ArrowBoardInfo.
			if(d.pattern != lastNotifiedPattern) {
				for(RemoteConnection listener : getListeners(false)) {
					listener.arrowboardPattern(d.pattern);
				}
				lastNotifiedPattern = d.pattern;
			}
			
			if(info.powerStatus != fresh.powerStatus) {
				for(RemoteConnection listener : getListeners(false)) {
					listener.operationalStatus(0, calculateOperationalStatus(d.pattern, fresh.powerStatus));
				}
			}

			if(info.inCommunication != fresh.inCommunication) {
				for(RemoteConnection listener : getListeners(false)) {
					listener.unitConnectionChanged(fresh.inCommunication);
				}
			}

			// Both references are replaced together to keep the invariant set in the constructor.
			info = fresh;
			assetInfo = fresh;

		} catch(Exception ex) {
			Log.warn(LOG_ID, ex);
		}
	}


	@Entity
	public static class ArrowBoardInfo extends AssetInfo {
		/**
		 * The id is also the key used in SolarNetServer.arrowboards and returned by getMongoID.
		 */
		@Id public String id;
		public int lampCount;
		public boolean inCommunication;
		public int intensity;
		public int powerStatus;
		@Override
		public void save() {
			SolarNetServer.getMorphiaDS().save(this);
		}
	}

	@Override
	public String getMongoID() {
		return info.id;
	}

	@Override
	public boolean isConnected() {
		return info.inCommunication;
	}

	@Override
	public double getProjectedRuntime(boolean fetchDataIfNecessary) {
		AssetData d = getAssetData();
		
		// A positive cached value is returned as is; otherwise the runtime is computed, saved and
		// returned.
		if(d.projectedRuntime > 0) return d.projectedRuntime;
		
		int pr = calculateProjectedRuntime();
		
		saveAssetDataChange(ad -> {
			d.projectedRuntime = pr;
		});
		
		return pr;
	}
	
	@Override
	public void keepAlive() {
		verifyRuntimeData(false);
	}

	@Override
	protected void evaluateConnectionStatus() {
		// TODO: Implement.
	}

	@Override
	public boolean readyToAnswerQueries() {
		return true;
	}

	@Override
	public void waitUntilReadyToAnswerQueries() {
	}

	@Override
	public void start() {
	}

	@Override
	public void debug() {
	}
	
	@Override
	public Runnable getKeepAliveRunnable() {
		return null;
	}

	public static void loadUnits() {
		Query<ArrowBoardInfo> query = SolarNetServer.getMorphiaDS().find(ArrowBoardInfo.class);
		// Cursor timeout is disabled because every record is iterated, with each one constructing
		// and registering a unit, in batches of 1024.
		query.disableCursorTimeout();
		query.batchSize(1024);
		for (ArrowBoardInfo info : query.fetch()) {
			// A unit with no name gets "SN-" plus its id, but only in memory here, since the
			// record is not saved.
			if (info.name == null)
				info.name = "SN-" + info.id;
			ArrowBoard ab = new ArrowBoard(info);
			SolarNetServer.arrowboards.put(info.id, ab);
			register(SolarNetServer.organizations.get(info.organizationID), ab);
		}
	}
	
	/**
	 * A null or empty id means creation. The new id is the SolarTrak serial number if one is
	 * given, otherwise a string built from the current time in hex, the thread id in hex and the
	 * collaborator's hostname. Returns null when asked to modify an id that is not in the map.
	 */
	public static Asset createOrModify(MsgCreateUnit msg) {
		boolean insertIntoRuntimeStructures = false;
		boolean creation = false;
		
		ArrowBoard ab;
		
		if(msg.id == null || "".equals(msg.id)) {
			creation = true;
			insertIntoRuntimeStructures = true;
			ArrowBoardInfo info = new ArrowBoardInfo();
			if(msg.solarTrakSerialNumber != null) {
				info.id = msg.solarTrakSerialNumber;
			} else {
				info.id = Long.toHexString(System.currentTimeMillis()) + 
						Long.toHexString(Thread.currentThread().getId()) +
						SolarNetServer.solarnetCollaborator.myHostname;
			}
			ab = new ArrowBoard(info);
		} else {
			ab = SolarNetServer.arrowboards.get(msg.id);
			if(ab == null) {
				Log.warn(LOG_ID, "Got a createOrModify for a non-existent arrowboard (%s)", msg.id);
				return null;
			}
		}
		
		ab.copyInChanges(msg, creation, false, null);
		
		// Only new units are added to the map, registered and announced as created; existing units
		// just report a change.
		if(insertIntoRuntimeStructures) {
			SolarNetServer.arrowboards.put(ab.info.id, ab);
			register(ab.organization, ab);
			SolarNetServer.solarnetCollaborator.weCreatedAUnit(ab);
		} else {
			ab.notifyCollaboratorOfChange();
		}
			
		return ab;
	}


	//	
	// Creates a new ArrowBoard unit.
	//	
	public static ArrowBoard createUnit(InterchangeMessage msg) {
		// The record is saved before the object is built and registered, so the datastore holds it
		// before any listener can see the unit.
		ArrowBoardInfo info = new ArrowBoardInfo();

		info.id = msg.serial;
		info.name = "SN-" + msg.serial;
		info.description = "Serial Number " + msg.serial;
		info.address = msg.address;
		info.connectionType = "SolarNet";
		info.active = true;
		info.deleted = false;
		info.solarcommID = msg.serial;
		Organization org = SolarNetServer.getSolarTechOrganization();
		info.organizationID = org.id.toString();
		
		info.initializationDate = System.currentTimeMillis();
		// The renewal date starts equal to the initialization date.
		info.serviceRenewalDate = info.initializationDate;

		info.save();

		ArrowBoard ab = new ArrowBoard(info);

		SolarNetServer.arrowboards.put(info.id, ab);
		register(org, ab);

		SolarNetServer.solarnetCollaborator.weCreatedAUnit(ab);
		
		// Global notifications are applied for each user account of the organization. Any failure
		// here is logged and the unit is still returned.
		try {
			ArrayList<Asset> list = new ArrayList<>();
			list.add(ab);
			for(UserAccount acct : SolarNetServer.getSolarTechOrganization().getUserAccounts()) {
				acct.applyGlobalNotifications(list);
			}
		} catch(Exception | Error ex) {
			Log.warn(LOG_ID, ex);
		}
		return ab;
	}

	public static void loadUnitFromDatabase(Organization organization, String unitID) {
		ArrowBoardInfo info = SolarNetServer.getMorphiaDS().get(ArrowBoardInfo.class, unitID);
		ArrowBoard ab = new ArrowBoard(info);
		// The put is synchronized on the map itself; registration happens outside the lock.
		synchronized(SolarNetServer.arrowboards) {
			SolarNetServer.arrowboards.put(info.id, ab);
		}
		register(organization, ab);
	}

	public static Asset findBySolarCommID(String solarCommID) {

		// Queries the primary only. Each call builds a new ArrowBoard and replaces any existing
		// entries under that id and solarcomm ID.
		Query<ArrowBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(ArrowBoardInfo.class);
		query.queryPrimaryOnly();
		query.filter("solarcommID =", solarCommID);
		ArrowBoardInfo info = query.get();
		if(info == null) {
			return null;
		}
		
		ArrowBoard ab = new ArrowBoard(info);

		if(ab != null) {
			Log.info(LOG_ID, "ArrowBoard.findBySolarCommID: Found Unit %s in the database, inserting it into runtime structures.", ab);

			// Locks are taken as units first and then the inner map, so other code that nests
			// these locks must use the same order.
			synchronized(SolarNetServer.units) {
				SolarNetServer.units.put(info.id.toString(), ab);
				synchronized(SolarNetServer.arrowboards) {
					SolarNetServer.arrowboards.put(info.id.toString(), ab);
				}
				synchronized(SolarNetServer.unitsBySolarCommID) {
					SolarNetServer.unitsBySolarCommID.put(solarCommID, ab);
				}
			}
			// The unit stays in the maps even when its organization is not found; only the log
			// records that.
			Organization org = SolarNetServer.organizations.get(info.organizationID);
			if(org != null) {
				org.addAsset(ab);
			} else {
				Log.info(LOG_ID, "Unable to find organization ID! (%s)", info.organizationID);
			}
		}

		return ab;
	}
	
	@Override
	public void reloadPersistentData() {
		reloadFromDisk();
	}

	@Override
	protected void verifyUnitLocation() {
	}
	
	@Override
	public void setActive(boolean b) {
		// The flag is saved straight away, and peers are told through the collaborator.
		info.active = b;
		info.save();
		notifyCollaboratorOfChange();
	}
	
	@Override
	public void requestConfigurationVariable(String var) throws IOException {
		// Arrowboards can't be queried like this.
	}

	public int getIntensity() {
		return info.intensity;
	}

	@Override
	public int getLampCount() {
		return info.lampCount;
	}

	@Override
	public String getMessageBoardType(boolean fetchDataIfNecessary) {
		return "arrowboard";
	}
	
	@Override
	public String toString() {
		return "AB(" + info.id + " => " + info.name + ")";
	}
	
	/**
	 * Checks run from least to most severe, and each later match overwrites the earlier one. For
	 * example 11.8 V with pattern 12, a GPS lock, a connection and active status gives "Off" with
	 * color 3, while an inactive unit always ends as "Not Active" with color -1. Exactly 12 V
	 * counts as low battery.
	 */
	@Override
	protected void calculateUnitStatus() {
		AssetData d = getAssetData();
		AssetTransientData t = getTransientData();
		String statusText = "Normal";
		int colorCode = 0;
		
		double v = getBatteryVoltage(false);
		if(v > 12) {
			statusText = "Normal";
			colorCode  = 0;
		} else {
			statusText = "Low Battery";
			colorCode = 1;
		}
		
		if(t.pattern == PATTERN_OFF) {
			statusText = "Off";
			colorCode = 3;
		}
		
		if(d.currentPosition == null || d.currentPosition.lockQuality <= 0) {
			statusText = TR.get("No GPS Fix");
			colorCode = 4;
		}

		if(t.pattern == -1) {
			statusText = TR.get("Pattern Unknown");
			colorCode = 2;
		}
		
		if(!isConnected()) {
			statusText = "Not Connected";
			colorCode  = 2;
		}
		
		if(!isActive()) {
			statusText = TR.get("Not Active");
			colorCode  = -1;
		}
		
		// A message goes to listeners only when recordStatus reports that the status differs from
		// what was recorded.
		if(UnitStatusRecord.recordStatus(getMongoID(), statusText, colorCode)) {
			MsgUnitStatus msg = new MsgUnitStatus();
			msg.unitID = getMongoID();
			msg.status = statusText;
			msg.colorCode = colorCode;
			sendToListeners(l -> l.unitStatus(msg));
		}
	}

	@Override
	public void verifyConnection() {
		// 5 * 60 * 1000 is 300000 ms, so a connected unit that has been silent for over five
		// minutes gets an active check on the pool; otherwise only the status is recomputed.
		if(isConnected() && System.currentTimeMillis() - getLastTrafficTime() > 5 * 60 * 1000) {
			// Connected but silent for a while, so check the link actively.
			SolarNetServer.connectionThreadPool.execute(connectionVerifier);
		} else {
			calculateUnitStatus();
		}
	}
	
	/**
	 * Sends a single-byte probe on the same port as the commands. Reply 1 records traffic; any
	 * other reply leaves the communication flag as it is and only recomputes status. Every
	 * exception, including general ones, marks the unit as out of communication.
	 */
	private final Runnable connectionVerifier = new Runnable() {
		@Override
		public void run() {
			if(debug) Log.info(LOG_ID, "%s.connectionVerifier: verifying the connection", getLoggingID());
			try (VpnConnectionManager cm = new VpnConnectionManager(SolarNetServer.getSolarTechOrganization(), info.address, 0)) {

				Connection c = cm.getConnection(0xff00);
				InputStream in = c.getInputStream();
				OutputStream out = c.getOutputStream();

				if(debug) Log.info(LOG_ID, "made connection to port 0xff00");

				int ret;

				byte[] output = new byte[1];
				output[0] = (byte) 0x83;

				out.write(output);
				out.flush();

				ret = in.read();
				if (debug)
					Log.info(LOG_ID, "%s.connectionVerifier: after command, return value was %d", getLoggingID(), ret);
				if (ret == -1) {
					Log.warn(LOG_ID, "%s: Remote connection was closed before we got a response to the change pattern command.", getLoggingID());
				}
				
				if (ret == 1) {
					// Success.
					recordUnitTraffic();
				} else {
					Log.warn(LOG_ID, "%s.connectionVerifier: unit reported it is not an arrowboard! (%d)", getLoggingID(), ret);
					calculateUnitStatus();
				}
			}
			catch (NoRouteToHostException nrthe) {
				setCommStatus(false);
			}
			catch(SocketTimeoutException ste) {
				setCommStatus(false);
			}
			catch(ConnectException ce) {
				setCommStatus(false);
			}
			catch (Exception e) {
				setCommStatus(false);
				Log.warn(LOG_ID, e);
			}

		}
	};
	
	
	@Override
	public String getAssetType() {
		return "ArrowBoard";
	} 
}
