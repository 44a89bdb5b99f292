package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;
import com.seltanex.util.GpsPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.mongodb.morphia.Datastore;

/**
 * A unit the server keeps: its persisted settings (assetInfo), its readings (AssetData,
 * AssetTransientData), its notification conditions and the client sessions listening to it.
 */
public abstract class Asset {
	private static final String LOG_ID = "ASSET";

	/** A nominal bank of 12 V batteries, to turn the state of charge into amp-hours. */
	private static final double NOMINAL_CAPACITY_AH = 220;

	public AssetInfo assetInfo;
	public volatile Organization organization;
	public volatile boolean debug = false;
	public volatile boolean evaluatingConditions = false;
	public final List<NotificationCondition> notificationConditions = new ArrayList<NotificationCondition>();
	/**
	 * evaluatingConditions is cleared in finally, so a failing run does not leave it set.
	 */
	public final Runnable notificationConditionsEvaluator = () -> {
		evaluatingConditions = true;
		try {
			evaluateConditions(true);
		} finally {
			evaluatingConditions = false;
		}
	};

	/**
	 * Copy-on-write, so sendToListeners can iterate while sessions are added or removed.
	 */
	private final List<RemoteConnection> listeners = new CopyOnWriteArrayList<RemoteConnection>();
	private final Runnable keepAliveRunnable = this::keepAlive;
	/**
	 * 0 until the first traffic is recorded; other threads read it.
	 */
	private volatile long lastTrafficTime = 0;
	private AssetData assetData;
	private AssetTransientData transientData;
	private boolean conditionsLoaded = false;

	public Asset(AssetInfo info) {
		assetInfo = info;
	}

	public abstract String getMongoID();

	/** 0 message board, 2 arrow board, 4 camera, 5 SolarComm. */
	public abstract int getAssetTypeID();

	/** Whether the unit is in communication, as last recorded. */
	public boolean isConnected() {
		return getTransientData().connected;
	}

	/** Reads the unit's settings again after another server changed them. */
	public abstract void reloadPersistentData();

	/**
	 * Saved first, then the interchange report and the other servers hear of it.
	 */
	public void setActive(boolean active) {
		assetInfo.active = active;
		assetInfo.save();
		notifyCollaboratorOfChange();
	}

	public abstract String getMessageBoardType(boolean fetchDataIfNecessary);


	public String getName() {
		return assetInfo.name;
	}

	public String getDescription() {
		return assetInfo.description;
	}

	public String getAssetType() {
		return getClass().getSimpleName();
	}

	public String getLoggingID() {
		// "?" while the unit is in no organization.
		return (organization != null ? organization.name : "?") + "." + getName();
	}

	public boolean isActive() {
		return assetInfo.active;
	}

	public boolean isDeleted() {
		return assetInfo.deleted;
	}

	/** Whether this server is the one in charge of the unit. */
	public boolean isMaster() {
		return SolarNetServer.solarnetCollaborator.isUnitAuthoritative(this);
	}

	public String getConnectionAddress() {
		return assetInfo.address;
	}

	public String getSolarCommID() {
		return assetInfo.solarcommID;
	}

	/** Units that keep configuration variables override this. */
	public void requestConfigurationVariable(String name) throws IOException {
		// The default has no variables, so asking always fails.
		throw new IOException(getLoggingID() + " has no configuration variables");
	}

	/** Units that are asked for their readings override these; the others report them unasked. */
	public void requestBatteryVoltage() throws IOException {
	}

	public void requestProjectedRuntime() throws IOException {
	}

	public int getLampCount() {
		return 0;
	}

	public void setAddress(String address) {
		assetInfo.address = address;
		assetInfo.save();
		notifyCollaboratorOfChange();
	}

	/** Moves the unit to the organization. */
	public void setOrganization(Organization org) {
		org.addAsset(this);
	}

