package com.seltanex.controlcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManager;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDigestPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;

@SuppressWarnings("serial")
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient
{	
	private DisplayDriverProtocol displayDriver;       
	public  LibrarianProtocol     librarian;           
	private SchedulerProtocol     scheduler;           
	private SourceProtocol        sourceDaemon;        
	private SourceProtocol        oldSourceDaemon;
	private InfoProtocol          infoDaemon;          
	
	private DisplayFontManager    fontManager;
	
	private JLabel                runtimeLabel;
	private String                runtimeGraphLink = null;
	
	private volatile int     progressValue = -1;
	
	public  MappedActionQueue     downloadedFiles = new MappedActionQueue();
	public  MappedActionQueue     commandResultsQueue = new MappedActionQueue();
	public  MappedActionQueue     expectingMD5s = new MappedActionQueue();
	public  MappedActionQueue     expectingFileSize = new MappedActionQueue();	


	public final  UnitData  	  unitData;
  
	private ConnectionManager 	  connectionManager;

	
	public HashMap<String,String> configurationVariables = new HashMap<String,String>();

	private boolean               cachedFontListIsValid = false;
    private boolean               cachedFontsAreValid   = false;
    
    private volatile int          fontsToGet = 0;
    private volatile int          fontsGotten = 0;

    private byte[]                fontCacheDigest = null;
    
	private boolean usingApplicationFontManager = false;
	
	private volatile boolean      sendingFontListToUnit = false;
	
	private boolean resetInProgress = false;
	private int resetProgress = 0;
	
	public ControlCenter controlCenter;
	


	// ////////////////////////////////////////////////////////////////////////////////////////
	// INFO DAEMON HANDLING
	// ////////////////////////////////////////////////////////////////////////////////////////

	private class MyInfoPacketHandler extends InfoPacketHandler
	{
		private boolean isInFontDirectory(String fontDir, File file)
		{
			try
			{
				// Appending the separator keeps a sibling directory whose name merely begins with
				// the font directory's name from passing the prefix test.
				String base = new File(fontDir).getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			}
			catch ( IOException exception )
			{
				// A path that cannot be canonicalised is treated as outside the directory, so
				// callers reject it.
				return false;
			}
		}

		private void setBatteryLifeLabel()
		{
			StringBuffer batteryText = new StringBuffer();
			
			// Does it support the new configuration variable?
			String value = configurationVariables.get("Projected Runtime");
			
			// An empty or missing "Projected Runtime" falls back to building the text from the
			// per-period battery estimates.
			if ( value == null || "".equals(value) ) // Nope.
			{
				// Try and assemble it.
				value = configurationVariables.get("Battery Life 3days");
				
				if ( value == null || "NA".equals(value) )
				{		
					batteryText.append(TR.get("Insufficient Data"));
				}
				else
				{
					batteryText.append(value).append(" ").append(TR.get("(3 days of data)"));
				}
				
				value = configurationVariables.get("Battery Life 28days");
				
				// Only one longer-period estimate is appended: 28, 21, 14 and 7 days are tried in
				// that order, and each later check runs only while the previous value is missing
				// or "NA".
				if ( value != null && !"NA".equals(value) )
				{	
					batteryText.append('/').append(value).append(" ").append(TR.get("(28 days of data)"));
				}
				
				if ( value == null || "NA".equals(value) )
				{	
					value = configurationVariables.get("Battery Life 21days");
					
					if ( value != null && !"NA".equals(value) )
					{	
						batteryText.append('/').append(value).append(" ").append(TR.get("(21 days of data)"));
					}
				}
				
				if ( value == null || "NA".equals(value) )
				{	
					value = configurationVariables.get("Battery Life 14days");
					
					if ( value != null && !"NA".equals(value) )
					{	
						batteryText.append('/').append(value).append(" ").append(TR.get("(14 days of data)"));
					}
				}
				
				if ( value == null || "NA".equals(value) )
				{	
					value = configurationVariables.get("Battery Life 7days");
					
					if ( value != null && !"NA".equals(value) )
					{	
						batteryText.append('/').append(value).append(" ").append(TR.get("(7 days of data)"));
					}
				}

				// Since we assembled it, simply set the text now.
				if ( runtimeGraphLink == null )
				{
					runtimeLabel.setText(TR.get("Estimated Runtime: ") + batteryText);
				}
				else
				{
					runtimeLabel.setText("<html>" + TR.get("Estimated Runtime: ") + batteryText + "  " + runtimeGraphLink + "</html>");
				}
			}
			else // it's new and cool! Let's just use it as-is.
			{ 
				if ( runtimeGraphLink == null )
				{ 	
					runtimeLabel.setText(TR.get("Estimated Runtime: ") + value);
				}
				else
				{
					runtimeLabel.setText("<html>" + TR.get("Estimated Runtime: ") + value + "  " + runtimeGraphLink + "</html>"); 
				}
			}
		}
		
		@Override
		public void fileManagementPacket(InfoFileManagementPacket packet)
		{
			final int action=packet.getAction();
			final String file=packet.getFile();
	
			if (action==1) // file contents
			{
				try
				{
					downloadedFiles.runQueue(file, packet);
				}
				catch (Exception e)
				{
 					e.printStackTrace();
				}
			}
			else
			{
				if (action==2) // directory listing
				{
					System.out.println("dir listing for "+file+":");
					byte[] data=packet.getData();
					System.out.println(new String(data));
				}
				else
				{
					if (action==7) // file size
					{
						// Size and MD5 replies go to a waiting queue entry for that file if there
						// is one; otherwise they are only printed.
						if (expectingFileSize.contains(file))
						{
							expectingFileSize.runQueue(file, Long.valueOf(packet.getDataAsLong()));
						}
						else
						{
							System.out.println("size of "+file+" is "+packet.getDataAsLong());
						}
					}
					else
					{
						if (action==9) // file MD5
						{
							if (expectingMD5s.contains(file))
							{
								System.out.println("Running queue for MD5 of "+file);
								expectingMD5s.runQueue(file, packet.getData());
							}
							else
							{
								System.out.print("MD5: for "+file+" is ");
								byte[] data=packet.getData();
								for (int i=0; i<data.length; i++)
								{
									// Masking with 0xFF turns each signed byte into 0–255, and
									// values below 16 get a leading zero so each byte prints as
									// two hex digits.
									int val=data[i]&0xFF;
									if (val<16) System.out.print("0");
									System.out.print(Integer.toHexString(val));
								}
								System.out.println("");
							}
						}
					}
				}
			}
	
		}
		
		
		@Override
		public void setSecretPacket(InfoSetSecretPacket packet)
		{
			byte[] secret = packet.getSecret();
			String oldPassword = unitData.password;
			String newPassword;
			
			try
			{
				// UTF-8 is always present in Java, so the platform-default fallback is not
				// expected to run.
				newPassword = new String(secret, "UTF-8");
			}
			catch ( UnsupportedEncodingException exception )
			{
				newPassword = new String(secret);
			}
			
			unitData.password = newPassword;
			
			if ( connectionManager != null )
				connectionManager.setCommSecret(secret);

			// During a reset, the password packet, an id 1 command reply and the font-list
			// acknowledgement each advance the same reset progress counter.
			if ( resetInProgress )
				displayProgress(++resetProgress);
			
			// Work is done only when the password actually changed, so a repeated packet neither
			// stores the unit again nor reboots it.
			if ( newPassword.equals(oldPassword) == false )
			{
				controlCenter.unitsData.setCmsUnit(unitData);

				// From protocol version 8 the new secret needs no further steps here; older units
				// need it set on every other connection and a reboot before it takes effect.
				if ( infoDaemon.getProtocolVersion() >= 8 )
				{
					info(TR.get("The communications password has been successfully changed."));
				}
				else
				{
					// Change password on all other protocol connections.
					if ( displayDriver != null )
						displayDriver.setCommSecret(secret);
					
					if ( librarian != null )
						librarian.setCommSecret(secret);

					if ( scheduler != null )
						scheduler.setCommSecret(secret);
				
					if ( sourceDaemon != null )
						sourceDaemon.setCommSecret(secret);
					
					if ( oldSourceDaemon != null )
						oldSourceDaemon.setCommSecret(secret);	
					
					if ( infoDaemon != null )
						infoDaemon.setCommSecret(secret);
					
					rebootUnit();
					alert(TR.get("You have changed the communications password to this unit. This unit has been rebooted to put the new password into effect. The new password has been stored in the unit data, so you do not need to change it manually through the Manage Units interface."));
				}
			}
																	
		}
		

		@Override
		public void commandPacket(InfoCommandPacket packet)
		{
			packet.getCommand();
			int id = packet.getId();
			String parameter = packet.getParameter();

			if ( resetInProgress && id == 1 )
				displayProgress(++resetProgress);
			
			// Results are delivered to waiters keyed by the command id as a string.
			commandResultsQueue.runQueue(Integer.toString(id), parameter);
		}
		
		
		@Override
		public void fontsDigestPacket(InfoFontsDigestPacket packet)
		{
			File unitDataDir = new File(unitData.unitDataDirectory);
			if ( unitDataDir.exists() == false )
				unitDataDir.mkdirs();

			File lastMD5File = new File(unitData.unitDataDirectory + "fonts.md5");
			byte[] lastMD5 = FileUtils.slurpDataAnyway(lastMD5File);
			byte[] newMD5 = packet.getMD5();

			// If the MD5s match and the unit runs software later than 1.9.10,
			// the local cache is valid as long as the NTCIP font file exists.
			if ( Arrays.equals(newMD5, lastMD5) && softwareVersionLaterThan("1.9.10") )
			{
				if ( (new File(unitData.unitFontDirectory + "ntcip_fonts.txt")).exists() )
				{
					setFontSetMenuFromFontList();
					return;
				}
			}
						
			// Both validity flags are cleared before the three requests go out; the list and
			// description replies each set one, and the fonts are loaded only once both are true.
			fontCacheDigest = newMD5;
			cachedFontListIsValid = false;
			cachedFontsAreValid = false;
						
			try
			{
				infoDaemon.requestFontList();
				infoDaemon.requestFontsDescription(false);
				infoDaemon.requestFontsDescription(true);	// For NTCIP font descriptions.
			}
			catch ( IOException exception )
			{
				alert(TR.get("Unable to request font information: ") + exception);
			}
		}


		@Override
		public void fontListPacket(InfoFontListPacket packet)
		{
			// While a font list is being sent to the unit, an incoming list packet is the unit's
			// acknowledgement, not data to cache, so it only advances progress and returns.
			if ( sendingFontListToUnit )
			{
				if ( resetInProgress )
					displayProgress(++resetProgress);
				else
					displayProgress(++progressValue);
				
				// The flag is cleared here, so only the first list packet after a send counts as
				// an acknowledgement.
				sendingFontListToUnit = false;
				
				if ( resetInProgress == false )
					alert(TR.get("The font set has been set. You should now reboot the unit so that it will use the new font set."));
				
				return;
			}
			
			String list = packet.getText();
						
			File onDiskFile = new File(unitData.unitDataDirectory + "fonts" + File.separator + "fontList.txt");
			
			String onDiskList = FileUtils.slurpAnyway(onDiskFile);
			
			// If the unit's list matches the stored copy the file is not rewritten; a failed write
			// leaves the list marked invalid, so the fonts are not loaded.
			if ( onDiskList.equals(list) )
				cachedFontListIsValid = true;
			else
			{
				try
				{
					FileUtils.writeFile(onDiskFile, list);
					cachedFontListIsValid = true;
				}
				catch ( Exception exception )
				{
					alert(TR.get("Unable to store font list information: ") + exception);
				}
			}
					
			if ( cachedFontsAreValid && cachedFontListIsValid )
				loadFontManagerFromOnDiskCache();
		}


		@Override
		public void fontsDescriptionPacket(InfoFontsDescriptionPacket packet)
		{
			InfoFontsDescriptionPacket.FontDescriptionBlock[] descriptions = packet.getDescriptions();
						
			String fontDir = unitData.unitDataDirectory + "fonts" + File.separator;
			
			ArrayList<InfoFontsDescriptionPacket.FontDescriptionBlock>   ntcip_fonts = new ArrayList<InfoFontsDescriptionPacket.FontDescriptionBlock>();
			
			ArrayList<String>   dontHave = new ArrayList<String>();
			
			for ( InfoFontsDescriptionPacket.FontDescriptionBlock desc: descriptions )
			{
				try
				{				
					String fontName = desc.fontName;
					
					DisplayFont font = fontManager.getFont(fontName);
					
					boolean notLocalized = false;
					
					// If we're using the one from Application, we want to compare the unit's version with our own.
					if ( font == null || usingApplicationFontManager )
					{
						font = controlCenter.localFontManager.getFont(fontName);
						notLocalized = true;
					}
					
					if ( desc.ntcipNumber > 0 )
						ntcip_fonts.add(desc);
										
					if ( font != null )
					{
						// Protocol versions below 2 carry no usable MD5, so there a font that
						// exists locally is accepted without comparison and a missing font is not
						// requested.
						if ( infoDaemon.getProtocolVersion() >= 2 && (Arrays.equals(desc.md5, font.md5) == false) )	
						{
							dontHave.add(fontName);
						}
						else
						{	
							if ( notLocalized )
							{
								// The name comes from the unit, so the target path is checked
								// against the font directory before the bundled resource is copied
								// there.
								if ( isInFontDirectory(fontDir, new File(fontDir + fontName + ".cfi")) == false )
									throw new IOException(TR.get("The font name is not valid."));
								
								InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/" + fontName + ".cfi");
											
								if ( in != null )
								{
									FileUtils.writeFile(fontDir + fontName + ".cfi", in);
									in.close();
								}
								else
								{
									alert(TR.get("Unable to store font information for unit: unable to read the font."));
								}
							}
						}
					}
					else
					{
						if ( infoDaemon.getProtocolVersion() >= 2 )
						{
							dontHave.add(fontName);
						}
					}
				}
				catch ( Exception exception )
				{
					exception.printStackTrace();
					alert(TR.get("Unable to load in unit's font") + " \"" + desc.fontName + "\": " + exception);
				}	
			}
						
			// The NTCIP list is written in ascending NTCIP number; only descriptions with a number
			// above zero are included.
			Collections.sort(ntcip_fonts, new Comparator<InfoFontsDescriptionPacket.FontDescriptionBlock>() {
					
					@Override
					public int compare(InfoFontsDescriptionPacket.FontDescriptionBlock o1, InfoFontsDescriptionPacket.FontDescriptionBlock o2)
					{ 
						if( o1.ntcipNumber < o2.ntcipNumber )
							return -1;
						else if( o1.ntcipNumber == o2.ntcipNumber )
							return 0;
						else
							return 1;
					}

					@Override
					public boolean equals(Object obj)
					{
						if( obj == this )
							return true;
						else
							return false;
					}
				} );
			
		
			// Store the NTCIP font list.
			File onDiskFile = new File(unitData.unitDataDirectory + "fonts" + File.separator + "ntcip_fonts.txt");
			
			FileOutputStream fout = null;
			PrintWriter out = null;				

			try
			{
				fout = new FileOutputStream(onDiskFile);
				out = new PrintWriter(new BufferedOutputStream(fout, 65536), false);
				
				for ( InfoFontsDescriptionPacket.FontDescriptionBlock desc: ntcip_fonts )					
				{
					// Each line is "number<TAB>name<TAB>name.cfi", for example
					// "3\tSomeFont\tSomeFont.cfi".
					out.printf("%d\t%s\t%s.cfi\n", desc.ntcipNumber, desc.fontName, desc.fontName);
				}
			}
			catch ( Exception exception )
			{
				Log.error("FONTS", exception);
				alert(TR.get("Unable to load NTCIP font list:") + " " + exception);
			}
			finally
			{
				if ( out != null )
				{
					try
					{
						out.flush();
						// The data is flushed and synced to disk before closing, so the file
						// fontsDigestPacket later checks for is complete.
						fout.getFD().sync();
						out.close();
					}
					catch ( Exception exception )
					{
						Log.error("FONTS", exception);
					}
				}
			}
								
			// Request fonts the unit didn't have.
			if ( dontHave.size() != 0 )
			{
				// Both counters are reset before any request goes out, so replies to this batch
				// are counted against the new total.
				fontsToGet = dontHave.size();
				fontsGotten  = 0;
				initializeProgressDisplay("Fetching new fonts...", fontsToGet);
				for ( String name: dontHave )
				{
					try
					{
						infoDaemon.requestFont(name);
					}
					catch ( Exception exception )
					{
						// A request that could not be sent counts as received, otherwise
						// fontsGotten would never reach fontsToGet and the cache would never be
						// marked valid.
						displayProgress(++fontsGotten);
						alert(TR.get("Unable to request the font ") + "\"" + name + "\": " + exception);
					}
				}
			}
			else
			{
				// Nothing to fetch means every described font is already cached; loading still
				// waits for the font list to be confirmed.
				cachedFontsAreValid = true;
				
				if ( cachedFontsAreValid && cachedFontListIsValid )
					loadFontManagerFromOnDiskCache();
			}
		}
		
		
		@Override
		public void fontPacket(InfoFontPacket packet)
		{
			String name = packet.getName();	
			
			String fontDir = unitData.unitDataDirectory + "fonts" + File.separator;
			File fontFile = new File(fontDir + name + ".cfi");
				
			// A name containing '/' or resolving outside the font directory is refused before
			// anything is written, so a unit-supplied name cannot place a file elsewhere on disk.
			if ( name.indexOf('/') != -1 || isInFontDirectory(fontDir, fontFile) == false )
			{
				alert(TR.get("The font name \"" + name + "\" is not valid!"));
				return;
			}
			
			try
			{
				packet.writeData(fontFile);
			}
			catch ( IOException exception )
			{
				alert(TR.get("Error writing the font to disk: " + exception));
			}
			
			// The counter advances even when writing failed, so the fetch still completes once
			// every requested font has answered; a failed font is reported but does not stall
			// loading.
			displayProgress(++fontsGotten);
			// Loading happens only when the last requested font arrives and the font list has also
			// been confirmed; whichever of the two finishes last triggers the load.
			if ( fontsGotten == fontsToGet )
			{
				cachedFontsAreValid = true;
				if ( cachedFontsAreValid && cachedFontListIsValid )
					loadFontManagerFromOnDiskCache();
			}	
		}
	}
}
