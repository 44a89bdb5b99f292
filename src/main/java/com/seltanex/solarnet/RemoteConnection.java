package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;

import java.io.IOException;

/**
 * A session with a client (or a peer) over a SecureProtocol, with the SolarNet control protocol on
 * channel 4. It listens to its current unit and passes the unit's news to the client.
 */
public abstract class RemoteConnection {
	private static final String LOG_ID = "REMOTE";

	protected final SecureProtocol protocol;
	protected final SolarNetControlProtocol control;
	protected volatile Asset currentUnit;

	public RemoteConnection(SecureProtocol protocol) {
		this.protocol = protocol;
		control = new SolarNetControlProtocol(protocol, 4);
		protocol.setSolarNetControlProtocol(control);
		protocol.addDisconnectListener(p -> closed());
	}

	public SecureProtocol getProtocol() {
		return protocol;
	}

	/** Runs the session on a thread of its own. */
	public void start() {
		Thread t = new Thread(this::run, getClass().getSimpleName());
		t.start();
	}

	protected void run() {
		protocol.run();
	}

	/** The session ended. */
	protected void closed() {
		setCurrentUnit(null);
	}

	protected void send(SolarNetControlMessage msg) {
		try {
			control.sendMessage(msg);
		} catch (IOException ex) {
			Log.warn(LOG_ID, ex);
		}
	}

	protected void setCurrentUnit(Asset unit) {
		Asset old = currentUnit;
		if (old != null)
			old.removeListener(this);
		currentUnit = unit;
		if (unit != null)
			unit.addListener(this);
	}

	private String unitID() {
		Asset u = currentUnit;
		return u != null ? u.getMongoID() : null;
	}

	// what the current unit tells its listeners

	public void batteryVoltage(double volts) {
		MsgBatteryInfo m = new MsgBatteryInfo();
		m.unitID = unitID();
		m.currentVoltage = volts;
		send(m);
	}

	public void energyData(double batteryVoltage, double ampsConsumed, double solarVoltage, double solarAmperage) {
		batteryVoltage(batteryVoltage);
	}

	public void operationalStatus(int board, int status) {
	}

	public void arrowboardPattern(int pattern) {
	}

	public void intensityControl(int intensity) {
	}

	public void unitConnectionChanged(boolean connected) {
		MsgUnitConnected m = new MsgUnitConnected();
		m.unitID = unitID();
		m.connected = connected;
		send(m);
	}

	public void unitStatus(MsgUnitStatus status) {
		send(status);
	}
}
