/*
 * Serves one incoming web-server connection by answering its control packets about field units:
 * beacons, reconnects, login, unit status queries, peer channels, message libraries, arrow
 * patterns, mobile notifications and API keys. newConnection builds a carrier protocol, layers a
 * control protocol on it, attaches the inner handler and starts both. The carrier then delivers
 * packets to the handler's overrides. Those look up units, organizations and accounts in
 * SolarNetServer's shared maps, fill reply fields on the same packet object and return it through
 * sendMessage. The carrier and controlChannel fields are shared by all handlers, and unit queries
 * also share the activeUnitQueries list.
 */
package com.seltanex.solarnet;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.protocols.carrier.CarrierChannelInUse;
import com.seltanex.protocols.carrier.CarrierConnectToUnit;
import com.seltanex.protocols.carrier.CarrierControlPacket;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierNoSuchUnit;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.CarrierRegistrationSucceeded;
import com.seltanex.protocols.carrier.MsgAuthenticate;
import com.seltanex.protocols.carrier.MsgCancelUnitQuery;
import com.seltanex.protocols.carrier.MsgGetMessage;
import com.seltanex.protocols.carrier.MsgGetMobileNotifications;
import com.seltanex.protocols.carrier.MsgQueryLibrary;
import com.seltanex.protocols.carrier.MsgReconnectRequested;
import com.seltanex.protocols.carrier.MsgSetFlashingBeacons;
import com.seltanex.protocols.carrier.MsgSetMessage;
import com.seltanex.protocols.carrier.MsgSetMobileNotifications;
import com.seltanex.protocols.carrier.MsgSetPattern;
import com.seltanex.protocols.carrier.MsgUnitQuery;
import com.seltanex.protocols.carrier.MsgValidateApiKey;
import com.seltanex.protocols.carrier.UnitInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.mongodb.morphia.query.Query;

public class WebServerConnection
{
	/**
	 * Tag passed to every Log call from this class.
	 */
	private final static String LOG_ID = "WebServerConnection";
	
	/**
	 * Set by newConnection; connectToUnit registers peer channels on it, so it must be assigned
	 * before any packet is handled.
	 */
	private CarrierProtocol carrier;
	/**
	 * Every reply leaves through this channel via sendMessage, so it too depends on newConnection
	 * having run.
	 */
	private CarrierControlProtocol controlChannel;
	
	
	public WebServerConnection()
	{
	}
	
	/**
	 * Wires up the protocol stack for the accepted connection; any exception or error is only
	 * logged, and in that case the fields may be left partly assigned.
	 */
	public void newConnection(Connection c)
	{
		Log.info(LOG_ID, "Web server connected in.");
		try
		{
			// The listener is added and the control channel started before the carrier connects
			// and starts, so the control side is ready when the carrier begins running.
			carrier = new CarrierProtocol();
			controlChannel = new CarrierControlProtocol(carrier, true);
			controlChannel.addListener(new MyCarrierControlHander());
			controlChannel.start();
			carrier.connect(c, false);
			carrier.start();
		}
		catch (Exception | Error e)
		{
			Log.error(LOG_ID, "newConnection exception occurred.", e);
		}
	}
	
	/**
	 * Receives decoded control packets and answers each one by mutating and resending the packet
	 * it was given. Nearly every override wraps its body in a catch of Exception and Error, so a
	 * failing request is logged rather than propagated to the carrier.
	 */
	private class MyCarrierControlHander extends CarrierControlPacketHandler
	{
		
		/**
		 * Reply is deferred: the board is asked to change its beacons and the callback reads the
		 * state back with getFlashingBeaconsOn(true). For example, with state "on" and a board
		 * reporting true, status becomes "success". Any state other than "on" or "off" matches
		 * neither branch and reports "Set failed.".
		 */
		@Override
		public void setFlashingBeacons( MsgSetFlashingBeacons msg )
		{
		    try
		    {
    			// A missing unit ID is answered at once, and no board is touched.
    			if(msg.unitID == null)
    			{
    				msg.status = "Set failed: No unit ID.";
    				sendMessage(msg);
    				return;
    			}
    			MessageBoard mb = SolarNetServer.messageboards.get(msg.unitID);
    			Runnable r = new Runnable()
    			{
    				@Override
    				public void run()
    				{
    					if(((msg.state.equals("on")) && (mb.getFlashingBeaconsOn(true)))||
    							((msg.state.equals("off")) && (!mb.getFlashingBeaconsOn(true))))
    					{	
    						msg.status = "success";
    						Log.info(LOG_ID, "Successfully set flashing beacons "+msg.state+" for "+msg.unitID);
    					}
    					else
    					{
    						msg.status = "Set failed.";
    						Log.info(LOG_ID, "Setting the flashing beacons failed for "+msg.unitID);
    					}
    					// The reply is sent only from the callback, so the web server hears back
    					// only once the board code runs the callback.
    					sendMessage(msg);	
    				}
    			};
    			mb.setFlashingBeacons(msg.state, r);
		    }
			catch (Exception | Error e)
			{
				Log.error(LOG_ID, "setFlashingBeacons exception occurred for " + msg.unitID, e);
			}
		}
		
