/*
 * Defines the common base for talking to one message board unit. The static getCommunicator
 * factories pick a concrete communicator, either from the unit's data or from a protocol the
 * caller already holds, and subclasses implement the abstract request, connection and
 * configuration methods. Replies travel back through the protected invoke... methods, each of
 * which wraps one MessageBoardManager callback in an Invoker and hands it to invoke, which runs it
 * for each registered listener. The listener list is the shared state: addListener, removeListener
 * and invoke all lock on it, and invoke dispatches from a copy. Listeners flagged for it receive
 * callbacks later on the Swing event thread, and the rest receive them on the thread that called
 * invoke.
 */
package com.seltanex.net;

import com.seltanex.controlcenter.MessageBoardManager;
import com.seltanex.controlcenter.UnitData;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.displaydriver.DisplayDriverPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.scheduler.Schedule;
import com.seltanex.solarnet.ConnectionLog;
import com.seltanex.solarnet.MessageBoard;
import com.seltanex.solarnet.Organization;
import com.seltanex.solarnet.ServerPoolServer;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.AverageDailyVoltageRecord;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.swing.SwingUtilities;

public abstract class MessageBoardCommunicator implements Comparable<MessageBoardCommunicator> 
{
    /**
     * Tag passed to Log.error when a listener callback throws inside invoke.
     */
    private static final String LOG_ID = "MBC";
    
    /**
     * Sort key for compareTo, which calls compareToIgnoreCase on it, so comparing a communicator
     * whose id is null throws NullPointerException, whichever side it is on.
     */
    public String id;
    public ServerPoolServer authoritativeServer;
    public boolean directConnection()
    {
        return directConnection;
    }
    
    /**
     * Starts false from its initializer, which runs before the constructor body, so a value set
     * inside setCapabilityFlags survives. Being public, it can be reassigned at any time, and
     * directConnection() simply reads its current value.
     */
    public boolean directConnection = false;
    
    public String solarnetID;
    /**
     * Registered listeners in insertion order, with no nulls and no equal duplicates. Every access
     * in this class holds the list's own monitor, and dispatch iterates a snapshot rather than the
     * list itself.
     */
    protected ArrayList<MessageBoardManager> managers = new ArrayList<MessageBoardManager>();
    /**
     * Volatile so that a call to debug() on one thread is seen by reads on other threads; nothing
     * in this class resets it to false.
     */
    protected volatile boolean debug = false;

    /**
     * Capability switches with no initializer, so each starts false. The constructor calls
     * setCapabilityFlags before it returns, which is where a subclass can turn them on before any
     * outside caller can read them.
     */
    public boolean asynchronousFontNotification;
    public boolean fontDigests;
    public boolean asynchronousLibraryNotification;
    public boolean asynchronousPixelFailureNotification;
    public boolean sendKeepAlives;
    public boolean asynchronousScheduleNotification;
    public boolean asynchronousDisplayNotification;
    public boolean asynchronousPositionInformation;
    public boolean asynchronousNtcipStatus;
    public boolean canUpgradeUnit;
    public boolean supportsLibraryRevisionID;
    public boolean supportsBatteryHistory;
    public boolean asynchronousBatteryVoltage;
    public boolean asynchronousTemperature;
    
    /**
     * Set through setLoggingTag, or by direct assignment since it is public; null until one of
     * these happens.
     */
    public String loggingTag;
    
    /**
     * Picks the communicator class in a fixed order: the mock test first, then the connection
     * type. For example, a unit whose connectionType is "ntcip" but whose isMockUnit() returns
     * true still gets a MockCommunicator.
     */
    public static MessageBoardCommunicator getCommunicator(Organization organization, UnitData ud, CommunicatorPreferences cp) throws IOException
    {
        if (ud.isMockUnit())
            return new MockCommunicator(organization, ud, cp);
        
        // NTCIP units get their own communicator; everything else speaks the Solartech protocol.
        if(ud.connectionType!=null && ud.connectionType.matches("ntcip"))
        {
            // Reached only when connectionType matches the regex "ntcip" as a whole string. So
            // "ntcip" qualifies, but "NTCIP" or "ntcip2" do not. A null connectionType skips the
            // test and falls through to the Solartech branch.
            return new NtcipCommunicator(organization, ud, cp);
        }
        else
        {
            // Unlike the mock and NTCIP branches, this one does not pass the preferences object
            // on.
            return new SolartechCommunicator(organization, ud);
        }
    }

    
    /**
     * Builds a Solartech communicator straight from login details instead of an Organization. This
     * overload never checks isMockUnit or connectionType.
     */
    public static MessageBoardCommunicator getCommunicator(UnitData ud, String organization, String username, String password, String version, String[] rrp) throws IOException
    {
        return new SolartechCommunicator(ud, organization, username, password, version, rrp);
    }

    
    /**
     * Builds on a carrier protocol the caller already holds. As with the credentials overload, no
     * mock or NTCIP check is made.
     */
    public static MessageBoardCommunicator getCommunicator(CarrierControlProtocol protocol, UnitData ud) throws IOException
    {
        return new SolartechCommunicator(protocol, ud);
    }
    
