package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.query.Query;

/**
 * A message board (asset type 0): its settings (MessageBoardInfo), the mirror of what its sign
 * last reported (MessageBoardData: the messages programmed on each panel) and its readings.
 */
public class MessageBoard extends Asset {
	private static final String LOG_ID = "MESSAGEBOARD";

	volatile MessageBoardInfo info;
	private final MessageBoardData data;
	private volatile PixelFailureReportPacket pixelFailureReport;

	public MessageBoard(MessageBoardInfo info) {
		super(info);
		this.info = info;
		data = getData(info.id);
	}

	/** The board's MessageBoardData shares the board's ID. */
	private static MessageBoardData getData(ObjectId id) {
		Datastore ds = SolarNetServer.getMorphiaDS();
		MessageBoardData d = ds.get(MessageBoardData.class, id);
		if (d == null) {
			d = MessageBoardData.createNew(ds);
			ds.delete(d);
			d.id = id;
			ds.save(d);
		}
		return d;
	}

	@Override
	public String getMongoID() {
		return info.id.toString();
	}

	@Override
	public int getAssetTypeID() {
		return 0;
	}

	@Override
	public String getAssetType() {
		return "MessageBoard";
	}

	@Override
	public void reloadPersistentData() {
		MessageBoardInfo fresh = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class).filter("_id =", info.id).useReadPreference(ReadPreference.primary()).get();
		if (fresh != null) {
			info = fresh;
			assetInfo = fresh;
		}
	}

	@Override
	public String getMessageBoardType(boolean fetchDataIfNecessary) {
		return info.messageBoardType;
	}

	public SignPanelDescription getSignPanelDescription(int board) {
		return info.signPanelDescriptions[board];
	}

	/** What the sign last reported showing on the panel. */
	public Sequence getCurrentlyPlaying(int board, boolean fetchDataIfNecessary) {
		return data.programmedCurrentMessage[board];
	}

	/** The title of the panel's override message, or null when it has none. */
	public String getOverrideMessage(int board, boolean fetchDataIfNecessary) {
		Sequence s = data.programmedOverrideMessage[board];
		String title = s != null ? s.getTitle() : null;
		return title == null || title.isEmpty() ? null : title;
	}

	public PixelFailureReportPacket getPixelFailureReport(boolean fetchDataIfNecessary) {
		return pixelFailureReport;
	}

	public long getUptime(boolean fetchDataIfNecessary) {
		return getTransientData().uptime;
	}

	public long getRuntime(boolean fetchDataIfNecessary) {
		return getTransientData().runtime;
	}

	/** The sign's clock, or -1 when it has not reported it. */
	public long getUnitTime() {
		AssetTransientData d = getTransientData();
		return d.clockOffset == Long.MIN_VALUE ? -1 : System.currentTimeMillis() + d.clockOffset;
	}

	/** Degrees Fahrenheit; -1000 when unknown. */
	public double getTemperature(boolean fetchDataIfNecessary) {
		return getTransientData().temperature;
	}

	public boolean getFlashingBeaconsOn(boolean fetchDataIfNecessary) {
		return getTransientData().flashingBeaconsOn;
	}

	/** Sets the software the board should run, once its version and hardware are known. */
	public void checkSoftwareVersion() {
		AssetTransientData d = getTransientData();
		if (d.softwareVersion == null || d.hardwareRevision < 0)
			return;
		String target = SolarNetServer.getTargetTRAFFIXVersion(d.hardwareRevision);
		if (!target.equals(d.softwareVersion) && !target.equals(info.targetSoftwareVersion)) {
			Log.info(LOG_ID, "%s runs %s and should run %s", getLoggingID(), d.softwareVersion, target);
			info.targetSoftwareVersion = target;
			info.targetSoftwareVersionAttempts = 0;
			info.save();
		}
	}

	/** The number of boards connected to their signs. */
	public static int countRunningConnectors() {
		int n = 0;
		for (MessageBoard mb : SolarNetServer.getMessageBoards()) {
			if (mb.isConnected())
				n++;
		}
		return n;
	}

	private void register(Organization org) {
		synchronized (SolarNetServer.messageboards) {
			SolarNetServer.messageboards.put(getMongoID(), this);
		}
		register(org, this);
		start();
	}

	public static void loadUnits() {
		Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().find(MessageBoardInfo.class);
		query.disableCursorTimeout();
		query.batchSize(1024);
		for (MessageBoardInfo i : query.fetch())
			new MessageBoard(i).register(SolarNetServer.organizations.get(i.organizationID));
	}

	/** Loads a board another server created. */
	public static void newUnit(Organization org, String unitID) {
		MessageBoardInfo i = SolarNetServer.getMorphiaDS().get(MessageBoardInfo.class, new ObjectId(unitID));
		if (i != null)
			new MessageBoard(i).register(org);
		else
			Log.error(LOG_ID, "No message board %s to load", unitID);
	}

	public static Asset findBySolarCommID(String solarCommID) {
		MessageBoardInfo i = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class).filter("solarcommID =", solarCommID).useReadPreference(ReadPreference.primary()).get();
		if (i == null)
			return null;
		Asset loaded = SolarNetServer.getAsset(i.id.toString());
		if (loaded != null)
			return loaded;
		MessageBoard mb = new MessageBoard(i);
		mb.register(SolarNetServer.organizations.get(i.organizationID));
		return mb;
	}

	/** A board SolarTrak reported and the server did not know: it joins the SolarTech organization. */
	public static MessageBoard createUnit(InterchangeMessage msg) {
		MessageBoardInfo i = newInfo();
		i.name = "SN-" + msg.serial;
		i.description = "Serial Number " + msg.serial;
		i.address = msg.address;
		i.connectionType = "secure";
		i.active = true;
		i.solarcommID = msg.serial;
		i.serviceRenewalDate = i.initializationDate;
		Organization org = SolarNetServer.getSolarTechOrganization();
		i.organizationID = org.id.toString();
		i.save();
		MessageBoard mb = new MessageBoard(i);
		mb.register(org);
		SolarNetServer.solarnetCollaborator.weCreatedAUnit(mb);
		ArrayList<Asset> list = new ArrayList<Asset>();
		list.add(mb);
		for (UserAccount acct : org.getUserAccounts())
			acct.applyGlobalNotifications(list);
		return mb;
	}

	private static MessageBoardInfo newInfo() {
		MessageBoardInfo i = new MessageBoardInfo();
		i.id = new ObjectId();
		i.unitID = UniqueUnitIDGenerator.nextID();
		i.initializationDate = System.currentTimeMillis();
		return i;
	}

	/** Creates a board from a client's settings (no id) or changes the board; null for an unknown board. */
	public static MessageBoard createOrModify(MsgCreateUnit msg, boolean mayReassign, UserAccount account) {
		boolean creation = msg.id == null || msg.id.isEmpty();
		MessageBoard mb = creation ? new MessageBoard(newInfo()) : SolarNetServer.getMessageBoard(msg.id);
		if (mb == null)
			return null;
		mb.copyInChanges(msg, creation, mayReassign, account);
		if (msg.messageBoardType != null)
			mb.info.messageBoardType = msg.messageBoardType;
		mb.info.useConnectionlessProtocol = msg.connectionless;
		mb.info.save();
		if (creation) {
			mb.register(mb.organization);
			SolarNetServer.solarnetCollaborator.weCreatedAUnit(mb);
		} else {
			mb.notifyCollaboratorOfChange();
		}
		return mb;
	}

	@Override
	public String toString() {
		return "MB(" + info.id + " => " + info.name + ")";
	}
}