		/**
		 * Triggers an immediate reconnect and answers through a callback that explains the outcome
		 * using the board's noConnectionReason.
		 */
		@Override
		public void reconnectRequested( MsgReconnectRequested msg )
		{
		    try
		    {
    			if(msg.unitID == null)
    			{
    				msg.status = "Reconnection request failed. Cannot request reconnection without a unit ID.";
    				sendMessage(msg);
    				return;
    			}
    			MessageBoard mb = SolarNetServer.messageboards.get(msg.unitID);
    			// An already connected unit gets an immediate reply, and no reconnect attempt is
    			// made.
    			if(mb.isConnected())
    			{
    				msg.status = "The unit is already connected.";
    				sendMessage(msg);
    				return;
    			}
    			
    			Runnable r = new Runnable() {
    				
    				@Override
    				public void run( )
    				{
    					// Connection state is checked again inside the callback, because only then
    					// has the reconnect attempt had its chance.
    					if (mb.isConnected())
    					{
    						msg.status = "success";
    						Log.info(LOG_ID, "Successfully reconnected to " + msg.unitID + " after user request.");
    					}
    					else
    					{
    						// The base text is extended per reason. For example, BAD_PASSWORD
    						// yields "Reconnection request failed, the unit rejected the password
    						// provided.".
    						msg.status = "Reconnection request failed";
    						
    						switch ( mb.noConnectionReason )
    						{
    							case BAD_PASSWORD:
    								msg.status += ", the unit rejected the password provided.";
    								break;
    							// Network-level reasons share one text that appends the enum name,
    							// for example ", connection issue: (SOCKET_TIMED_OUT)".
    							case IO_EXCEPTION:
    							case CONNECTION_REFUSED:
    							case GENERAL_SECURITY_EXCEPTION:
    							case NO_ROUTE_TO_HOST:
    							case BAD_TCPMUX_RESPONSE:
    							case SOCKET_TIMED_OUT:
    							case SOCKET_EXCEPTION:
    							case EXCEPTION:
    								msg.status += ", connection issue: (" + mb.noConnectionReason.toString() + ")";
    								break;
    							case CONNECTION_POOL_EMPTY:
    								msg.status += ", the connection rate has exceeded the allowance. Please try again later.";
    								break;
    							case CONNECTION_TIMED_OUT:
    								msg.status += ", the connection timed out.";
    								break;
    							case CONNECTION_DROPPED:
    								msg.status += ", the unit dropped the connection during communication.";
    								break;
    							case CONNECTION_IMMEDIATELY_DROPPED:
    								msg.status += ", the unit immediately dropped the connection.";
    								break;
    							case PROTOCOL_ERROR:
    								msg.status += ", connection interrupted by an unrecoverable protocol error.";
    								break;
    							case ATTEMPT_IN_PROGRESS:
    								msg.status += ", a reconnection attempt is already in progress.";
    								break;
    							case CONNECTION_EXCEPTION:
    								msg.status += ", an exception occured while attempting to connect.";
    								break;
    							case UNKNOWN:
    							case NONE:
    								msg.status += ", please try again.";
    								break;
    							// Catches any reason value not listed above.
    							default:
    								msg.status += ", the error was unidentified. Please try again.";
    								break;
    								
    						}
    						Log.info(LOG_ID, "The reconnection request failed for" + msg.unitID + " (" + mb.noConnectionReason.toString() + ")");
    					}
    					sendMessage(msg);
    				}
    			};
    			
    			mb.immediateReconnectRequested(r);
		    }
			catch (Exception | Error e)
			{
				Log.error(LOG_ID, "reconnectRequested exception occurred for " + msg.unitID, e);
			}
		}
		
