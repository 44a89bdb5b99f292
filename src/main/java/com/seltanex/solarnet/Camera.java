/*
 * Represents a camera unit as an Asset of type 4 whose connection state follows what its SolarTrak
 * modem reports. Its settings live in a CameraInfo document keyed by ObjectId. loadUnits and
 * loadUnit read these documents and register cameras with their organization. createOrModify
 * builds a camera from a client message or changes an existing one, then tells the collaborator.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

/**
 * A camera trailer (asset type 4); it is in communication while its SolarTrak modem is.
 */
public class Camera extends Asset {
	private static final String LOG_ID = "CAMERA";

	/**
	 * Replaced whole by reloadPersistentData and kept volatile so other threads see the new
	 * object; Asset's assetInfo is swapped along with it.
	 */
	volatile CameraInfo info;

	@Entity
	public static class CameraInfo extends AssetInfo {
		@Id public ObjectId id;
	}

	public Camera(CameraInfo info) {
		super(info);
		this.info = info;
	}

	@Override
	public String getMongoID() {
		return info.id.toString();
	}

	@Override
	public int getAssetTypeID() {
		return 4;
	}

	@Override
	public void solartrakInCommunication(boolean inCommunication) {
		// The connection state is stored, broadcast and re-evaluated only when it changes, but
		// traffic is recorded on every report.
		if (inCommunication != isConnected()) {
			recordTransientData(d -> d.connected = inCommunication);
			notifyListenersOfConnectionStatus(inCommunication);
			calculateUnitStatus();
		}
		recordUnitTraffic();
	}

	@Override
	public void reloadPersistentData() {
		// Reads from the primary so changes written elsewhere are seen; if the document is gone
		// the current info stays in use.
		CameraInfo fresh = SolarNetServer.getMorphiaDS().createQuery(CameraInfo.class).filter("_id =", info.id).useReadPreference(ReadPreference.primary()).get();
		if (fresh != null) {
			info = fresh;
			assetInfo = fresh;
		}
	}

	@Override
	public String getMessageBoardType(boolean fetchDataIfNecessary) {
		return "camera";
	}

	public static void loadUnits() {
		Query<CameraInfo> query = SolarNetServer.getMorphiaDS().find(CameraInfo.class);
		// The cursor timeout is off so a long load over many cameras keeps its cursor until the
		// loop ends.
		query.disableCursorTimeout();
		for (CameraInfo i : query.fetch())
			register(SolarNetServer.organizations.get(i.organizationID), new Camera(i));
	}

	/** Loads a camera another server created. */
	public static void loadUnit(Organization org, String unitID) {
		CameraInfo i = SolarNetServer.getMorphiaDS().get(CameraInfo.class, new ObjectId(unitID));
		if (i != null)
			register(org, new Camera(i));
		else
			Log.error(LOG_ID, "No camera %s to load", unitID);
	}

	/** Creates a camera from a client's settings (no id) or changes the camera; null for an unknown one. */
	public static Camera createOrModify(MsgCreateUnit msg, boolean mayReassign, UserAccount account) {
		// A null or empty id means a new camera gets a fresh ObjectId; otherwise the id must name
		// a loaded Camera, or null is returned.
		boolean creation = msg.id == null || msg.id.isEmpty();
		Camera c;
		if (creation) {
			CameraInfo i = new CameraInfo();
			i.id = new ObjectId();
			c = new Camera(i);
		} else {
			Asset a = SolarNetServer.getAsset(msg.id);
			if (!(a instanceof Camera))
				return null;
			c = (Camera) a;
		}
		// register reads c.organization only after copyInChanges has run on the new camera.
		c.copyInChanges(msg, creation, mayReassign, account);
		if (creation) {
			register(c.organization, c);
			SolarNetServer.solarnetCollaborator.weCreatedAUnit(c);
		} else {
			c.notifyCollaboratorOfChange();
		}
		return c;
	}
}
