/*
 * Takes unit messages that reach a separate MongoDB database named "interchange" and applies them
 * to inventory assets. copyThread moves each document into the main datastore, stamped
 * unprocessed, while holding a one-minute lease. run() re-queries unprocessed messages every
 * second, hands each to a thread pool that calls processMessage, and marks the message processed
 * on success. processingHealthMonitor emails operators when unprocessed messages age past set
 * limits. The constructor must build the connection before launchCopier, because the copier reads
 * the static interchangeMorphiaDS, and the shared running flag ends all three loops.
 */
package com.seltanex.solarnet;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoDatabase;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.Morphia;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.query.UpdateOperations;

/**
 * Extends Thread, and run() is the reading loop, while launchCopier and run() each start another
 * thread on this same instance, so running and debug are read from several threads.
 */
public class SolarTrakMonitor extends Thread{
	private static final String LOG_ID = "ST_MONITOR";

	/**
	 * Resolved against the process working directory; each nonempty line is either a host or
	 * host::::port.
	 */
	private static final File INTERCHANGE_SERVER_LIST_FILE = new File( "mongo_interchange_servers.txt" );

	/**
	 * Checked at the top of each pass in copyThread, processingHealthMonitor and run; clearing it
	 * lets each loop finish its current pass and then exit.
	 */
	public volatile boolean running = true;

	/**
	 * These three are static, so building another monitor replaces them for every instance and
	 * closes the client the previous one made.
	 */
	private static MongoDatabase connectionDB;
	public static Datastore interchangeMorphiaDS;
	private static MongoClient mongo;

	private Thread stThread;
	
	/**
	 * Serializes the recheck-then-create of unknown units in processMessage so two pool threads
	 * holding messages for the same new serial cannot both create it; it serializes creation
	 * across all units.
	 */
	private final Object assetCreationLock = new Object(); //TODO this can't be a global lock, need one per site.

	private static final String DB_NAME = "interchange";

	/**
	 * Volatile so a change made from another thread switches the per-message debug logging on or
	 * off for the pool threads.
	 */
	public static volatile boolean debug = false;

	public SolarTrakMonitor(){

		makeDatabaseConnection();
	}