		/**
		 * Two-step login: the organization is resolved by name, then the credentials are checked
		 * within it. The reply always states success, with a reason on failure; userID is filled
		 * only on success.
		 */
		@Override
		public void authenticate(MsgAuthenticate msg)
		{
		    try
		    {
    			Log.info(LOG_ID, "Received authentication request: " + msg);
    			Organization org = SolarNetServer.getOrganizationByName(msg.orgName);
    			if(org == null)
    			{
    				msg.success = false;
    				msg.reason = "No Such Organization";
    				sendMessage(msg);
    				Log.info(LOG_ID,"    bad auth: no such organization as %s",msg.orgName);
    				return;
    			}
    			// On this path the organization was found, and the log pairs the requested name
    			// with the stored one.
    			Log.info(LOG_ID,"    for organization %s got %s",msg.orgName,org.name);
    			UserAccount acct = org.authenticate(msg.username, msg.password);
    			if(acct == null)
    			{
    				msg.success = false;
    				msg.reason = "Bad Username or Password";
    				sendMessage(msg);
    				Log.info(LOG_ID,"    bad auth: bad username or password.");
    				return;
    			}
    			msg.success = true;
    			// The account id is returned as a string so the web server can send it back as
    			// userID in later requests.
    			msg.userID = acct.id.toString();
    			sendMessage(msg);
    			Log.info(LOG_ID,"    good auth.");
		    }
            catch (Exception | Error e)
            {
                Log.error(LOG_ID, "authenticate exception occurred for " + msg.username, e);
            }
			
		}
		
		/**
		 * Request IDs of unit queries that are still wanted. unitQuery adds an ID on its empty
		 * registering call and checks it before each unit and before replying; cancelUnitQuery
		 * removes it.
		 */
		public volatile ArrayList<String> activeUnitQueries = new ArrayList<String>();
		/**
		 * Removing the ID makes any running unitQuery loop for it stop at its next check and
		 * suppresses its final reply.
		 */
		@Override
		public void cancelUnitQuery( MsgCancelUnitQuery msg )
		{
			try
			{
				synchronized (activeUnitQueries)
				{
					activeUnitQueries.remove(msg.queryID);
				}
			}
			catch (Exception e)
			{
				Log.error(LOG_ID, "Couldn't remove queryID " + msg.queryID);
			}
		}
		