    /**
     * Each call creates a fresh secure protocol for this unit, keyed by the unit's solarnetID. It
     * registers that protocol with the given multiplexer before the communicator is built on top
     * of it.
     */
    public static MessageBoardCommunicator getCommunicator(StatelessUnitMultiplexerProtocol multiplexerProtocol, UnitData ud) throws IOException
    {
        StatelessUnitMultiplexedSecureProtocol protocol = new StatelessUnitMultiplexedSecureProtocol(ud.solarnetID);
        multiplexerProtocol.registerUnit(protocol);
        return new SolartechCommunicator(protocol, ud);
    }
    
    /**
     * The call to the abstract setCapabilityFlags runs the subclass override while the base
     * constructor is still executing. That is before the subclass's own field initializers and
     * constructor body run, so the override can rely only on state this base class has already set
     * up, such as the empty listener list.
     */
    public MessageBoardCommunicator() 
    {
        setCapabilityFlags();
    }
    
    abstract public UnitData getUnitData();
    abstract public void setMessageCache(MessageCache cache);
    
    abstract protected void setCapabilityFlags();
    
    /**
     * Rejects null up front, then adds the listener while holding the list's lock. A listener
     * equal to one already present is silently ignored, so registering twice still yields one
     * callback per event.
     */
    public void addListener(MessageBoardManager m)
    {
        if (m == null) throw new IllegalArgumentException("listeners may not be null");
        synchronized(managers)
        {
            if (!managers.contains(m))
            {
                managers.add(m);
            }
        }
    }
    
    /**
     * Removes the first entry equal to m, or does nothing if none is present. Passing null is a
     * no-op because addListener keeps nulls out of the list.
     */
    public void removeListener(MessageBoardManager m)
    {
        synchronized(managers)
        {
            int index = managers.indexOf(m);
            if (index != -1)
                managers.remove(index);
        }
    }

    public abstract void connect(NetworkConnectClient connectionManager, PasswordFetcher pwf) throws Exception;
        
    public abstract void disconnect();
    public abstract void dispose();
    public abstract boolean isConnected();
    
    //
    // The next set of methods are requests for data from the message board.
    // The results are delivered through the listener methods.
    //
    
    public abstract void getInitialData() throws IOException;
    public abstract void requestBatteryVoltage() throws IOException;
    
    public abstract void requestCurrentlyDisplayingMessage(int which) throws IOException;
    public abstract void requestLibraryList(String libraryName) throws IOException;
    public abstract void requestConfigurationVariable(String name) throws IOException;
    /**
     * Optional operation with an empty default body. On a communicator that does not override it,
     * the call returns normally, nothing is sent, and no listener callback follows.
     */
    public void sendConfigurationVariable(String name, String value) throws IOException {}
    public abstract void requestMessage(String libraryName, String name) throws IOException;
    public abstract void requestOperatingStatus(int which) throws IOException;
    public abstract void requestPosition() throws IOException;
    /**
     * Same empty default as sendConfigurationVariable: no request is made, and no batteryHistory
     * callback arrives.
     */
    public void requestBatteryHistory(long date) throws IOException {}
    public abstract void requestPhotocellLevel() throws IOException;
    public abstract void requestPhotocellLimits() throws IOException;
    public abstract void requestTemperature() throws IOException;
    public abstract void requestUptime() throws IOException;
    public abstract void requestRuntime() throws IOException;
    public abstract void requestLifetimeRuntime() throws IOException;
    public abstract void requestProjectedRuntime() throws IOException;
    public abstract void requestDisplayParameters() throws IOException;
    public abstract void requestFontList(int which) throws IOException;
    public abstract void putMessage(String libraryName, Sequence message) throws IOException, ActionFailedException, TextDoesNotFitOnDisplayException;
    public abstract void deleteMessage(String libraryName, String messageName) throws IOException;
    public abstract void setDefaultMessage(int which, Sequence message) throws IOException, ActionFailedException;
    public abstract void setOverrideMessage(int which, Sequence message) throws IOException, ActionFailedException;
    public abstract void setArrowPattern(int pattern) throws IOException, ActionFailedException;
    public abstract void requestCurrentTime() throws IOException;
    public abstract void requestFlashingBeaconsStatus(int which) throws IOException;
    public abstract void setTime(long timeInMS, TimeZone timezone) throws IOException;
    