	//TODO add shutdown webhooks to properly close the database connection
	private void makeDatabaseConnection(){

		// Kept so the finally block closes the previous client after the static reference is
		// replaced, even when building the new one fails part way.
		MongoClient old_mongo = mongo;

		try{
			ArrayList<ServerAddress> server_addresses = new ArrayList<ServerAddress>();
			
			if (INTERCHANGE_SERVER_LIST_FILE.exists()) {
				Log.info(LOG_ID, "Getting server list from %s", INTERCHANGE_SERVER_LIST_FILE);
				try{
					// For example "db1::::27018" splits into host db1 and port 27018, while a bare
					// "db1" uses ServerAddress's default port.
					for( String line : FileUtils.slurpAsLines( INTERCHANGE_SERVER_LIST_FILE )) {
						if( !line.isEmpty() ) {
							Log.info(LOG_ID, "Adding server %s", line);
							if( line.contains( "::::" )) {
								String[] parts = line.split( "::::" );
								server_addresses.add( new ServerAddress( parts[0], Integer.parseInt( parts[1] )));
							}
							else {
								server_addresses.add( new ServerAddress( line ));
							}
						}
					}
				} catch( Exception | Error ex ) {
					// A read or parse error stops at that line but keeps the addresses already
					// added.
					Log.error(LOG_ID, ex);
				}
				// Falls back when the file exists but yields no usable address, so the client
				// always gets at least one seed.
				if( server_addresses.isEmpty() ) {
					Log.error(LOG_ID, "The list file was empty! Going with localhost as a backup.");
					server_addresses.add( new ServerAddress( "localhost" ));
				}
			}
			else {
				Log.info(LOG_ID, "No server list file found, going with localhost.");
				server_addresses.add( new ServerAddress( "localhost" ));
			}

			MongoClientOptions.Builder builder = MongoClientOptions.builder();
			// Milliseconds: 180000 is three minutes to connect, and 300000 is five minutes both
			// for server selection and for waiting on a pooled connection.
			builder.connectTimeout( 180000 );
			builder.serverSelectionTimeout( 300000 );
			builder.maxWaitTime( 300000 );
			builder.connectionsPerHost( 12 );
			// With 12 connections per host, a multiplier of 256 lets up to 3072 threads queue for
			// a connection to one host.
			builder.threadsAllowedToBlockForConnectionMultiplier( 256 ); // TODO could go lower I guess
			// W2 waits for acknowledgement from two replica-set members.
			builder.writeConcern( WriteConcern.W2 );
			
			MongoClientOptions options = builder.build();
			
			
			ArrayList<MongoCredential> credentials = new ArrayList<>();
			// If the password file cannot be read, the error is logged and the credential list
			// stays empty, so the client is built without credentials.
			try {
				credentials.add( 
						MongoCredential.createCredential(
								"solarnet", 
								DB_NAME, 
								FileUtils.slurp( "solarnet_mongo_password.txt" ).trim().toCharArray() 
								));

			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
			mongo = new MongoClient( server_addresses , credentials, options );

			mongo.setReadPreference( ReadPreference.primary() );
			// Replaces the W2 from the options as the default for operations that name no write
			// concern of their own.
			mongo.setWriteConcern( SolarNetServer.MAX_WRITE_CONCERN );

			// Retries every five seconds until getDatabase returns without throwing, so the
			// constructor can block here indefinitely.
			while (true){
				try {						
					connectionDB = mongo.getDatabase(DB_NAME);
					break;
				} catch (Exception | Error ex) {
					// wait a bit and try to get back to the database in a little while
					Log.error(LOG_ID,"error connection to mongo: ", ex);
					Utilities.sleep(5000);
				}
			}

			Morphia morphia = new Morphia();
			// Both entity classes are mapped before the datastore is created so their annotations
			// are known to it.
			morphia.map(InterchangeMessage.class);
			morphia.map(UnitReportMessage.class);
			interchangeMorphiaDS = morphia.createDatastore(mongo, DB_NAME);
			

		}catch(Exception ex){
			// Any failure is only logged, leaving the statics with whatever was assigned before
			// it.
			Log.error(LOG_ID, ex);
		}finally {
			if( old_mongo != null ){
				try {
					old_mongo.close();
				} catch (Exception | Error ex) {
					Log.error(LOG_ID, ex);
				}				
			}
		}
	}

	/**
	 * Runs copyThread on a new thread; needs interchangeMorphiaDS, which the constructor sets.
	 */
	public void launchCopier() {
		new Thread( this::copyThread ).start();
	}

	protected void copyThread() {
		Thread.currentThread().setName( "SolarTrak Copier" );
		Log.info(LOG_ID, "Solar Trak Monitor copying messages..." );

		// Built once and fetched again each pass; ordered by timestamp so older messages are
		// copied first, with no cursor timeout since a pass may run long.
		Query<InterchangeMessage> query = interchangeMorphiaDS.find(InterchangeMessage.class);
		query.useReadPreference( ReadPreference.primary() );
		query.disableCursorTimeout();
		query.order( "timestamp" );


		while( running ) {
			boolean encountered_exception = false;

			// Only the server holding the copy lease moves messages; the others recheck every 15
			// seconds.
			if( !SolarTrakCopyAuthority.aquireAuthority() ) {
				Utilities.sleep( 15000 );
				continue;
			}

			try {
				for(InterchangeMessage message : query.fetch() ) {
					try {
						if( message == null ) {
							Log.error(LOG_ID, "fetched a null interchange message?!?!?");
							continue;
						}
						if( message.id == null ) {
							Log.info(LOG_ID, "WTF?!?!?!? A null ID? %s", message );
							continue;
						}

						// dateReceived feeds the age checks, processed false makes run() pick the
						// copy up, and uniqueID keeps the interchange document's id.
						message.solarnet_dateReceived = System.currentTimeMillis();
						message.solarnet_processed = false;
						message.solarnet_uniqueID = message.id.toString();

						// The id is cleared so the main datastore assigns a fresh one on save,
						// then restored so the delete targets the original interchange document;
						// saving before deleting means a failure between them leaves the source to
						// be fetched again next pass.
						ObjectId old_id = message.id;
						message.id = null;

						SolarNetServer.getMorphiaDS().save( message, WriteConcern.W2 );
						message.id = old_id;
						interchangeMorphiaDS.delete( message, WriteConcern.W2 );
					} 
					catch( MongoException ex ) {
						Log.error(LOG_ID, "Encountered a mongo exception: ", ex);
						encountered_exception = true;
					}
					catch( Exception | Error ex ) {
						Log.error(LOG_ID, "Error encountered while processing an interchange message: ", ex);
						encountered_exception = true;
					}

				}
			} 
			catch (MongoException ex) {
				Log.warn(LOG_ID, "Got a duplicate key exception: %s", ex.toString() );
			}
			catch (Exception ex) {
				Log.error(LOG_ID, ex );
			}

			try {
				// Waits 2 seconds after a pass in which any message failed, otherwise 500 ms.
				if( encountered_exception ) {
					// back off for 2 seconds after an exception
					this.sleep( 2000 );
				}
				else {
					this.sleep( 500 );
				}
				
			} catch (Exception ex) {
				Log.error(LOG_ID, ex );
			}

		}
	}

	/**
	 * A single document with the fixed id "copy" in the main datastore acts as a lease: t is when
	 * it was taken and a is the holder's hostname.
	 */
	@Entity( noClassnameStored = true )
	public static final class SolarTrakCopyAuthority {
		/**
		 * Lease length in milliseconds, one minute.
		 */
		public static final long PERIOD = 60000;

		@Id
		public String id = "copy";

		@Property("t")
		public long timestamp;

		@Property("a")
		public String authoritativeServer = "";

		/**
		 * Returns whether this host holds the lease. A fresh lease is never renewed here, so once
		 * 60 s pass the holder must win the expired case again. In that case the update filters on
		 * the old t, so only the first of several racing servers matches; each then rereads to see
		 * who won. Example: t=1000, now=62000, age 61000 ≥ 60000; A sets t to 62000, B's filter on
		 * t=1000 then matches nothing, and only A reads its own name back.
		 */
		public static boolean aquireAuthority() {
			try {
				Query<SolarTrakCopyAuthority> firstQuery = SolarNetServer.getMorphiaDS().createQuery( SolarTrakCopyAuthority.class );
				firstQuery.useReadPreference( ReadPreference.primary()  );
				SolarTrakCopyAuthority authority = firstQuery.get();
				if (authority == null ) {
					authority = new SolarTrakCopyAuthority();
					authority.timestamp = System.currentTimeMillis();
					authority.authoritativeServer = SolarNetServer.solarnetCollaborator.myHostname;
					SolarNetServer.getMorphiaDS().save( authority );
					Log.info(LOG_ID, "Creating the authority object" );
					return true;
				}
				else if( System.currentTimeMillis() - authority.timestamp < PERIOD ) {
					// the authority is still current; we only hold it if it names this server.
					return SolarNetServer.solarnetCollaborator.myHostname.equals( authority.authoritativeServer );
				}
				else {
					Query<SolarTrakCopyAuthority> update_query = SolarNetServer.getMorphiaDS().createQuery( SolarTrakCopyAuthority.class );
					update_query.filter( "_id =", "copy" );
					update_query.filter( "t =", authority.timestamp );
					UpdateOperations<SolarTrakCopyAuthority> update_operations = SolarNetServer.getMorphiaDS().createUpdateOperations(SolarTrakCopyAuthority.class);
					update_operations.set("t", System.currentTimeMillis());
					update_operations.set("a", SolarNetServer.solarnetCollaborator.myHostname );
					SolarNetServer.getMorphiaDS().update( update_query, update_operations );
					
					Query<SolarTrakCopyAuthority> secondQuery = SolarNetServer.getMorphiaDS().createQuery( SolarTrakCopyAuthority.class );
					secondQuery.useReadPreference( ReadPreference.primary()  );
					authority = secondQuery.get();
					return SolarNetServer.solarnetCollaborator.myHostname.equals( authority.authoritativeServer );
				}
			} catch( Exception | Error ex ) {
				// Any error counts as not holding the lease, so the copier waits and retries.
				Log.error( LOG_ID, "error while trying to aquire the copy authority: ", ex );
				return false;
			}
		}
	}

	/**
	 * Every 30 seconds, on the server flagged authoritative for the organization, scans
	 * unprocessed messages and sends a stall alert or an all-clear email.
	 */
	protected void processingHealthMonitor() {
		Thread.currentThread().setName( "SolarTrak Interchange Processing Health Monitor" );
		ArrayList<InterchangeMessage> out_of_date = new ArrayList<>();
		HashSet<String> short_term_units = new HashSet<>();
		HashSet<String> long_term_units = new HashSet<>();

		final long NOTIFICATION_WINDOW = 900000000000L; // fifteen minutes in nanoseconds
		// Starting one window in the past lets the first alert go out on the first qualifying
		// pass.
		long last_notified = System.nanoTime() - NOTIFICATION_WINDOW;
		// Scales the quiet period between alerts: 1 gives 15 minutes, 4 gives 60.
		int last_notified_multiplier = 1;
		while( running ) {
			try {
				Utilities.sleep( 30000 );

				// Restricting this to the authoritative server means only one server sends the
				// emails.
				if( !SolarNetServer.getSolarTechOrganization().weAreTheAuthoritativeServer ) {
					continue;
				}

				// Built on the connection in use each pass: monitorMongoConnection may have remade it.
				Query<InterchangeMessage> query = SolarNetServer.getMorphiaDS().find(InterchangeMessage.class);
				query.useReadPreference( ReadPreference.primary() );
				query.disableCursorTimeout();
				query.filter( "solarnet_processed", false );
				query.order( "solarnet_dateReceived" );
				for(InterchangeMessage message : query.fetch() ) {
					if( System.currentTimeMillis() - message.solarnet_dateReceived > 600000 ) {
						// this message is more than 10 minutes old
						out_of_date.add( message );
						// Units are kept in sets so many messages from one serial count as one
						// unit.
						short_term_units.add( message.serial );
					}
				}

				if( !out_of_date.isEmpty() ) {
					int long_count = 0;
					for( InterchangeMessage outdated : out_of_date ) {
						if( System.currentTimeMillis() - outdated.solarnet_dateReceived > 1800000 ) {
							// this message is more than 30 minutes old
							long_term_units.add( outdated.serial );
							long_count++;
						}
					}

					// Example: 520 messages over 10 minutes with 3 over 30 alerts because of size;
					// 100 with 6 over 30 alerts because long_count exceeds 5; either way only once
					// the quiet period has passed.
					if(
							( ( out_of_date.size() > 500 ) || ( long_count > 5 ) )
							&&
							( System.nanoTime() - last_notified > last_notified_multiplier*NOTIFICATION_WINDOW )
					) {
						Properties props = new Properties();
						props.put("mail.smtp.host", "localhost");
						props.put("mail.smtp.port", "25");
						Session session = Session.getInstance( props );
						Message message = new MimeMessage(session);
						try {
							message.setFrom( new InternetAddress("alerts@notify.example") );
							message.setRecipient( Message.RecipientType.TO, new InternetAddress( "ops@notify.example" ) );
							message.setSubject( "Interchange Processing stalled" );
							message.setText( String.format( 
									"There are %d unprocessed interchange messages from %d units at least 30 minutes old.\n" +
									"There are %d unprocessed interchange messages from %d units at least 10 minutes old.\n" +
									"Old units: %s", 
									long_count, 
									long_term_units.size(),
									out_of_date.size(),
									short_term_units.size(),
									long_term_units ) );
							Transport.send(message);
							// Set only when sending succeeds; if it throws, last_notified keeps
							// its old value while the multiplier below still becomes 4.
							last_notified = System.nanoTime();
						} catch (Exception ex) {
							Log.error( LOG_ID, ex );
						}

						// after this first one, do not notify again for an hour at this log level.
						last_notified_multiplier = 4;

					}
				}
				else if( last_notified_multiplier > 1 ) {

					// Reached only when no message is over 10 minutes old after an alert raised
					// the multiplier, so the all-clear goes out once and the quiet period returns
					// to 15 minutes.
					last_notified_multiplier = 1;
					// the queue is now clear, let the server operators know
					Properties props = new Properties();
					props.put("mail.smtp.host", "localhost");
					props.put("mail.smtp.port", "25");
					Session session = Session.getInstance( props );
					Message message = new MimeMessage(session);
					try {
						message.setFrom( new InternetAddress("alerts@notify.example") );
						message.setRecipient( Message.RecipientType.TO, new InternetAddress( "ops@notify.example" ) );
						message.setSubject( "Interchange Processing unstalled" );
						message.setText( String.format( 
								"Interchange Processing has unstalled. There are only %d messages which are out of date short-term.", 
								short_term_units.size() ) );
						Transport.send(message);
						last_notified = System.nanoTime();
					} catch (Exception ex) {
						Log.error( LOG_ID, ex );
					}
					
				}
			}catch( Exception | Error ex ) {
				Log.error( LOG_ID, ex );
			}
			finally {
				// The collections are reused across passes, so clearing them in finally keeps an
				// exception mid-pass from carrying counts into the next one.
				out_of_date.clear();
				short_term_units.clear();
				long_term_units.clear();
			}

		}
	}

	@Override
	public void run() {
		// Reads unprocessed messages every second and dispatches each to
		// SolarNetServer.solarTrakMonitorThreadPool, skipping ones still in flight.
		Thread.currentThread().setName( "SolarTrak Monitor" );
		stThread = Thread.currentThread();

		// Holds messages handed to the pool and not yet finished; because the query reruns every
		// second, a slow message would otherwise be dispatched twice. Membership uses
		// InterchangeMessage's equals and hashCode.
		final HashSet<InterchangeMessage> processing = new HashSet<>();

		new Thread( this::processingHealthMonitor , "SolarTrak Copier Health Monitor" ).start();

		Log.info(LOG_ID, "Solar Trak Monitor starting to read messages..." );
		while( running ) {
			// While the server is dormant no messages are read.
			if( SolarNetServer.dormant ) {
				// the server is dormant, wait until it becomes active
				Utilities.sleep( 2000 );
				continue;
			}
			try {
				// Built on the connection in use each pass: monitorMongoConnection may have remade it.
				Query<InterchangeMessage> query = SolarNetServer.getMorphiaDS().find(InterchangeMessage.class);
				query.useReadPreference( ReadPreference.primary() );
				query.disableCursorTimeout();
				query.filter( "solarnet_processed", false );
				query.order( "timestamp" );

				for(InterchangeMessage message : query.fetch() ) {
					// Check and add happen under the same lock the task uses to remove, so the two
					// cannot interleave.
					synchronized( processing ) {
						if( processing.contains( message ) ) {
							// we're already working on this message, don't try to repeat it.
							continue;
						}
						else {
							processing.add( message );
						}
					}
					SolarNetServer.solarTrakMonitorThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							try {
								long start = System.nanoTime();
								boolean success;
								long stop;
								// The processed flag and date are saved only on success; a false
								// result leaves the message unprocessed so a later pass retries
								// it.
								if(( success = processMessage(message) )) {
									stop = System.nanoTime();
									message.solarnet_processed = true;
									message.solarnet_dateProcessed = System.currentTimeMillis();

									SolarNetServer.getMorphiaDS().save( message );
								}
								else {
									stop = System.nanoTime();
								}
								// 3,000,000,000 ns is three seconds.
								if( stop - start > 3000000000L ) {
									Log.info(LOG_ID, 
											"Message took %.3f seconds to %s: %s", 
											(stop - start)/1000000000.0, 
											success ? "process" : "not process",
													message );
								}
							}
							catch( Exception | Error ex ) {
								Log.warn( LOG_ID, "Error processing message " + message + ":\n", ex );
							}
							finally {
								// Removed in finally so the message becomes eligible again even
								// when processing threw.
								synchronized( processing ) {
									processing.remove( message );
								}
							}
						}
					});
				}


			} catch (Exception ex) {
				Log.error(LOG_ID, ex );
			}