		/**
		 * Batched unit listing. A call with batchStart and batchEnd both 0 registers requestID and
		 * returns only numUnits. Later calls return UnitInfo for units[batchStart, batchEnd), with
		 * the end excluded by subList. For example, 25 units could be fetched as 0–10, 10–20 and
		 * 20–25. A range outside the list makes subList throw, which the outer catch logs, and no
		 * reply is sent.
		 */
		@Override
		public void unitQuery( MsgUnitQuery msg, String requestID, int batchStart, int batchEnd  )
		{
		    try
		    {
    			// With neither ID set, this only logs: both branches below are skipped and nothing
    			// is sent back.
    			if(msg.userID == null && msg.unitID == null)
    			{
    				Log.error(LOG_ID,"Request from webserver for a unit list with neither the user nor the unit ID"); 
    			}
    			
    			
    			if(msg.userID != null)
    			{
    				UserAccount acct = SolarNetServer.findUserAccount(msg.userID);
    				// An unknown user gets the packet back unchanged, with no units filled in.
    				if(acct == null)
    				{
    					Log.error(LOG_ID,"Request for non-existent user with ID %s",msg.userID);
    					sendMessage(msg);
    					return;
    				}
    				
    				ArrayList<Asset> units = acct.getUnits(true);
    				// An empty batch registers the query and only reports the unit count.
    				if ( batchStart == 0 && batchEnd == 0 )
    				{
    					activeUnitQueries.add(requestID);
    					msg.numUnits = units.size();
    					sendMessage( msg );
    					return;
    				}
    				
    				// For a non-empty batch request on a user with no units, only a warning is
    				// logged and no reply is sent.
    				if ( units.isEmpty() )
    				{
    					Log.warn( LOG_ID, "%s.%s has no units.", acct.organization.name, acct.username );
    					return;
    				}
    				List<Asset> unitBatch = units.subList( batchStart, batchEnd );
    				int error_count = 0;
    				// First pass: asks each active, connected unit in the batch to refresh its
    				// readings. Each request has its own try, so one failure is counted in
    				// error_count and the remaining requests still go out.
    				for ( Asset unit : unitBatch )
    				{
    					// Checked before each unit so that a cancel takes effect part-way through
    					// a batch.
    					if ( !activeUnitQueries.contains( requestID ) )
    					{
    						Log.info( LOG_ID, "Stopped making requests for " + requestID + " because it is no longer active." );
    						break;
    					}
    					if ( unit.isActive() && unit.isConnected() )
    					{
	    					// Times the pre-requests per unit; 100000000 ns is 100 ms. For
	    					// example, a unit taking 250000000 ns is logged as "took 250ms".
	    					long start = System.nanoTime();
	    					try
	    					{
	    						unit.requestBatteryVoltage();
	    					}
	    					catch ( Exception | Error e )
	    					{
	    						error_count++;
	    						Log.error( LOG_ID, "Couldn't request the battery voltage for " + unit.getName(), e );
	    					}
	    					try
	    					{
	    						unit.requestProjectedRuntime();
	    					}
	    					catch ( Exception | Error e )
	    					{
	    						error_count++;
	    						Log.error( LOG_ID, "Couldn't request the projected runtime for " + unit.getName(), e );
	    					}
	    					if ( unit instanceof MessageBoard )
	    					{
	    						MessageBoard mb = (MessageBoard)unit;
	    						
	    						try
	    						{	
	    							mb.requestCurrentlyPlaying(0);
	    						}
	    						catch ( Exception | Error e )
	    						{
	        						error_count++;
	    							Log.error( LOG_ID, "Couldn't request the currently playing message for " + unit.getName(), e );
	    						}
	    						try
	    						{
	    							mb.requestOverrideMessage(0);
	    						}
	    						catch ( Exception | Error e )
	    						{
	    						    error_count++;
	    							Log.error( LOG_ID, "Couldn't request the override message for " + unit.getName(), e );
	    						}
	    						try
	    						{
	    							mb.requestUptime();
	    						}
	    						catch ( Exception | Error e )
	    						{
	    						    error_count++;
	    							Log.error( LOG_ID, "Couldn't request the uptime for " + unit.getName(), e );
	    						}
	    						try
	    						{
	    							mb.requestRuntime();
	    						}
	    						catch ( Exception | Error e )
	    						{
	    						    error_count++;
	    							Log.error( LOG_ID, "Couldn't request the runtime for " + unit.getName(), e );
	    						}
	    						try
	    						{
	    							mb.requestTemperature();
	    						}
	    						catch ( Exception | Error e )
	    						{
	    						    error_count++;
	    							Log.error( LOG_ID, "Couldn't request the temperature for " + unit.getName(), e );
	    						}
	    						try
	    						{
	    							mb.requestConfigurationVariable("Flashing Beacons Control");
	    						}
	    						catch ( Exception | Error e )
	    						{
	    						    error_count++;
	    							Log.error( LOG_ID, "Couldn't request the flashing beacons control state for " + unit.getName(), e );
	    						}
	    						try
	    						{
	    							mb.requestFlashingBeacons();
	    						}
	    						catch ( Exception | Error e )
	    						{
	    						    error_count++;
	    							Log.error( LOG_ID, "Couldn't request the flashing beacons status for " + unit.getName(), e );
	    						}
	    					}
	    					long finish = System.nanoTime();
	    					if ( finish - start > 100000000 )
	    					{
	    						Log.info( LOG_ID, "Doing pre-requests for unit %s took %dms", unit.getLoggingID(), (finish - start) / 1000000 );
	    					}
    					}
    				}
    				// A single summary line per query, instead of one per failure, besides the
    				// individual errors already logged.
    				if ( error_count != 0 )
    				{
    					Log.info( LOG_ID, "%s.%s had " + error_count + " request errors.", acct.organization.name, acct.username );
    				}
    				// Second pass: builds UnitInfo only for active units, so the returned list can
    				// be shorter than the batch.
    				ArrayList<UnitInfo> list = new ArrayList<UnitInfo>();
    				for ( Asset unit : unitBatch )
    				{
    					if ( !activeUnitQueries.contains( requestID ) )
    					{
    						Log.info( LOG_ID, "Stopped making requests for " + requestID + " because it is no longer active." );
    						break;
    					}
    					long start = System.nanoTime();
    					if ( unit.isActive() )
    					{
    						list.add( new UnitInfo( unit, false ) );
    					}
    					long finish = System.nanoTime();
    					if ( finish - start > 100000000 )
    					{
    						Log.info( LOG_ID, "Processing unit %s took %dms", unit.getLoggingID(), (finish - start) / 1000000 );
    					}
    				}
    				msg.units = list;
    				// A query cancelled during either pass gets no reply at all.
    				if ( activeUnitQueries.contains( requestID ) )
    				{
    					sendMessage( msg );
    				}
    			}
    			
    			// Runs independently of the user branch. When both IDs are present and the user
    			// branch did not return early, this replaces msg.units and sends a second reply.
    			if(msg.unitID != null)
    			{
    				Asset a = SolarNetServer.units.get(msg.unitID);
    				ArrayList<UnitInfo> list = new ArrayList<UnitInfo>();
    				list.add(new UnitInfo(a, true));
    				
    				msg.units = list;
    				sendMessage(msg);
    			}
		    }
	        catch (Exception | Error e)
	        {
	            Log.error(LOG_ID, "unitQuery exception occurred for " + msg.unitID, e);
	        }
		}
	