	/** Called when the unit joins an organization: it takes its notification conditions once. */
	void joined(Organization org) {
		organization = org;
		String id = org.id.toString();
		// Saved only when the ID changed, so a repeated join writes nothing.
		if (!id.equals(assetInfo.organizationID)) {
			assetInfo.organizationID = id;
			assetInfo.save();
		}
		synchronized (notificationConditions) {
			// Conditions are taken once; joining another organization keeps the loaded list.
			if (conditionsLoaded)
				return;
			conditionsLoaded = true;
			List<NotificationCondition> cached = SolarNetServer.startupNotificationConditionCache != null ? SolarNetServer.startupNotificationConditionCache.get(getMongoID()) : null;
			// While the startup cache exists it is taken as complete: a unit missing from it gets
			// no conditions rather than a database query.
			if (cached == null && SolarNetServer.startupNotificationConditionCache == null)
				cached = storedNotificationConditions();
			if (cached != null)
				notificationConditions.addAll(cached);
		}
	}

	/** The unit's notification conditions as the database holds them. */
	List<NotificationCondition> storedNotificationConditions() {
		return SolarNetServer.getMorphiaDS().createQuery(NotificationCondition.class).filter("assetID =", getMongoID()).asList();
	}

	/** Puts the unit in the server's maps and in its organization (SolarTech when it has none). */
	static void register(Organization org, Asset a) {
		synchronized (SolarNetServer.units) {
			// Each map is updated under its own lock, and the unit is in the maps before it joins
			// its organization.
			SolarNetServer.units.put(a.getMongoID(), a);
		}
		// Units without that ID stay out of the second map.
		if (a.getSolarCommID() != null) {
			synchronized (SolarNetServer.unitsBySolarCommID) {
				SolarNetServer.unitsBySolarCommID.put(a.getSolarCommID(), a);
			}
		}
		(org != null ? org : SolarNetServer.getSolarTechOrganization()).addAsset(a);
	}

	public void start() {
	}

	/** Logs the unit's state. */
	public void debug() {
		Log.info(LOG_ID, "%s: %s connected=%b active=%b master=%b listeners=%d conditions=%s", getLoggingID(), this, isConnected(), isActive(), isMaster(), listeners.size(), getNotificationConditions());
	}

	public boolean readyToAnswerQueries() {
		return true;
	}

	public void waitUntilReadyToAnswerQueries() {
	}

	public void keepAlive() {
		verifyRuntimeData(false);
		verifyConnection();
	}

	public Runnable getKeepAliveRunnable() {
		return keepAliveRunnable;
	}

	public void verifyConnection() {
		evaluateConnectionStatus();
	}

	protected void evaluateConnectionStatus() {
		calculateUnitStatus();
	}

	/** Checked after each new position. */
	protected void verifyUnitLocation() {
	}

	// readings

	public synchronized AssetData getAssetData() {
		if (assetData == null) {
			// Makes sure assetDataID is set before it is looked up.
			assetInfo.ensureDependentDataStructures();
			assetData = SolarNetServer.getMorphiaDS().get(AssetData.class, assetInfo.assetDataID);
			if (assetData == null) {
				// A fresh record is not saved until the first change through saveAssetDataChange.
				assetData = new AssetData();
				assetData.id = assetInfo.assetDataID;
			}
		}
		return assetData;
	}

	/**
	 * The change and the save run under the same lock as getAssetData, so concurrent changes apply
	 * one at a time.
	 */
	public synchronized void saveAssetDataChange(Consumer<AssetData> change) {
		AssetData d = getAssetData();
		change.accept(d);
		SolarNetServer.getMorphiaDS().save(d);
	}

	public synchronized AssetTransientData getTransientData() {
		if (transientData == null) {
			transientData = SolarNetServer.getMorphiaDS().get(AssetTransientData.class, getMongoID());
			if (transientData == null) {
				transientData = new AssetTransientData();
				transientData.id = getMongoID();
			}
		}
		return transientData;
	}

	public synchronized void recordTransientData(Consumer<AssetTransientData> change) {
		AssetTransientData d = getTransientData();
		change.accept(d);
		SolarNetServer.getMorphiaDS().save(d);
	}

