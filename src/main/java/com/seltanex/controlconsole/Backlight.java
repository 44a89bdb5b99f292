/*
 * Drives the display backlight, either by writing one command byte to a device file opened once at
 * class load or, when that file is absent or failed to open, through native calls.
 * setBacklightLevel() builds the byte from the override or the stored level, writes it only when
 * it differs from the last one written, and updates the battery reading offset for the backlight's
 * voltage drop.
 */
package com.seltanex.controlconsole;

import com.seltanex.events.BatterySource;
import com.seltanex.info.InformationDaemon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Backlight
{
	/**
	 * -1 means no override, so the stored level applies; on(false) sets it to 0.
	 */
	private static volatile int backlightOverride = -1;
	private static volatile int backlightLevel = 10;
	public static boolean useBacklightLevels = false;
	private static FileOutputStream backlightOut = null;
	private static FileChannel backlightChannel = null;
	private static ByteBuffer backlightBuffer = null;
	private static byte[] backlightData = null;
	
	static
	{
		File f = new File("/dev/backlight_control");
		if(f.exists())
		{
			try
			{
				backlightOut = new FileOutputStream(f);
				backlightChannel = backlightOut.getChannel();
				backlightData = new byte[1];
				backlightBuffer = ByteBuffer.wrap(backlightData,0,1);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				backlightOut = null;
				backlightChannel = null;
				backlightData = null;
				backlightBuffer = null;
			}

		}

	}
	
	
	
	/**
	 * Ignored unless useBacklightLevels is true.
	 */
	public static void setBacklightLevel(int level)
	{
		if(useBacklightLevels)
		{
			backlightLevel = level;
			setBacklightLevel();
		}
	}

	/**
	 * Reset the backlight to the level it should be
	 *
	 */
	public static void setBacklightLevel()
	{
		if(backlightBuffer != null)
		{
			byte val;
			
			if(backlightOverride == -1)
			{
				// For level 10 this gives 0xca; the cached byte starts at 0 and every computed
				// value has the 0xc0 bits set, so the first call always writes.
				val = (byte) (0xc0 | backlightLevel);
			}
			else
			{
				val = (byte) (0xc0 | backlightOverride);
			}
			
			if(backlightData[0] != val)
			{
				backlightData[0] = val;
				backlightBuffer.position(0);
				try
				{
					backlightChannel.write(backlightBuffer);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			
			String lvd = InformationDaemon.getConfiguration("LED Backlight Voltage Drop");

			if("high".equals(lvd))
			{
				// For byte 0xca, (0xa >> 1) is 5, giving 0.5 for high and 0.25 for low; any other
				// setting leaves the offset unchanged.
				BatterySource.backlightOffset =  0.1 * ((0xf & val) >> 1);
			}
			else if("low".equals(lvd))
			{
				BatterySource.backlightOffset =  0.05 * ((0xf & val) >> 1);
			}
		}
		else
		{
			setLevel(backlightLevel);
		}
	}
	
	
	private native static void setLevel(int level);
	private native static void setOn(boolean on);
	
	public static void on(boolean on)
	{
		try { setOn(on); }
		catch (UnsatisfiedLinkError e) { return; } // off the sign no library provides it: there is no backlight
		if (on)
		{
			// Pauses briefly after switching on, before the level is restored.
			try { Thread.sleep(10); }
			catch (Exception e) { }
			backlightOverride = -1;
			setBacklightLevel();
		}
		else
		{
			backlightOverride = 0;
			setBacklightLevel();
		}
       }
}