		/**
		 * Opens a pass-through channel from the web server to one unit. A PeerConnection's
		 * protocol is registered on the shared carrier under the requested channel ID. On success,
		 * CarrierRegistrationSucceeded is sent before the peer connection starts; if the carrier
		 * refuses the channel, CarrierChannelInUse names it.
		 */
		@Override
		public void connectToUnit( CarrierConnectToUnit msg )
		{
		    try
		    {
    			Asset unit = null;
    			if(msg.unitID != null)
    			{
    				unit = SolarNetServer.units.get(msg.unitID);
    				if(unit == null)
    				{
    					// An unknown unit ID is answered with CarrierNoSuchUnit instead of the
    					// original packet.
    					CarrierNoSuchUnit r = new CarrierNoSuchUnit();
    					sendMessage(r);
    					Log.warn(LOG_ID,"connectToUnit: no such unit as \""+msg.unitID+"\"");
    					return;
    				}
    			}
    			
    			RemoteConnection c = new PeerConnection(null, unit.organization, unit);
    			
    			Log.info(LOG_ID,"Initialized peer connect for web server to unit " + unit.getName() + " on channel " + msg.channelID);
    			
    			if(carrier.registerChannel(c.getProtocol(), msg.channelID))
    			{
    				Log.info(LOG_ID,"Connected web server to unit " + unit.getName() + " on channel " + msg.channelID);
    				sendMessage(new CarrierRegistrationSucceeded(msg));
    				c.start();
    			}
    			else
    			{
    				CarrierChannelInUse r = new CarrierChannelInUse();
    				r.channel = msg.channelID;
    				sendMessage(r);
    			}
		    }
            catch (Exception | Error e)
            {
                Log.error(LOG_ID, "connectToUnit exception occurred for " + msg.unitID, e);
            }
		}
		
		/**
		 * Returns the titles in the requesting user's library. The unit is used only to find the
		 * organization in which the user ID is looked up.
		 */
		@Override
		public void queryLibrary(MsgQueryLibrary msg )
		{
		    try
		    {
    			Asset unit = null;
    			// With no unit ID, the reply carries an empty list.
    			if(msg.unitID == null)
    			{
    				msg.query = false;
    				msg.list = new ArrayList<String>();
    				sendMessage(msg);
    				System.out.println("No unit ID!");
    				return;
    			}
    			
    			unit = SolarNetServer.units.get(msg.unitID);
    			Organization org = unit.organization;
    			UserAccount acct = org.findUserById(msg.userID);
    			msg.list = new ArrayList<String>();
    			// Titles are copied into a fresh list that is attached to the reply.
    			for(String m : acct.library.getMessageList())
    			{
    				msg.list.add(m);
    			}
    			msg.query = false;
    			sendMessage(msg);
		    }
            catch (Exception | Error e)
            {
                Log.error(LOG_ID, "queryLibrary exception occurred for " + msg.unitID, e);
            }
		}
		
		/**
		 * Fetches one message, either from the board itself (unitLibrary true) or from the user's
		 * library, and returns it with query cleared.
		 */
		@Override
		public void getMessage(MsgGetMessage msg )
		{
		    try
		    {
    			MessageBoard unit = null;
    			if(msg.unitID == null)
    			{
    				msg.query = false;
    				msg.message = null;
    				sendMessage(msg);
    				System.out.println("No unit ID!");
    				return;
    			}
    			
    			unit = SolarNetServer.messageboards.get(msg.unitID);
    			
    			if(msg.unitLibrary)
    			{	
    				try
    				{
    					// For NTCIP units, the currently playing message is reused when its title,
    					// with newlines removed, equals messageID. For example, "ROAD\nWORK"
    					// matches "ROADWORK". Otherwise the message is fetched by ID.
    					if(unit.isNtcipUnit())
    					{
    						Sequence m = unit.getCurrentlyPlaying(0,false);
    						if(m.getTitle().replaceAll("\n", "").equals(msg.messageID))
    							msg.message = m;
    						else
    						{
    							m = unit.getMessage(null, msg.messageID);
    							if ( m != null )
    							{
    								msg.message =  m;
    							}
    							else
    							{
    								// When the fetch returns null, msg.message keeps whatever
    								// value arrived in the request, and the reply is still sent.
    								Log.warn( LOG_ID, "%s Unable to fetch message \"%s\"", unit.getLoggingID(), msg.messageID );
    							}
    						}
    					}
    					else
    					{
    						// Non-NTCIP boards have their fetched message wrapped in a
    						// NestedSequence before it is returned.
    						msg.message = new NestedSequence(unit.getMessage(null, msg.messageID));
    					}
    					msg.query = false;
    					sendMessage(msg);
    				} catch( IOException ex ){
    					Log.error( LOG_ID, ex );
    					msg.query = false;
    					msg.message = null;
    					sendMessage(msg);
    				}
    			}
    			else
    			{
    				Organization org = unit.organization;
    				UserAccount acct = org.findUserById(msg.userID);
    				SolarNetLibrary lib = acct.library;
    				// The library copy is wrapped in a NestedSequence, as the non-NTCIP board path
    				// is.
    				msg.message = new NestedSequence(lib.findMessage(msg.messageID));
    				msg.query = false;
    				sendMessage(msg);
    			}
		    }
            catch (Exception | Error e)
            {
                Log.error(LOG_ID, "getMessage exception occurred for " + msg.unitID, e);
            }
		}
		