	public double getBatteryVoltage(boolean fetchDataIfNecessary) {
		return getAssetData().batteryVoltage;
	}

	/** Hours; -1 when unknown. */
	public double getProjectedRuntime(boolean fetchDataIfNecessary) {
		return getAssetData().projectedRuntime;
	}

	/**
	 * Hours the battery lasts at the present consumption, from the state of charge its voltage
	 * shows (11.8 V empty, 12.7 V full); -1 without a consumption reading.
	 */
	protected int calculateProjectedRuntime() {
		AssetData d = getAssetData();
		// With no consumption or no voltage reading there is no projection.
		if (d.ampsConsumed <= 0 || d.batteryVoltage <= 0)
			return -1;
		// State of charge runs from 11.8 V (0) to 12.7 V (1), clamped. 12.25 V gives 0.5, which is
		// 110 Ah, or 22 hours at 5 A.
		double charge = Math.max(0, Math.min(1, (d.batteryVoltage - 11.8) / 0.9));
		return (int) (charge * NOMINAL_CAPACITY_AH / d.ampsConsumed);
	}

	/** Recalculates the projected runtime when forced or when the battery reading is over an hour old. */
	public void verifyRuntimeData(boolean force) {
		// A reading time of 0 counts as stale, so a unit that was never read is always
		// recalculated.
		if (force || System.currentTimeMillis() - getAssetData().batteryVoltageTime > 3600000L) {
			int runtime = calculateProjectedRuntime();
			saveAssetDataChange(d -> d.projectedRuntime = runtime);
		}
	}

	public GpsPosition getPosition() {
		// The override counts only when the location is fixed and an override is set.
		return assetInfo.fixedLocation && assetInfo.locationOverride != null ? assetInfo.locationOverride : getAssetData().currentPosition;
	}

	/** A position report from a source (1: SolarTrak); fixes go to the history. Units with a fixed location ignore it. */
	protected void processGpsPosition(GpsPosition position, int source) {
		if (position == null || assetInfo.fixedLocation)
			return;
		saveAssetDataChange(d -> d.currentPosition = position);
		// Every position becomes current, but only one with a lock goes to the history.
		if (position.lockQuality > 0)
			new UnitPositionDatum(getMongoID(), position, source).save();
		verifyUnitLocation();
	}

	public void recordInstantaneousBatteryReading(double volts) {
		new InstantaneousBatteryVoltage(getMongoID(), System.currentTimeMillis(), volts).save();
	}

	/** Records a battery reading and projects the runtime from it. */
	public void processInstantaneousBatteryReading(double volts) {
		recordInstantaneousBatteryReading(volts);
		verifyRuntimeData(true);
	}

	/** Records a bad battery when over the last day it never charged to 12.6 V or fell under 11.5 V. */
	public void examineDailyBatteryHealth() {
		if (!isActive())
			return;
		// Covers the last 24 hours. A maximum of 0 skips the check.
		double[] minMax = InstantaneousBatteryVoltage.getMinAndMaxReadings(getMongoID(), System.currentTimeMillis() - 86400000L);
		if (minMax[1] == 0)
			return;
		if (minMax[1] < 12.6 || minMax[0] < 11.5) {
			Log.warn(LOG_ID, "%s: battery between %.2fV and %.2fV over the last day", getLoggingID(), minMax[0], minMax[1]);
			new BadBatteryRecord(getMongoID(), minMax[0], minMax[1]).save();
		}
	}

	public void solartrakPosition(GpsPosition position) {
		processGpsPosition(position, 1);
		recordUnitTraffic();
	}

	public void solartrakBattery(double volts) {
		// Stored first, so the forced projection in processInstantaneousBatteryReading uses this
		// voltage; listeners and conditions come after.
		saveAssetDataChange(d -> {
			d.batteryVoltage = volts;
			d.batteryVoltageTime = System.currentTimeMillis();
		});
		processInstantaneousBatteryReading(volts);
		sendToListeners(l -> l.batteryVoltage(volts));
		evaluateConditions(false);
	}

