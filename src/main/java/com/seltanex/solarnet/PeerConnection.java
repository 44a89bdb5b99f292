package com.seltanex.solarnet;

import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;

/**
 * A session for one unit on a carrier channel, opened by a client or by the peer server that
 * relays it (null when the client is connected to this server). It tells the client the unit's
 * connection state and passes on what the unit reports.
 */
public class PeerConnection extends RemoteConnection {
	private final RemoteServer peer;
	private final Organization organization;
	private final Asset unit;

	public PeerConnection(RemoteServer peer, Organization organization, Asset unit) {
		super(new SecureProtocol());
		this.peer = peer;
		this.organization = organization;
		this.unit = unit;
	}

	@Override
	protected void run() {
		setCurrentUnit(unit);
		unitConnectionChanged(unit.isConnected());
		// What the unit reported before the client came: its last status and battery voltage.
		UnitStatusRecord last = SolarNetServer.getMorphiaDS().get(UnitStatusRecord.class, unit.getMongoID());
		if (last != null) {
			MsgUnitStatus m = new MsgUnitStatus();
			m.unitID = last.unitID;
			m.status = last.status;
			m.colorCode = last.colorCode;
			unitStatus(m);
		}
		batteryVoltage(unit.getBatteryVoltage(false));
		super.run();
	}

	@Override
	public String toString() {
		return organization.name + "." + unit.getName() + (peer != null ? " for " + peer.hostname : "");
	}
}