		/**
		 * Stores the message in the user's library if asked, then applies it to the board as
		 * either the override or the default message. Library and board failures are handled
		 * separately.
		 */
		@Override
		public void setMessage(MsgSetMessage msg )
		{
		    try
		    {
    			if(msg.message == null && !msg.override) // Null message is ok if it is a (clear override.)
    			{
    				msg.query = false;
    				msg.message = null;
    				sendMessage(msg);
    				return;
    			}
    
    			Asset unit = null;
    			// A missing unit ID is answered with a null message and query cleared.
    			if(msg.unitID == null)
    			{
    				msg.query = false;
    				msg.message = null;
    				sendMessage(msg);
    				Log.info(LOG_ID, "No unit ID!");
    				return;
    			}
    			
    			unit = SolarNetServer.units.get(msg.unitID);
    			Organization org = unit.organization;
    			UserAccount acct = org.findUserById(msg.userID);
    			
    			// Library insertion has its own try, so a failure there does not stop the message
    			// from being applied to the board.
    			try
    			{
    				if( msg.insertIntoUserLibrary && msg.message != null){
    					SolarNetLog.log( org, acct, unit, "message", "Inserting message \"%s\" into organization library.", msg.message.getTitle() );
    					acct.library.putMessage(new NestedSequence(msg.message));
    				}
    			} 
    			catch ( Exception ex )
                {
                    Log.error( LOG_ID, ex );
                }
    			
    			try
    			{
	    			// The override path accepts a null message, logged as "[none]"; the default
	    			// path needs a title.
	    			if(msg.override)
	    			{
	    				SolarNetLog.log( org, acct, unit, "message", "Set override message to %s", (msg.message != null ? msg.message.getTitle() : "[none]"));
	    				((MessageBoard)unit).setOverrideMessage(0, msg.message);
	    			}
	    			else
	    			{
	    				SolarNetLog.log( org, acct, unit, "message", "Set default message to %s", msg.message.getTitle());
	    				((MessageBoard)unit).setDefaultMessage(0, msg.message);
	    			}
	    			msg.query = false;
	    			sendMessage(msg);
    			}
    			catch ( IOException ex )
    			{
    				// An IOException whose text starts with "Message not activated." is returned
    				// to the web server as the message content, wrapped in a StaticString. Other
    				// IOExceptions reply with a null message.
    				if(ex.getMessage().startsWith("Message not activated."))
    				{
    					msg.query = false;
    					msg.message = new Message(new StaticString(ex.getMessage()));
    					sendMessage(msg);
    					return;
    				}
    				Log.error( LOG_ID, ex );
        			msg.query = false;
        			msg.message = null;
        			sendMessage(msg);
    			}
		    }
            catch (Exception | Error e)
            {
                Log.error(LOG_ID, "setMessage exception occurred for " + msg.unitID, e);
            }
		}
	
		
		/**
		 * Sets an arrow board's pattern. setPattern returns null on success and otherwise an error
		 * string, which is forwarded as the result.
		 */
		@Override
		public void setPattern(MsgSetPattern msg )
		{
		    try
		    {
    			Asset unit = null;
    			if(msg.unitID == null)
    			{
    				msg.query = false;
    				msg.pattern = 0;
    				sendMessage(msg);
    				Log.info(LOG_ID, "No unit ID!");
    				return;
    			}
    			
    			unit = SolarNetServer.units.get(msg.unitID);
    			Organization org = unit.organization;
    			UserAccount acct = org.findUserById(msg.userID);
    			
    			
    			
    			String result = ((ArrowBoard)unit).setPattern(msg.pattern);
    			if(result == null)
    			{
    				// msg.pattern indexes PATTERN_NAMES here, only to log a readable name.
    				SolarNetLog.log( org, acct, unit, "message", "Set pattern to %s", ArrowBoard.PATTERN_NAMES[msg.pattern]);
    				msg.result = "success";
    			}
    			else
    			{
    				msg.result = result;
    			}
    			
    			msg.query = false;
    			sendMessage(msg);
		    }
            catch (Exception | Error e)
            {
                Log.error(LOG_ID, "setPattern exception occurred for " + msg.unitID, e);
            }
		}
		
