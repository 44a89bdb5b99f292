package com.seltanex.solarnet;

import com.seltanex.controlcenter.MessageBoardManager;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.displaydriver.DisplayDriverPacket;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;

import java.io.IOException;

/**
 * A session with a client (or a peer) over a SecureProtocol, with the SolarNet control protocol on
 * channel 4. It listens to its current unit and passes the unit's news to the client. With
 * passthrough it relays the session's unit channels (info 1, librarian 2, sources 3, display
 * driver 16+n, scheduler 32+n) to the sign of a message board, and the sign's packets back.
 */
public abstract class RemoteConnection {
	private static final String LOG_ID = "REMOTE";
	private static final int BOARDS = 16;

	protected final SecureProtocol protocol;
	protected final SolarNetControlProtocol control;
	protected volatile Asset currentUnit;
	/** While the session relays: the manager that the sign's communicator hands the sign's packets to. */
	private volatile MessageBoardManager passthrough;
	private EmbededInfoProtocol info;
	private EmbededLibrarianProtocol librarian;
	private EmbededSourceProtocol source;
	private final EmbededDisplayDriverProtocol[] displays = new EmbededDisplayDriverProtocol[BOARDS];
	private final EmbededSchedulerProtocol[] schedulers = new EmbededSchedulerProtocol[BOARDS];

	public RemoteConnection(SecureProtocol protocol) {
		this.protocol = protocol;
		// The control protocol sits on channel 4, between the unit channels 1 to 3 and the display
		// channels from 16.
		control = new SolarNetControlProtocol(protocol, 4);
		protocol.setSolarNetControlProtocol(control);
		// On any disconnect the session drops its unit and the sign's listener, so neither goes on
		// calling a closed session.
		protocol.addDisconnectListener(p -> closed());
	}

	public SecureProtocol getProtocol() {
		return protocol;
	}

	/** Runs the session on a thread of its own. */
	public void start() {
		// The thread is named after the subclass, such as PeerConnection.
		Thread t = new Thread(this::run, getClass().getSimpleName());
		t.start();
	}

	protected void run() {
		protocol.run();
	}

	/** The session ended. */
	protected void closed() {
		setCurrentUnit(null, false);
	}

	protected void send(SolarNetControlMessage msg) {
		try {
			control.sendMessage(msg);
		} catch (IOException ex) {
			Log.warn(LOG_ID, ex);
		}
	}

	/**
	 * Stops listening to the old unit and stops relaying before taking the new one. A null unit
	 * drops both. Relaying starts only when it is asked for and the unit is a MessageBoard.
	 */
	protected void setCurrentUnit(Asset unit, boolean passthrough) {
		Asset old = currentUnit;
		if (old != null)
			old.removeListener(this);
		MessageBoardManager m = this.passthrough;
		if (m != null)
			m.communicator.removeListener(m);
		// Cleared before the new unit is set, so a packet relayed in the meantime is dropped
		// rather than sent to the old sign.
		this.passthrough = null;
		currentUnit = unit;
		if (unit != null)
			unit.addListener(this);
		if (passthrough && unit instanceof MessageBoard board) {
			// The unit channels are opened on the first relay and kept for every later unit of the
			// session.
			if (info == null)
				openUnitChannels();
			try {
				m = new Passthrough(board.communicator());
				m.communicator.addListener(m);
				this.passthrough = m;
			} catch (IOException ex) {
				Log.warn(LOG_ID, ex);
			}
		}
	}

	/** The unit's channels on the session: what the client sends on them goes to the sign. */
	private void openUnitChannels() {
		info = new EmbededInfoProtocol(protocol, 1) {
			@Override
			public void dispatchPacket(InfoPacket p) {
				relay(sign -> sign.passthrough(p));
			}
		};
		protocol.setInfoProtocol(info);
		librarian = new EmbededLibrarianProtocol(protocol, 2) {
			@Override
			public void dispatchPacket(LibrarianPacket p) {
				relay(sign -> sign.passthrough(p));
			}
		};
		protocol.setLibrarianProtocol(librarian);
		source = new EmbededSourceProtocol(protocol, 3) {
			@Override
			public void dispatchPacket(EventsPacket p) {
				relay(sign -> sign.passthrough(p));
			}
		};
		protocol.setSourceProtocol(source);
		for (int i = 0; i < BOARDS; i++) {
			// A copy that stays fixed, for the lambdas below to capture.
			int board = i;
			displays[i] = new EmbededDisplayDriverProtocol(protocol, 16 + i) {
				@Override
				public void dispatchPacket(DisplayDriverPacket p) {
					relay(sign -> sign.passthrough(board, p));
				}
			};
			protocol.setDisplayDriverProtocol(displays[i], i);
			// The handler does nothing: readPacket is overridden to read the packet itself and
			// relay it.
			schedulers[i] = new EmbededSchedulerProtocol(protocol, 32 + i, new SchedulerPacketHandler() {}) {
				@Override
				public void readPacket() throws IOException {
					SchedulerPacket p = SchedulerProtocol.readPacket(in);
					relay(sign -> sign.passthrough(board, p));
				}
			};
			protocol.setSchedulerProtocol(schedulers[i], i);
		}
	}

	/** Passes a packet on between the client and the sign, while the session relays. */
	private void relay(MessageBoard.Request r) {
		// Read once, because setCurrentUnit may clear the field from another thread at any time.
		MessageBoardManager m = passthrough;
		try {
			if (m != null)
				r.send(m.communicator);
		} catch (IOException ex) {
			// A packet that fails is logged and dropped, and the session goes on.
			Log.info(LOG_ID, "%s: a packet was not relayed: %s", currentUnit, ex);
		}
	}

	/** Writes what the sign sends to the client, on the channel it came on. */
	private final class Passthrough extends MessageBoardManager {
		Passthrough(MessageBoardCommunicator sign) {
			super(sign, false);
		}

		@Override
		public void passthroughInfoProtocolPacket(InfoPacket p) {
			// relay is used for its check that the session still relays and for its IOException
			// handling; the lambda ignores the sign argument.
			relay(sign -> info.send(p));
		}

		@Override
		public void passthroughLibrarianProtocolPacket(LibrarianPacket p) {
			relay(sign -> librarian.send(p));
		}

		@Override
		public void passthroughSourceProtocolPacket(EventsPacket p) {
			relay(sign -> source.send(p));
		}

		@Override
		public void passthroughDisplayProtocolPacket(int board, DisplayDriverPacket p) {
			// board picks one of the 16 display channels, 0 to 15.
			relay(sign -> displays[board].send(p));
		}

		@Override
		public void passthroughSchedulerProtocolPacket(int board, SchedulerPacket p) {
			relay(sign -> schedulers[board].send(p));
		}
	}

	private String unitID() {
		Asset u = currentUnit;
		// Null once the session has ended; messages sent then carry no unit ID.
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
		// Only the battery voltage goes to the client; the other readings are dropped.
		batteryVoltage(batteryVoltage);
	}

	/**
	 * This reading, like the pattern and intensity below, is not passed on to the client.
	 */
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