	/** Only units whose connection is their SolarTrak modem take this into account. */
	public void solartrakInCommunication(boolean inCommunication) {
	}

	/** The address SolarTrak reports for the unit's modem. */
	public void authoritativeAddress(String address) {
		// Empty and unchanged addresses cause no save and no notice.
		if (address != null && !address.isEmpty() && !address.equals(assetInfo.address))
			setAddress(address);
	}

	public void wanState(String state) {
		// Written only when the state changes.
		if (state != null && !state.equals(getTransientData().wanState))
			recordTransientData(d -> d.wanState = state);
	}

	public void antennaData(double timestamp, int satellites, int gpsStrength, int wanRssi) {
		new AntennaData(getMongoID(), timestamp, satellites, gpsStrength, wanRssi).save();
	}

	public void recordUnitTraffic() {
		lastTrafficTime = System.currentTimeMillis();
	}

	public long getLastTrafficTime() {
		return lastTrafficTime;
	}

	/** Works out the status line and its colour and tells the listeners when it changed. */
	protected void calculateUnitStatus() {
		String text = "Normal";
		int color = 0;
		double v = getBatteryVoltage(false);
		// A voltage of 0 or less is no reading, not a low battery.
		if (v > 0 && v <= 12) {
			text = "Low Battery";
			color = 1;
		}
		// Later checks override earlier ones: inactive beats not connected, which beats low
		// battery.
		if (!isConnected()) {
			text = "Not Connected";
			color = 2;
		}
		if (!isActive()) {
			text = "Not Active";
			color = -1;
		}
		// Listeners hear only when recordStatus reports a change.
		if (UnitStatusRecord.recordStatus(getMongoID(), text, color)) {
			MsgUnitStatus msg = new MsgUnitStatus();
			msg.unitID = getMongoID();
			msg.status = text;
			msg.colorCode = color;
			sendToListeners(l -> l.unitStatus(msg));
		}
	}

	// listeners

	public void addListener(RemoteConnection listener) {
		// Each session is listed once.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(RemoteConnection listener) {
		listeners.remove(listener);
	}

	/** The sessions listening to the unit; with peersOnly only those of other servers. */
	public List<RemoteConnection> getListeners(boolean peersOnly) {
		// A copy; changing it does not touch the listener list.
		ArrayList<RemoteConnection> l = new ArrayList<RemoteConnection>();
		for (RemoteConnection c : listeners) {
			if (!peersOnly || c instanceof PeerConnection)
				l.add(c);
		}
		return l;
	}

	public void sendToListeners(Consumer<RemoteConnection> message) {
		for (RemoteConnection c : listeners) {
			try {
				message.accept(c);
			} catch (Exception ex) {
				Log.warn(LOG_ID, ex);
			}
		}
	}

	public void notifyListenersOfConnectionStatus(boolean connected) {
		sendToListeners(l -> l.unitConnectionChanged(connected));
	}

	/** Writes the unit's report for the interchange and tells the other servers of the change. */
	public void notifyCollaboratorOfChange() {
		updateInterchangeReport();
		SolarNetServer.solarnetCollaborator.weChangedAUnit(this);
	}

	public void updateInterchangeReport() {
		Datastore ds = SolarTrakMonitor.interchangeMorphiaDS;
		// Skipped without an interchange store or while the unit has no organization.
		if (ds != null && organization != null)
			ds.save(new UnitReportMessage(this));
	}

	// notifications

	public List<NotificationCondition> getNotificationConditions() {
		synchronized (notificationConditions) {
			// A copy, so callers can iterate while conditions change.
			return new ArrayList<NotificationCondition>(notificationConditions);
		}
	}