    /**
     * Shared zero-length array of communicators.
     */
    static public MessageBoardCommunicator[] NULL_ARRAY = new MessageBoardCommunicator[]{};
    
    
    /*-------------------------------------------------------------------------------------------*/
    
    //
    // The next set of methods handle the propagation of events to the 
    // Listeners.  Listeners that ask for it are called on the Swing
    // event thread.
    //
    
    protected void invokeConnectionChanged(final boolean connected)
    {
        // Passes false as indicatesData, so a change of connection state does not count as data
        // received and dataReceived is not called for it, even while connected.
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.connectionChanged(connected);
            }
        }, false);
    }
    
    protected void invokeConnectionStatus(final MsgUnitConnected msgUnitConnected)
    {
        // Also dispatched with indicatesData false, like invokeConnectionChanged.
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.connectionStatus(msgUnitConnected);
            }
        }, false);
    }
    
    protected void invokeMessage(final String libname, final Sequence message)
    {
        // This method and every invoke... method after it pass true. After the callback, each
        // listener is therefore also told dataReceived, as long as isConnected() holds at that
        // moment.
        invoke(new Invoker(){
             public void act(MessageBoardManager m)
             {
                 m.message(libname, message);
             }
        }, true);
    }
    
    protected void invokeNoSuchMessage(final String libname, final String messageName)
    {
        invoke(new Invoker(){
            public void act(MessageBoardManager m)
            {
            	m.noSuchMessage(libname, messageName);
            }
       }, true);
    }
    
    protected void invokeNowPlaying(final int boardNumber, final Sequence message)
    {
        invoke(new Invoker(){
            public void act(MessageBoardManager m)
            {
            	m.nowPlaying(boardNumber, message);
            }
       }, true);
    }
    
    protected void invokeBatteryVoltage(final double voltage)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.batteryVoltage(voltage);
            }
        }, true);
    }
    /**
     * Overloaded with the double form below. Java picks the overload from the argument's static
     * type, so a String reaches projectedRuntime(String) and a numeric argument reaches
     * projectedRuntime(double).
     */
    protected void invokeProjectedRuntime(final String report)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.projectedRuntime(report);
            }
        }, true);
    }
    
    protected void invokeProjectedRuntime(final double percent)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.projectedRuntime(percent);
            }
        }, true);
    }
    
    /**
     * which and status travel unchanged to operationStatus. The parameters are not declared final,
     * but they are never reassigned, and that is what lets the anonymous Invoker capture them.
     */
    protected void invokeOperationStatus(int which, final int status)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.operationStatus(which, status);
            }
        }, true);
    }
    
    protected void invokeStatusDescription(String description, int id)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.statusDescription(description, id);
            }
        }, true);
    }
    
    protected void invokePosition(final GpsPosition message)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.position(message);
            }
        }, true);
    }
    
    protected void invokeLibrarianError(final int librarianReturnCode, final String message)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.librarianError(librarianReturnCode, message);
            }
        }, true);
    }
    
    /**
     * The same array object reaches every listener, so a change one listener makes to it is
     * visible to the other listeners.
     */
    protected void invokeBatteryHistory(final double[] hourlyReings)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.batteryHistory(hourlyReings);
            }
        }, true);
    }
    
    protected void invokePhotocellReading(final int reading)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.photocellReading(reading);
            }
        }, true);
    }
    
    protected void invokePhotocellLimits(final int low, final int high)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.photocellLimits(low, high);
            }
        }, true);
    }
    
    
    /**
     * The value is forwarded exactly as received; no unit conversion happens here.
     */
    protected void invokeTemperature(final double tempF)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.temperature(tempF);
            }
        }, true);
    }
    
    protected void invokeUptime(final long milliseconds)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.uptime(milliseconds);
            }
        }, true);
    }
    
    protected void invokeRuntime(final long milliseconds)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.runtime(milliseconds);
            }
        }, true);
    }
    
    protected void invokeLifetimeRuntime(final long milliseconds)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.lifetimeRuntime(milliseconds);
            }
        }, true);
    }
    
    /**
     * The six display parameters are forwarded to signDescription in the same order. All six are
     * ints, so a swapped pair such as width and height would not be caught by the compiler.
     */
    protected void invokeSignDescription(final int index, final int width, final int height, final int mask, final int encoding, final int pixelEncoding)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.signDescription(index, width, height, mask, encoding, pixelEncoding);
            }
        }, true);
    }
    
    protected void invokeCurrentTime(final long time, final TimeZone timezone)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.currentTime(time, timezone);
            }
        }, true);
    }
    
    protected void invokeConfigurationVariable(final String name, final String value)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.configurationVariable(name, value);
            }
        }, true);
    }
    
    protected void invokeFlashingBeaconsOn(final boolean on)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.flashingBeaconsOn(on);
            }
        }, true);
    }
    
    
    protected void invokeMessageList(final String libName, final String[] messageList)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.libraryList(libName, messageList);
            }
        }, true);
    }
    
    
    protected void invokePassthroughInfoProtocolPacket(final InfoPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.passthroughInfoProtocolPacket(packet);
            }
        }, true);
    }
    
    
    protected void invokePassthroughSourceProtocolPacket(final EventsPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.passthroughSourceProtocolPacket(packet);
            }
        }, true);
    }
    
    
    protected void invokePassthroughSchedulerProtocolPacket(final int board, final SchedulerPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.passthroughSchedulerProtocolPacket(board, packet);
            }
        }, true);
    }
    
    
    protected void invokePassthroughLibrarianProtocolPacket(final LibrarianPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.passthroughLibrarianProtocolPacket(packet);
            }
        }, true);
    }
    
    
    protected void invokePassthroughDisplayProtocolPacket(final int board, final DisplayDriverPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.passthroughDisplayProtocolPacket(board, packet);
            }
        }, true);
    }
    
    
    protected void invokeFontList(final String[] fontList)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.fontList(fontList);
            }
        }, true);
    }
    
    
    /**
     * As with the other array payloads, every listener gets the same digest array object rather
     * than a copy.
     */
    protected void invokeFontsDigest(final byte[] digest)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.fontsDigest(digest);
            }
        }, true);
    }
    
    protected void invokeFontsDescription(final InfoFontsDescriptionPacket descriptionPacket)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.fontsDescription(descriptionPacket);
            }
        }, true);
    }
    
    protected void invokeFont(final DisplayFont font)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.font(font);
            }
        }, true);
    }
    
    protected void invokePixelFailureReport(final PixelFailureReportPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.pixelFailureReport(packet);
            }
        }, true);
    }
    
    /**
     * Four doubles passed on in declaration order. The compiler cannot catch a swapped voltage and
     * current, so callers must keep charge before discharge and voltage before current.
     */
    protected void invokeEnergyData(final double batteryChargeVoltage,
			final double batteryChargeCurrent,
			final double batteryDischargeVoltage,
			final double batteryDischargeCurrent)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.energyData(batteryChargeVoltage, batteryChargeCurrent, batteryDischargeVoltage, batteryDischargeCurrent);
            }
        }, true);
    }
    
    protected void invokeEnergyReport(final InfoEmsDataLogPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.energyReport(packet);
            }
        }, true);
    }
    
    /**
     * Shares the name invokeEnergyReport with the method above, but takes a sensor log packet and
     * forwards it to sensorLogs, not energyReport. Overload resolution on the packet type decides
     * which listener method runs.
     */
    protected void invokeEnergyReport(final InfoSensorLogPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.sensorLogs(packet);
            }
        }, true);
    }
    
    
    protected void invokeOverrideMessage(final int whichBoard, final String overrideMessageName)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.overrideMessage(whichBoard, overrideMessageName);
            }
        }, true);
    }
   
    
    protected void invokeScheduleList(final int whichBoard, final SchedulerPacket[] scheduleList)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.scheduleList(whichBoard, scheduleList);
            }
        }, true);
    }
   
   
    protected void invokeInsertSchedule(final int whichBoard, final Schedule schedule)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.schedule(whichBoard, schedule);
            }
        }, true);
    }
   
    
    protected void invokeRemoveSchedule(final int whichBoard, final Schedule schedule)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.scheduleCanceled(whichBoard, schedule);
            }
        }, true);
    }
   
   
    protected void invokeDefaultMessage(final int whichBoard, final String defaultMessageName)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.defaultMessage(whichBoard, defaultMessageName);
            }
        }, true);
    }
   
    
    protected void invokePattern(final int pattern) 
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.pattern(pattern);
            }
        }, true);
    }
   
    
    protected void invokeArrowBoardIntensityControl(final int intensityControl)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.arrowBoardIntensityControl(intensityControl);
            }
        }, true);
    }
    
    
    protected void invokeDebugLogPacket(final InfoDebugLogPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.debugLogs(packet);
            }
        }, true);
    }
    
    
    protected void invokeNtcipStatus(final boolean ntcipActive)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.ntcipStatus(ntcipActive);
            }
        }, true);
    }
    
    
    protected void invokeSourceDescription(final EventsEventDescriptionPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.sourceDescription(packet);
            }
        }, true);
    }
    
    
    protected void invokeSourceDescription(final EventsTextSourceInformationPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.sourceDescription(packet);
            }
        }, true);
    }
    
    
    protected void invokeSourceDescription(final EventsGraphicsSourceInformationPacket packet)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.sourceDescription(packet);
            }
        }, true);
    }
    
    
    protected void invokeListOfLibraries(final String[] libraries)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.listOfLibraries(libraries);
            }
        }, true);
    }
    
    
    protected void invokeSoftwareVersion(final String versionString)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.softwareVersion(versionString);
            }
        }, true);
    }
    
    
    protected void invokeMessageDeleted(final String libraryName, final String messageName)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.messageDeleted(libraryName, messageName);
            }
        }, true);
    }


    protected void invokeAdaptiveBlankingLevel(final int value)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.adaptiveBlankingLevel(value);
            }
        }, true);
    }


    protected void invokeUnitID(final long unitID)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.unitID(unitID);
            }
        }, true);
    }
    
    
    protected void invokeDefaultMULTIFontNumber(final int value)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.defaultNTCIPMultiFont(value);
            }
        }, true);
    }
    
    
    protected void invokeNtcipCommunityString(final String value)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.ntcipCommunityString(value);
            }
        }, true);
    }
    
    
    protected void invokeBaseNtcipUnitData(final String make, final String model, final String version)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.baseNtcipUnitData(make, model, version);
            }
        }, true);
    }
    

    protected void invokeFontSetId(final int value)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.fontSetId(value);
            }
        }, true);
    }
    
    protected void invokeTransportType(final String type)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.transportType(type);
            }
        }, true);
    }
    
    protected void invokeRadarBinaryPacket(final InfoRadarBinaryPacket data)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.radarBinary(data);
            }
        }, true);
    }

    
    protected void invokeMessageBoardType(final String typeDescription, int characterHeight, int characterWidth)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.messageBoardType(typeDescription);
            }
        }, true);
    }
    
    /**
     * Second batteryHistory overload, carrying daily voltage records instead of the double
     * readings above. The static type of the array passed decides which listener overload runs.
     */
    protected void invokeBatteryHistory(final AverageDailyVoltageRecord[] history)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.batteryHistory(history);
            }
        }, true);
    }
    
    protected void invokeAntennaHistory(final MsgAntennaHistory msgAntennaHistory)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.antennaHistory(msgAntennaHistory);
            }
        }, true);
    }
    
    
    protected void invokeBatteryInfo(final MsgBatteryInfo info)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.batteryInfo(info);
            }
        }, true);
    }
    
    protected void invokeRecoveryRebootPerformedByUnit(final String string)
    {
        invoke(new Invoker()
        {
            public void act(MessageBoardManager m)
            {
                m.recoveryRebootPerformedByUnit(string);
            }
        }, true);
    }
    /**
     * Carries one listener callback as an object. The dispatch loop in invoke is written once, and
     * each invoke... method supplies only the call to make.
     */
    private interface Invoker
    {
        public void act(MessageBoardManager m);
    }
        
    
    /* Runs the given Invoker against every registered listener, on the
     * Swing thread for listeners that ask for it, so that the dispatch
     * code does not have to be repeated for every listener method.
     */
    private void invoke(Invoker i, boolean indicatesData)
    {
        // Copying under the lock and iterating outside it means callbacks run without the lock
        // held. A listener that calls addListener or removeListener during dispatch changes the
        // list for the next event, not this one.
        ArrayList<MessageBoardManager> managersCopy;
        synchronized(managers)
        {
            managersCopy = new ArrayList<MessageBoardManager>(managers);
        }
        
        for (final MessageBoardManager m: managersCopy)
        {
            try
            {
                // Checked for each listener at dispatch time. Listeners with invokeInSwingThread
                // set have the call queued onto the Swing event thread, and the others are called
                // synchronously on the current thread.
                if (m.invokeInSwingThread)
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // Runs later on the event thread, after invoke has returned. An
                            // exception thrown here is not caught by the surrounding try, because
                            // that block has already exited by then.
                            i.act(m);
                        }
                    });
                }
                else
                {
                    i.act(m);
                }
                
                // Only notify the manager that data was received if there is an
                // actual connection.
                if (indicatesData && isConnected())
                {
                    // Called on the dispatching thread right after the act call is made or queued,
                    // so for a Swing listener, dataReceived can arrive before the queued callback
                    // has run. isConnected() is evaluated again for each listener.
                    m.dataReceived();
                }
            }
            catch (Exception ex)
            {
                // Catching inside the loop keeps one failing listener from stopping delivery to
                // the rest. The failure is only logged, and the caller of invoke never sees it.
                Log.error(LOG_ID, ex);
            }
        }
    }

    /**
     * Orders by id, ignoring case. For example, "alpha" and "ALPHA" compare as 0, and "Beta" sorts
     * after "alpha". This class does not override equals, so two communicators can compare as 0
     * while being unequal.
     */
    public int compareTo(MessageBoardCommunicator other)
    {
        return id.compareToIgnoreCase(other.id);
    }
    
    abstract public void requestFontsDigest() throws IOException;
    abstract public void requestFontsDescription(boolean getMessages) throws IOException;
    abstract public void requestFontsDescription() throws IOException;
    abstract public void requestFont(FontDescriptionBlock block) throws IOException;
    abstract public void requestMULTIFont() throws IOException;


    abstract public void requestPixelFailureReport() throws IOException;

    abstract public void requestEnergyReport(boolean requestSupplyVoltage, boolean requestSupplyTemperature, boolean requestBatteryVoltage, boolean requestBatteryTemperature, int startIndex, int numberOfReports) throws IOException;

    /**
     * Returns a timeout in milliseconds, chosen from the connection type and, for "secure" and
     * "inet", also from the address prefix. The type comparisons are exact and case-sensitive, and
     * because the literal is the receiver of equals, a null connectionType never throws here.
     */
    static public long calculateTimeoutFromAddress(String connectionType, String address)
    {
        long timeout;

        if ("solarnet".equals(connectionType) || "ntcip".equals(connectionType))
        {
            // 8 * 60 * 60 * 1000 = 28,800,000 ms, which is eight hours. All operands are int, and
            // the product stays below Integer.MAX_VALUE before it widens to long.
            timeout = 8 * 60 * 60 * 1000;
        }
        else if ("secure".equals(connectionType) || "inet".equals(connectionType))
        {
            if (address.startsWith("10.") || address.startsWith("172.1") || address.startsWith("172.2"))
                timeout = 2 * 60 * 60 * 1000;
            else if (address.startsWith("166.131."))
                timeout = 4 * 60 * 1000;
            else
                timeout = 25 * 60 * 1000;
        }
        else
        {
            // Any other type, including null, gets 25 minutes without looking at the address, so
            // address may be null on this path.
            timeout = 25 * 60 * 1000;
        }
        return timeout;
    }

    public abstract long getTimeOfLastTraffic();

    public abstract long getTimeofLastReceivedTraffic();

    public abstract long getTimeOfLastSentTraffic();

    public abstract void beginRequestBlock();

    public abstract void endRequestBlock();

    public abstract void requestOverrideMessage(int whichBoard) throws IOException;

    public abstract void requestDefaultMessage(int whichBoard) throws IOException;

    public abstract void requestScheduleList(int whichBoard) throws IOException;

    public abstract void insertSchedule(int whichBoard, Schedule s) throws IOException;

    public abstract void removeSchedule(int whichBoard, Schedule s) throws IOException;

    public abstract void requestReconnection() throws IOException;

    public abstract boolean usingScheduling();

    public abstract InfoFileManagementPacket manageFile(InfoFileManagementPacket request) throws IOException;

    public abstract String[] getLibraryList(String libName);

    public abstract Sequence getMessage(String libName, String messageName);

    public abstract void requestArrowPattern() throws IOException;

    public abstract void requestArrowBoardIntensityControl() throws IOException;

    /**
     * Empty default like the other optional requests: nothing is sent, and no radar data callback
     * follows.
     */
    public void requestRadarBinaryData(boolean deleteAfterSend) throws IOException {}
    
    public abstract void setFontList(String fonts) throws IOException;

    public abstract void rebootUnit() throws IOException;

    public abstract boolean setCommunicationPassword(byte[] password) throws IOException;

    public abstract void requestNtcipStatus() throws IOException;

    public abstract void requestSources() throws IOException;

    public abstract LibrarianProtocol getLibrarian();

    public abstract void requestListOfLibraries() throws IOException;

    public abstract void requestSoftwareVersion() throws IOException;

    public abstract void upgradeUnit(byte[] signedImage) throws IOException;

    public abstract void requestConnectionStatus();

    public abstract void verifyConnectionStatus();

    public abstract void confirmLibraryCache() throws IOException;

    public abstract void setUniqueID(long id) throws IOException;

    public abstract void requestUnitID() throws IOException;


    public abstract void resetConnectionWatchdog(int seconds) throws IOException;

    /**
     * Turns on the debug flag; nothing in this class turns it off again.
     */
    public void debug()
    {
        debug = true;
    }

    /**
     * Empty default: no request goes out unless a subclass overrides this method.
     */
    public void requestUnitStatus() throws IOException {}

    public abstract void setMessageBoardDisplayInfo(MessageBoard board);

    /**
     * Plain setter; because the field is public, assigning loggingTag directly has the same
     * effect.
     */
    public void setLoggingTag(String tag)
    {
        loggingTag = tag;
    }

    public abstract void requestNtcipCommunityString() throws IOException;

    public abstract void setConnectionLog(ConnectionLog connectionLog);

    public abstract void requestBaseNtcipUnitData() throws IOException;
    
    /**
     * Another empty default, like requestSensorLogs and requestAntennaHistory below. Calling any
     * of them on a communicator that does not override them is silently ignored.
     */
    public void adjustTime(long timeDeltaInMS) throws IOException {}

    public void requestSensorLogs(long date) throws IOException {}

    public abstract void requestMessageBoardType() throws IOException;

    public void requestAntennaHistory() throws IOException {}

    /**
     * A client's packet that the server relays to the unit on the channel it came on (the board's
     * for display and scheduler packets). These do nothing by default; only a communicator that
     * speaks the unit's channels overrides them.
     */
    public void passthrough(InfoPacket p) throws IOException {}
    public void passthrough(LibrarianPacket p) throws IOException {}
    public void passthrough(EventsPacket p) throws IOException {}
    public void passthrough(int board, DisplayDriverPacket p) throws IOException {}
    public void passthrough(int board, SchedulerPacket p) throws IOException {}

    /**
     * The file operations default to doing nothing and raise no error, so on a communicator that
     * does not override them, a call returns normally even though nothing was sent.
     */
    public void putFile(String destDirectory, byte[] data) throws IOException {}

    public void createDirectory(String destDirectory) throws IOException {}

    public void deleteFile(String destDirectory) throws IOException {}

    /**
     * Defaults to true; only an override can report otherwise.
     */
    public boolean isStateful()
    {
        return true;
    }
}
