package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.GpsPosition;

import java.io.IOException;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

/**
 * The serial number doubles as the Mongo ID, the SolarComm ID and the key in SolarNetServer.units.
 */
@Deprecated
public class SolarCommUnit extends Asset {

	private static final String LOG_ID = "SOLAR_COMM";


	@Entity()
	private static final class SolarCommInfo extends AssetInfo {
		@Id
		public String id;           // serial number of device.
		public String messageboardID; // Asset ID of the attached message board, if any.
		public String organizationID; // organization that owns this unit, if any
	}

	/** In this context, represents the serial number of this unit */
	@Override
	public String getMongoID() {
		return info.id;
	}

	/** Specifies the kind of device */
	@Override
	public int getAssetTypeID() {
		return 5;
	}


	/**
	 * The name permanently associated with this unit: "SN-" followed by its serial number.
	 */
	@Override
	public String getName() {
		return "SN-" + getMongoID();
	}

	double batteryVoltage;

	SolarCommInfo info;  // actually contains the read and writable information
	private boolean inCommunication;

	public SolarCommUnit(SolarCommInfo i) {
		super(i);
		this.assetInfo = i;
		this.info = i;
	}

	Asset attachedAsset;  // generic reference to the asset this unit is attached to, if any
	Asset attachedMessageBoard;  // the same asset, kept separately when it is known to be a message board
	ArrowBoard attachedArrowBoard;


	@Override
	public void solartrakPosition(GpsPosition pos) {
		super.processGpsPosition(pos, 1);
		if(attachedAsset != null) {
			try {
				attachedAsset.solartrakPosition(pos);
			} catch (Exception | Error ex) {
				Log.warn(LOG_ID, ex);
			}
		}
	}

	@Override
	public void solartrakBattery(double battery) {
		batteryVoltage = battery;

		super.processInstantaneousBatteryReading(battery);
	}


	@Override
	public boolean isConnected() {
		return inCommunication;
	}
	@Override
	public void keepAlive() {}

	@Override
	public Runnable getKeepAliveRunnable() {
		return null;
	}

	@Override
	protected void evaluateConnectionStatus() {}

	@Override
	public void reloadPersistentData() {}

	@Override
	public void waitUntilReadyToAnswerQueries() {}

	@Override
	public void start() {}

	/**
	 * Create a new SolarCommUnit with a MongoDB SolarCommInfo whose ID is the SolarComm serial number.
	 */
	public static SolarCommUnit createNewUnit(InterchangeMessage msg) {
		SolarCommInfo info = new SolarCommInfo();
		info.id = msg.serial;
		info.solarcommID = msg.serial;
		info.active = true;
		info.deleted = false;
		info.address = msg.address;
		// New units always belong to the SolarTech organization.
		info.organizationID = SolarNetServer.getSolarTechOrganization().id.toString();
		info.serviceRenewalDate = System.currentTimeMillis();
		info.initializationDate = info.serviceRenewalDate;
		// The info is saved before the runtime unit is built and registered, so the collaborator
		// is told about a persisted unit.
		info.save();
		SolarCommUnit scu = createRuntimeUnit(info);
		SolarNetServer.solarnetCollaborator.weCreatedAUnit(scu);

		return scu;
	}

	/**
	 * Create SolarCommUnit objects for each SolarCommInfo in the morphiaDS and add them to the units collection.
	 */
	public static void loadUnits() {
		Log.info(LOG_ID, "SolarCommUnit.loadUnits()");

		Query<SolarCommInfo> query = SolarNetServer.getMorphiaDS().find(SolarCommInfo.class);
		query.disableCursorTimeout();

		for(SolarCommInfo info : query.fetch()) {
			createRuntimeUnit(info);
		}

		Log.info(LOG_ID, "    finished.");
	}

	private static SolarCommUnit createRuntimeUnit(SolarCommInfo info) {
		SolarCommUnit u = new SolarCommUnit(info);
		if(info.messageboardID != null) {
			u.attachedMessageBoard = SolarNetServer.messageboards.get(info.messageboardID);
			u.attachedAsset = u.attachedMessageBoard;
		}
		if(info.organizationID != null) {
			u.organization = SolarNetServer.organizations.get(info.organizationID);
			// Skipped if the stored organization ID is not in the organizations map.
			if(u.organization != null)
				u.organization.addAsset(u);
		}
		
		// if the attached asset is deleted, look for a live message board that matches this unit's
		// SolarComm ID or connection address and attach to it instead
		if(u.attachedAsset != null && u.attachedAsset.isDeleted()) {
			try {
				String solarCommID = u.getSolarCommID();
				String ip_addr = u.getConnectionAddress();
				Log.info(LOG_ID, "Considering %s", solarCommID);
				for(Asset a : SolarNetServer.units.values()) {
					if(a != null && a instanceof MessageBoard && a != u.attachedAsset && a.getSolarCommID() != null && !a.isDeleted()) {
						if(a.getSolarCommID().contains(solarCommID) || a.getConnectionAddress().equals(ip_addr)) {
							Log.info(LOG_ID, "Correcting attached asset of %s from %s to %s", solarCommID, u.attachedAsset.getLoggingID(), a.getLoggingID());
							Asset old = u.attachedAsset;
							u.setMessageBoard((MessageBoard) a);
							old.setSolarCommID("");
						}
					}
				}
			}
			catch(Exception | Error ex) {
				Log.warn(LOG_ID, "problem encountered when trying to verify we're attached to the right unit: ", ex);
			}
		}

		// Registration and the back-link run after any reattachment. This way the board that ends
		// up attached carries this unit's serial as its SolarComm ID.
		SolarNetServer.units.put(info.id, u);
		if(u.attachedAsset != null)
			u.attachedAsset.setSolarCommID(info.id);
		return u;
	}

	public void setMessageBoard(MessageBoard mb) {
		attachedMessageBoard = mb;
		attachedAsset = mb;
		// Persisting the board's ID keeps the link when units are reloaded.
		info.messageboardID = mb.unitID;
		info.save();
		this.notifyCollaboratorOfChange();
	}


	@Override
	public void requestConfigurationVariable(String key) throws IOException {
	}
	
	@Override
	public void debug() { /* noop */ }

	@Override
	public void setActive(boolean b) {
		info.active = b;
		info.save();
	}
	
	@Override
	protected void verifyUnitLocation() {}

	@Override
	public void authoritativeAddress(String officialAddress) {
		// The address is passed on so the attached board reports the same location.
		super.authoritativeAddress(officialAddress);
		if(attachedAsset != null)
			attachedAsset.authoritativeAddress(officialAddress);
	}
	

	@Override
	public String getSolarCommID() {
		return info.id;
	}

    @Override
    public void updateInterchangeReport() {
    }
}