		/**
		 * Replies with the user's notification keys as a "::"-joined string built by
		 * getNotificationsForUser for the given mobile client.
		 */
		@Override
		public void getNotifications( MsgGetMobileNotifications msg )
		{
		    try
		    {
    			UserAccount acct = SolarNetServer.findUserAccount(msg.userID);
    			Organization acct_org = acct.organization;
    
    			msg.notifications = getNotificationsForUser( acct, acct_org, msg.clientMobileID);
    			sendMessage(msg);
		    }
            catch (Exception | Error e)
            {
                Log.error(LOG_ID, "getNotifications exception occurred for " + msg.userID, e);
            }
		}
		
		
		/**
		 * addNotifications and delNotifications are "::"-separated numeric keys. Each key is
		 * turned into a condition name and applied to every unit of the user. For example,
		 * "14::18" adds "Low Battery Voltage" and "Lost Communication with Unit" to each active
		 * unit. Removals apply to all units, active or not.
		 */
		@Override
		public void setNotifications( MsgSetMobileNotifications msg )
		{
		    try
		    {
    			UserAccount acct = SolarNetServer.findUserAccount(msg.userID);
    			try
    			{
    				ArrayList<Asset> units = acct.getUnits(true);
    				
    				if(!msg.addNotifications.isEmpty())
    				{
    					String[] notifications = msg.addNotifications.split( "::" );
    					for(int i = 0; i < notifications.length; i++)
    					{
    						// A non-numeric key throws NumberFormatException. The inner catch
    						// turns it into a failure result, and changes made for earlier keys
    						// remain.
    						int notification_type = Integer.parseInt(notifications[i]);
    						 for (int j = 0; j < units.size(); j++){
    							 if(units.get(j).assetInfo.active){ // do not add notification conditions for inactive units.
    								 NotificationCondition nd = NotificationCondition.getCondition(acct,getNotificationConditionValue( notification_type ),null,null,null,false,msg.clientMobileID);
    								 // Each unit's condition collection is locked while it is
    								 // changed.
    								 synchronized(units.get(j).notificationConditions){
    									units.get(j).addNotification(nd);
    								 }
    							 }
    						 }
    					}
    				}
    				
    				if(!msg.delNotifications.isEmpty())
    				{
    					String[] notifications = msg.delNotifications.split( "::" );
    					for(int i = 0; i < notifications.length; i++)
    					{
    						int notification_type = Integer.parseInt(notifications[i]);
    						 for (int j = 0; j < units.size(); j++){
    							 NotificationCondition nd = NotificationCondition.getCondition(acct,getNotificationConditionValue( notification_type ),null,null,null,false,msg.clientMobileID);
    							synchronized(units.get(j).notificationConditions){
    								units.get(j).removeNotification(nd);
    							}
    						 }
    					}
    				}
    				msg.result = "success";
    			}
    			catch(Exception e)
    			{
    				// The failure text goes back in result, and the packet is still sent below.
    				msg.result = "Failed to update notfication preferences: "+e.getMessage();
    			}
    			sendMessage(msg);
		    }
            catch (Exception | Error e)
            {
                Log.error(LOG_ID, "setNotifications exception occurred for " + msg.userID, e);
            }
		}
		
		/**
		 * Scans every organization for one that accepts the key; the first match wins. On a match,
		 * the reply names the organization and the id of its API user, whose username is the
		 * organization name without spaces plus "-apiUser". For example, "North County" gives
		 * "NorthCounty-apiUser". With no match, the packet is sent back with validKey as received.
		 */
		@Override
		public void validateKey(MsgValidateApiKey msg) {
			try {
				for ( Organization org : SolarNetServer.organizations.values() )
	            {
	                if ( !org.validateApiKey( msg.key ) )
	                {
	                    continue;
	                }
	                else
	                {
	                	msg.validKey = true;
	                	msg.orgName = org.name;
	                	UserAccount usr = org.findUserByUsername(org.name.replaceAll(" ", "")+"-apiUser");
	                	msg.userId = usr.id.toString(); 
	                	Log.info(LOG_ID,"valid key. userId is "+msg.userId);
	                	break;
	                }
	            }
				sendMessage(msg);
			}
			catch(Exception | Error e) {
				Log.error(LOG_ID, "validateKey exception occurred for " + msg.userId, e);
			}
		}
	}
	