			try {
				// One second between passes.
				sleep( 1000 );
			} catch (Exception ex) {
				Log.error(LOG_ID, ex );
			}


		}

	}

	/**
	 * Maps a unit serial to the System.nanoTime of the last runtime-revalidation request, written
	 * from the pool threads running processMessage.
	 */
	HashMap<String,Long> assetIdToLastRequestedRuntimeRevalidation = new HashMap<>();

	/**
	 * Returns true when the message needs no more work (applied, or a disconnect) and false to
	 * leave it unprocessed for a later pass. Finds or creates the asset, then, if this server is
	 * authoritative for the unit, applies communication state, position, battery, antenna and
	 * board-specific data.
	 */
	private boolean processMessage( InterchangeMessage message ){
		/*
		 *pt 0:  start
		 *pt 1:  look up asset from the inventory
		 *pt 2:  handle nonexistant asset
		 *pt 3:  solartrak comms status
		 *pt 4:  solartrak location parsing
		 *pt 5:  arrow board battery data
		 *pt 6:  cellular connectivity data
		 *pt 7:  arrow board output state
		 *pt 8:  arrow board lamp config
		 *pt 9:  finished processing message
		 */
		long[] benchmark_times = new long[ 10 ];
		// Slots follow the pt list above; a slot a path never reaches stays 0.
		benchmark_times[0] = System.nanoTime();

		if( debug ) Log.info( LOG_ID, "Processing message for unit %s (%s)...", message.serial, message.id.toString() );

		Asset asset = SolarNetServer.getAssetBySolarCommID( message.serial );


		benchmark_times[1] = System.nanoTime();

		if( asset == null ) {

			// if this is a disconnect message and we don't know about this unit, there is nothing to do.
			if( message.disconnect ) {
				Log.warn( LOG_ID, "Got a disconnect message for %s, which we didn't know about anyway.", message.serial );
				// A disconnect for an unknown unit is consumed, since there is nothing to
				// deactivate.
				return true;
			}

			// we do not know about this unit! Add it to our collection now.

			// first SolarTech needs to be local so we can see it.
			if( SolarNetServer.solarnetCollaborator.isOrganizationLocal( SolarNetServer.getSolarTechOrganization() ) ) {

				// The lookup is repeated inside the lock because another pool thread may have
				// created the unit between the first lookup and taking the lock.
				synchronized ( assetCreationLock ) {
					// make sure we should actually be creating this asset.
					asset = SolarNetServer.getAssetBySolarCommID(  message.serial );

					if( asset == null ) {

						Log.info(LOG_ID, "Discovered new unit with the serial number %s (%s)", message.serial, message );
						asset = newSolarTrakUnit(message);
						if (asset != null) {
							asset.setOrganization(SolarNetServer.getSolarTechOrganization());
						}
						else {
							Log.warn( LOG_ID, "Somehow creating the unit %s failed!", message.serial );
							// False keeps the message unprocessed so creation is tried again
							// later.
							return false;
						}
					}
				}
			}
			else {
				// we will process this message again *after* a different server has had the opportunity to fix everything
				return false;
			}
		}

		benchmark_times[2] = System.nanoTime();

		try {
			// Only the server authoritative for the unit writes its state; every other server
			// takes the else branch.
			if( SolarNetServer.solarnetCollaborator.isUnitAuthoritative( asset ) ) {
				try {
					// we're the local authority over the unit we're reading from, so we have to
					// acknowledge this message and process it.
					asset.authoritativeAddress(message.address);
					if( debug ) Log.info( LOG_ID, "Processing message for unit %s: %s", asset.getName(), message );

					//TODO verify messages from unit are authentic

					if( message.disconnect ) {
						// this is a disconnect message, so deactivate this asset from the nework
						if( debug ) Log.info( LOG_ID, "Got disconnect (de-activate) message for %s", message.serial );
						// A disconnect deactivates the asset and clears its address, then counts
						// as handled.
						asset.setActive(false);
						asset.setAddress("");
						return true;
					}


					// update the asset's communication state based on this message
					asset.solartrakInCommunication( ( !message.commloss ) && ( message.arrowboard == null || message.arrowboard.valid ) );
					asset.wanState( message.wan_state );

					benchmark_times[3] = System.nanoTime();
					if( debug ) Log.info( LOG_ID, "    processed in-communication." );

					if( message.commloss ) {
						// the unit is in comm loss, nothing more to process
						return true;
					}

					asset.solartrakPosition(message.getPosition());

					benchmark_times[4] = System.nanoTime();
					if( debug ) Log.info( LOG_ID, "    processed position." );

					// Battery is recorded only when the arrowboard block is valid and its voltage
					// is positive; the value stored is message.voltage.
					if ((message.arrowboard != null && message.arrowboard.valid) && (message.arrowboard.battery_voltage > 0)) {
						asset.solartrakBattery(message.voltage);
					}
					benchmark_times[5] = System.nanoTime();

					asset.antennaData( message.timestamp, message.sats, message.gps_strength, message.wan_rssi );

					benchmark_times[6] = System.nanoTime();

					if( debug ) Log.info( LOG_ID, "    processed  battery." );
					// output state fields here
					if( asset instanceof ArrowBoard ) {
						if( debug ) Log.info( LOG_ID, "Processing message for unit %s (%s)...", message.serial, message.id.toString() );

						if ( message.arrowboard != null && message.arrowboard.valid ) {
							if( debug ) Log.info( LOG_ID, "    %s: pattern == %d", message.serial,message.arrowboard.arrow);
							ArrowBoard arrowBoard = (ArrowBoard) asset;
							// Only arrow boards receive pattern, intensity, power and lamp
							// configuration.
							arrowBoard.solartrakData( message.arrowboard.arrow, message.arrowboard.intensity, message.arrowboard.power );
							
							benchmark_times[7] = System.nanoTime();
							
							arrowBoard.solartrakConfig( message.arrowboard.lamps );

							benchmark_times[8] = System.nanoTime();
							
							if( message.arrowboard.has_ems ) {
								// there should also be power data here.
								arrowBoard.solartrakEmsData( 
										message.arrowboard.battery_voltage, 
										message.arrowboard.battery_wattage/message.arrowboard.battery_voltage, 
										message.arrowboard.solar_voltage,
										message.arrowboard.solar_voltage != 0 ? message.arrowboard.solar_wattage/message.arrowboard.solar_voltage : 0 );
							}

						} 
						else if( message.arrowboard == null ) {
							Log.info( LOG_ID, "    message.arrowboard is null" );
						}
						else {
							Log.info( LOG_ID, "    arrowboard message is not valid." );
						}
					} 
					else if( asset instanceof MessageBoard ){
						// Other unit types only stamp the timing slots, keeping the benchmark
						// trace complete.
						benchmark_times[7] = System.nanoTime();

						benchmark_times[8] = System.nanoTime();
					} 
					else if( asset instanceof SolarTrakUnit ) {
						benchmark_times[7] = System.nanoTime();

						benchmark_times[8] = System.nanoTime();
					}
					else {
						Log.error(LOG_ID,"Found a message for the unknown asset type " + asset.getClass().getName());
						benchmark_times[7] = System.nanoTime();

						benchmark_times[8] = System.nanoTime();
					}


					return true;
				}
				finally {
					if( debug ) Log.info( LOG_ID, "    finished processing message for %s", asset.getName() );
				}
			}
			else {
				if( debug ) Log.info( LOG_ID, "    we are not in charge of %s", asset.getLoggingID() );
				// All remaining slots are stamped so the timing report reads as one step for this
				// path.
				benchmark_times[3] = System.nanoTime();
				benchmark_times[4] = System.nanoTime();
				benchmark_times[5] = System.nanoTime();
				benchmark_times[6] = System.nanoTime();
				benchmark_times[7] = System.nanoTime();
				benchmark_times[8] = System.nanoTime();
				try {
					// we're not particularly in charge of this unit but may have to act
					if( 
							( System.currentTimeMillis() - message.solarnet_dateReceived > 1200000 )
							&&
							(
								( !assetIdToLastRequestedRuntimeRevalidation.containsKey( message.serial ) )
								||
								( System.nanoTime() - assetIdToLastRequestedRuntimeRevalidation.get( message.serial ) > 3600000000000L )
							)
					) {
						assetIdToLastRequestedRuntimeRevalidation.put( message.serial, System.nanoTime() );

						Log.info( LOG_ID, 
								"There's an old (%,ds) interchange message for %s (%s), asking it to verify its runtime data.", 
								( System.currentTimeMillis() - message.solarnet_dateReceived ) / 1000, message.serial, asset != null ? asset.getLoggingID() : "null" );
						asset.verifyRuntimeData( true );
					}
				} catch( Exception | Error ex ) {
					Log.error( LOG_ID, ex );
				}
				// False keeps the message unprocessed here, leaving it for the unit's
				// authoritative server.
				return false;
			}
		}
		finally {
			// finished with this message, for better or worse; log the timings if it took over a second.
			benchmark_times[benchmark_times.length-1] = System.nanoTime();
			// 1000000000 ns is one second.
			if( 
					( benchmark_times[benchmark_times.length-1] - benchmark_times[0] > 1000000000L )
					) {
				Log.info( LOG_ID, "%s %s took too long:\n%s", asset.getAssetType(), asset.getLoggingID(), Utilities.formatBenchmarkTimings( benchmark_times ) );
			}
		}
	}


	// creates the asset matching the kind of unit the message came from, or null if that kind is unsupported.
	private Asset newSolarTrakUnit(InterchangeMessage msg) {

		if (msg.messageboard) {
			Log.info(LOG_ID, "New SolarTrak Unit %s is a message board.", msg.serial);
			return com.seltanex.solarnet.MessageBoard.createUnit( msg );
		} 
		else if (msg.is_arrowboard) {
			Log.info(LOG_ID, "New SolarTrak Unit %s is an arrow board.", msg.serial);
			return ArrowBoard.createUnit( msg );
		} 
		else {
			Log.info(LOG_ID, "New SolarTrak Unit %s is a generic solartrak unit.", msg.serial);
		}

		Log.error(LOG_ID, "newSolarTrakUnit: unable to create asset for SolarTrak unit %s", msg.serial);

		return null;
	}
}
