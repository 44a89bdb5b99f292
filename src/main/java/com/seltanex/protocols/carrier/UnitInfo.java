/*
 * Builds a detached snapshot of an asset. Identity fields are always copied, position and address
 * only for active assets, and readings only for active, connected ones, with separate MessageBoard
 * and ArrowBoard branches. Defaults such as -1 mark values that were not read. compareTo orders by
 * type, name and ID.
 */
package com.seltanex.protocols.carrier;

import com.seltanex.formats.Sequence;
import com.seltanex.solarnet.ArrowBoard;
import com.seltanex.solarnet.Asset;
import com.seltanex.solarnet.MessageBoard;
import com.seltanex.solarnet.SignPanelDescription;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

/**
 * A minimal set of information about a unit, usable without the original asset object.
 * Organization name, (display) name, ID, and whether or not it is connected are always
 * included. Additional information varies with asset type and state.
 */
public final class UnitInfo implements Comparable<UnitInfo>
{
	public String unitID;
	public String name;
	public String description;
	public String organizationName;
	public int assetType;
	
	public boolean active;
	public boolean deleted;
	public boolean connected;
	public double batteryVoltage;
	public double projectedRuntime;
	public long currentTime;
	/**
	 * runtime and uptime stay -1 unless the asset is an active, connected MessageBoard.
	 */
	public long runtime = -1;
	public long uptime = -1;
	public double tempF;
	public String messageTitle;
	
	public double latitude;
	public double longitude;
	public boolean positionValid = false;
	public SignPanelDescription signPanelDescription;
	public String overrideMessageTitle;
	/**
	 * Stays -1 unless the asset is an active, connected ArrowBoard.
	 */
	public int lampCount = -1;
	
	public String address;
	public boolean charCell = false;
	public boolean flashingBeaconsOn = false;
	
	public UnitInfo()
	{
	}
	
	/**
	 * Creates an object from an asset. Timings are printed if building it takes more than 100 ms.
	 */
	public UnitInfo(Asset asset, boolean fetchDataIfNecessary)
	{
		// Sixteen timestamp slots: slot 0 is the start, the last slot is the end, and the steps
		// fall in between. Slots for skipped steps stay 0 when printed.
		long[] bench = new long[16];
		bench[0] = System.nanoTime();
		
		this.unitID = asset.getMongoID();
		this.active = asset.isActive();
		this.deleted = asset.isDeleted();
		this.connected = asset.isConnected();
		this.name = asset.getName();
		this.description = asset.getDescription();
		this.assetType = asset.getAssetTypeID();
		this.organizationName = asset.organization.name;
		
		bench[1] = System.nanoTime();
		
		// Inactive assets keep only identity fields, and position, address and readings stay at
		// their defaults.
		if(active)
		{
			GpsPosition pos = asset.getPosition();
			if(pos != null)
			{
				this.latitude = pos.lat;
				this.longitude = pos.lon;
				// A fix counts only with lock quality above 0. A null position leaves
				// positionValid false and both coordinates at 0.
				this.positionValid = (pos.lockQuality > 0);
			}
			address = asset.getConnectionAddress();
			bench[2] = System.nanoTime();

			if(asset.isConnected())
			{
				bench[3] = System.nanoTime();
				this.batteryVoltage = asset.getBatteryVoltage(fetchDataIfNecessary);
				bench[4] = System.nanoTime();
				this.projectedRuntime = asset.getProjectedRuntime(fetchDataIfNecessary);
				// Caps the estimate, so 62000.0 becomes 50000.0.
				if(projectedRuntime > 50000.0) projectedRuntime = 50000.0;
				bench[5] = System.nanoTime();
				// Connected assets that are not MessageBoards keep this value. Disconnected or
				// inactive ones keep 0.
				tempF = -1000;
		
				if(asset instanceof MessageBoard)
				{
					MessageBoard mb = (MessageBoard)asset;
					Sequence m = mb.getCurrentlyPlaying(0, fetchDataIfNecessary);
					if(m != null) messageTitle = m.getTitle();
					bench[6] = System.nanoTime();
					uptime = mb.getUptime(fetchDataIfNecessary);
					bench[7] = System.nanoTime();
					currentTime = mb.getUnitTime();
					bench[8] = System.nanoTime();
					runtime = mb.getRuntime(fetchDataIfNecessary);
					bench[9] = System.nanoTime();
					overrideMessageTitle = mb.getOverrideMessage(0, fetchDataIfNecessary);
					bench[10] = System.nanoTime();
					tempF = mb.getTemperature(fetchDataIfNecessary);
					bench[11] = System.nanoTime();
					this.signPanelDescription = mb.getSignPanelDescription(0);
					bench[12] = System.nanoTime();
					// Calling equals on the literal gives false, not an exception, for a null
					// board type.
					charCell = "charcell".equals(mb.getMessageBoardType(fetchDataIfNecessary));
					bench[13] = System.nanoTime();
					flashingBeaconsOn = mb.getFlashingBeaconsOn(fetchDataIfNecessary);
					bench[14] = System.nanoTime();
				}
				else if(asset instanceof ArrowBoard)
				{
					ArrowBoard ab = (ArrowBoard)asset;
					int pattern = ab.getPattern();
					// A negative pattern has no entry in PATTERN_NAMES and is shown as [unknown].
					if(pattern >= 0) {
						messageTitle = ArrowBoard.PATTERN_NAMES[pattern];
					} else {
						messageTitle = "[unknown]";
					}
					lampCount = ab.getLampCount();
				}
			}
		}
		bench[bench.length-1] = System.nanoTime();
		// Prints the timings only when the whole build took over 100,000,000 ns, i.e. 100 ms.
		if((bench[bench.length-1]-bench[0]) > 100000000L) Utilities.printBenchmarkTimings(bench);
	}

	/**
	 * Sorts units by asset type, then by name, then finally by unit ID.
	 */
	@Override
	public int compareTo(UnitInfo o)
	{
		if(o.assetType != assetType)
		{
			// Asset type decides first, e.g. type 3 against type 5 gives -2.
			return assetType - o.assetType;
		}
		
		// A null name is replaced by "" on either object, so comparing changes their state.
		if(this.name == null)
		{
			this.name = "";
		}
		if(o.name == null)
		{
			o.name = "";
		}
		
		int ret = this.name.compareToIgnoreCase(o.name);
		if(ret != 0) return ret;
		// Names equal ignoring case fall back to case-sensitive order, so Alpha sorts before alpha
		// because 'A' is 65 and 'a' is 97.
		ret = name.compareTo(o.name);
		if(ret != 0) return ret;
		return unitID.compareTo(o.unitID);
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof UnitInfo))
		{
			return false;
		}
		
		UnitInfo u = (UnitInfo)o;
		// Only name and unitID count here, while compareTo also looks at assetType.
		return this.name.equals(u.name) && unitID.equals(u.unitID);
	}
}