	/**
	 * Queries stored NotificationCondition records for this user and mobile client. An empty
	 * client ID or "0" selects records stored with an empty client ID. Each condition name is
	 * mapped to its key, duplicates are removed by the HashSet, and the keys are joined with a
	 * trailing separator. For example, keys 14 and 18 give "14::18::", in HashSet iteration order.
	 * No records give "".
	 */
	private String getNotificationsForUser(UserAccount acct, Organization org, String clientMobileID)
	{
		HashSet<Integer> unique_notification_IDs = new HashSet<>();
		StringBuilder list = new StringBuilder();
		Query<NotificationCondition> user_notifications; 
		if(clientMobileID.isEmpty() || clientMobileID.equals("0")){
			user_notifications = SolarNetServer.getMorphiaDS().createQuery(NotificationCondition.class).filter("userAccountId", acct.id ).filter( "clientMobileId", "");
		}
		else{
			user_notifications = SolarNetServer.getMorphiaDS().createQuery(NotificationCondition.class).filter("userAccountId", acct.id ).filter( "clientMobileId", clientMobileID);
		}
		for(NotificationCondition n : user_notifications){
			int notificationID = getNotificationConditionKey(n.getNotification().condition);
			if(notificationID != 0) // if notificationID = 0, then there was a problem and that is not an actual notification
			{
				unique_notification_IDs.add(notificationID);
			}
		}
		
		for(int i : unique_notification_IDs)
		{
			list.append(i);
			list.append("::");
		}
		
		return list.toString();
	}

	/**
	 * Maps a condition name to the numeric key used by the mobile protocol; names not listed map
	 * to 0, which the caller drops.
	 */
	private int getNotificationConditionKey( String condition )
	{
		switch(condition)
		{
			case "M Display Error":
				return 1;
			case "M Failed Photocell":
				return 2;
			case "M Low Battery Voltage":
				return 4;
			case "M Short Projected Runtime":
				return 5;
			case "M Message Changes":
				return 6;
			case "M Unit Moves":
				return 7;
			case "M Lost Communication with Unit":
				return 8;
			case "M Regained Communication with Unit":
				return 9;
			case "M Power Interrupted":
				return 10;
			case "Display Error":
				return 11;
			case "LED Failure":
				return 12;
			case "Failed Photocell":
				return 13;
			case "Low Battery Voltage":
				return 14;
			case "Short Projected Runtime":
				return 15;
			case "Message Changes":
				return 16;
			case "Unit Moves":
				return 17;	
			case "Lost Communication with Unit":
				return 18;				
			case "NTCIP Status Changes":
			    return 19;
		}
		return 0;
	}
	
	/**
	 * Inverse of getNotificationConditionKey for the same listed keys; any other key yields "",
	 * which setNotifications passes on to NotificationCondition.getCondition.
	 */
	private String getNotificationConditionValue( int key)
	{
		switch(key)
		{
			case 1:
				return "M Display Error";
			case 2:
				return "M Failed Photocell";
			case 4:
				return "M Low Battery Voltage";
			case 5:
				return "M Short Projected Runtime";
			case 6:
				return "M Message Changes";
			case 7:
				return "M Unit Moves";
			case 8:
				return "M Lost Communication with Unit";
			case 9:
				return "M Regained Communication with Unit";
			case 10:
				return "M Power Interrupted";
			case 11:
				return "Display Error";
			case 12:
				return "LED Failure";
			case 13:
				return "Failed Photocell";
			case 14:
				return "Low Battery Voltage";
			case 15:
				return "Short Projected Runtime";
			case 16:
				return "Message Changes";
			case 17:
				return "Unit Moves";	
			case 18:
				return "Lost Communication with Unit";	
			case 19:
			    return "NTCIP Status Changes";
		}
		return "";
	}

	
	/**
	 * Single exit for every reply. Send failures are logged and swallowed, so a handler carries on
	 * after a failed send.
	 */
	private void sendMessage(CarrierControlPacket msg)
	{
		try
		{
			controlChannel.send(msg);
		} catch( Exception ex )
		{
			Log.error( LOG_ID, ex );
		}
	}
}