	public void addNotification(NotificationCondition c) {
		if (c == null)
			return;
		// The unit's ID is set before the duplicate check. Only a new condition is added and
		// saved, and it is saved outside the lock.
		c.assetID = getMongoID();
		synchronized (notificationConditions) {
			if (notificationConditions.contains(c))
				return;
			notificationConditions.add(c);
		}
		c.save();
	}

	public void removeNotification(NotificationCondition c) {
		NotificationCondition stored = null;
		synchronized (notificationConditions) {
			int i = notificationConditions.indexOf(c);
			if (i >= 0)
				stored = notificationConditions.remove(i);
		}
		// The list's own instance is deleted, and only if it was ever stored.
		if (stored != null && stored.mongoID != null)
			SolarNetServer.getMorphiaDS().delete(stored);
	}

	public void evaluateConditions(boolean fetchDataIfNecessary) {
		// Iterates a copy; a failing condition is logged and the rest still run.
		for (NotificationCondition c : getNotificationConditions()) {
			try {
				c.evaluate(this, fetchDataIfNecessary);
			} catch (Exception ex) {
				Log.warn(LOG_ID, getLoggingID() + ": " + c, ex);
			}
		}
	}

	/** Drops global conditions whose user no longer exists or no longer has them. */
	public void reapGlobalNotifications() {
		for (NotificationCondition c : getNotificationConditions()) {
			if (!c.global)
				continue;
			UserAccount user = UserAccount.getAccount(c.userAccountId);
			// A global condition stays only while its user exists, is not deleted and still lists
			// an equal condition.
			if (user == null || user.deleted || !user.globalNotifications.contains(c))
				removeNotification(c);
		}
	}

	/**
	 * Takes a client's settings for the unit. Moving it to reassignOrganization needs
	 * mayReassign; the change is logged for the account when one is given.
	 */
	public void copyInChanges(MsgCreateUnit msg, boolean creation, boolean mayReassign, UserAccount account) {
		AssetInfo i = assetInfo;
		i.name = msg.name;
		i.description = msg.description;
		i.address = msg.connectionAddress;
		i.connectionType = msg.connectionType;
		i.password = msg.password;
		i.active = msg.active;
		i.deleted = msg.deleted;
		i.fixedLocation = msg.fixedLocation;
		i.locationOverride = msg.locationOverride;
		i.solarcommID = msg.solarcommID;
		i.factorySerialNumber = msg.factorySerialNumber;
		i.ntcipTransportType = msg.ntcipTransportType;
		i.manufacturer = msg.manufacturer;
		i.model = msg.model;
		i.version = msg.version;
		// A synthetic unit (the New Unit dialog's developer type) is simulated by a full-matrix mock.
		i.mockUnitType = msg.mockUnitType == null && "synthetic".equals(msg.connectionType) ? "fullmatrix" : msg.mockUnitType;
		i.initializationDate = msg.initializationDate;
		i.serviceRenewalDate = msg.serviceRenewalDate;
		i.servicePeriod = msg.servicePeriod;
		// On creation the message names the organization; otherwise the current one stays unless a
		// permitted reassignment names one that exists.
		Organization org = creation ? SolarNetServer.getOrganizationById(msg.organization) : organization;
		if (mayReassign && msg.reassignOrganization != null && SolarNetServer.getOrganizationById(msg.reassignOrganization) != null)
			org = SolarNetServer.getOrganizationById(msg.reassignOrganization);
		// With no organization found, the unit goes to the server's fallback organization.
		if (org == null)
			org = SolarNetServer.getSolarTechOrganization();
		i.organizationID = org.id.toString();
		// Saved before the move.
		i.save();
		// Compared by identity; addAsset runs only for a different organization object.
		if (org != organization)
			org.addAsset(this);
		// Logged only for changes made through an account.
		if (account != null)
			SolarNetLog.log(org, account, this, LogEntry.TAG_UNIT, creation ? "Created unit %s" : "Changed unit %s", i.name);
	}

	@Override
	public String toString() {
		return getAssetType() + "(" + getMongoID() + " => " + getName() + ")";
	}
}
