package com.seltanex.controlcenter;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.net.ConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URI;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient {

    private JPanel rootPane;
    private JPanel mousePane;
    private TransparentLabel glassPane;
    private JLabel runtimeLabel;
    private JLabel gpsLabel;

    private TransparentLabel reconnectLabel;

    private HistoricalPowerGraphDialog historicalPowerGraphDialog;

    private Timer displayRefreshTimer;

    private volatile boolean allowMouseClicks = false;
    private boolean gpsLabelCanClick = false;
    private boolean runtimeLabelCanClick = false;
    private Runner runner = new Runner();

    private ConnectionManager connectionManager;
    private ConnectionClass connections;
    private Object inactivityLock = new Object();
    private int secondsToWaitBeforeReconnect = 0;
    
    public HashMap<String, String> configurationVariables = new HashMap<String, String>();

    /** The mouse action voodoo from here down will ensure that the system
        automatically disconnects from the currently connected unit if there
        is no mouse activity after a certain amount of time. */

    /** The time value of the last mouse event. */
    private long lastMouseAction = 0;

    /**
     * Set by disconnect and temporarilyDisconnect and cleared on the event thread after a
     * reconnect click. It is volatile because other threads read it.
     */
    private volatile boolean noRecentMouseActivity = false;
    
    /**
     * Sets the inactive flag first so mouse handlers stop forwarding before the timers and
     * connection are torn down. Unlike temporarilyDisconnect, this tolerates a null
     * connectionManager.
     */
    public void disconnect() {
	noRecentMouseActivity = true;
	if ( displayRefreshTimer != null ) {
	    displayRefreshTimer.stop();
	}
	connections.connectionTimer.stopTimer();
	reconnectLabel.setText(TR.get("Disconnected. Click here to reconnect."));
	if (connectionManager!=null) connectionManager.disconnect();
    }

    public void finish() {
	runner.stopRunning();
    }

    /**
     * Same teardown as disconnect but with the inactivity message. connectionManager must be
     * non-null here.
     */
    public void temporarilyDisconnect() {
	noRecentMouseActivity = true;
	if ( displayRefreshTimer != null ) {
	    displayRefreshTimer.stop();
	}
	connections.connectionTimer.stopTimer();
	
	reconnectLabel.setText(TR.get("Disconnected due to inactivity. Click here to reconnect."));
        
	connectionManager.disconnect();
    }

    public void notifyOfMouseMovement() {
	lastMouseAction = System.currentTimeMillis();
    }
    
    @Override
    public void mouseMoved(MouseEvent ev) {
	// Events are forwarded only while clicks are allowed and the pane is not disconnected for
	// inactivity. Otherwise they are swallowed.
	if ( allowMouseClicks && !noRecentMouseActivity ) {
	    redispatchEvent(ev);
	}
    }

    @Override
    public void mouseDragged(MouseEvent ev) {
	if ( allowMouseClicks && !noRecentMouseActivity ) {
	    redispatchEvent(ev);
	}
    }

    @Override
    public void mousePressed(MouseEvent ev) {
	if ( allowMouseClicks && !noRecentMouseActivity ) {
	    redispatchEvent(ev);
	}
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
	if ( allowMouseClicks && !noRecentMouseActivity ) {
	    redispatchEvent(ev);
	}
    }

    @Override
    public void mouseEntered(MouseEvent ev) {
	// The GPS and runtime labels only change the cursor on hover and are never forwarded. Every
	// other source is forwarded while active.
	Object source = ev.getSource();
	if ( source == gpsLabel ) {
	    if ( allowMouseClicks && gpsLabelCanClick ) {
		mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    }
	}
	else if ( source == runtimeLabel) {
	    if ( allowMouseClicks && runtimeLabelCanClick ) {
		mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    }
	}
	else {
	    if ( allowMouseClicks && !noRecentMouseActivity ) {
		redispatchEvent(ev);
	    }
	}
    }

    @Override
    public void mouseExited(MouseEvent ev) {
	Object source = ev.getSource();
	if ( source == gpsLabel ) {
	    if ( allowMouseClicks && gpsLabelCanClick) {
		mousePane.setCursor(null);
	    }
	}
	else if ( source == runtimeLabel ) {
	    if ( allowMouseClicks && runtimeLabelCanClick ) {
		mousePane.setCursor(null);
	    }
	}
	else {
	    if ( allowMouseClicks && !noRecentMouseActivity ) {
		redispatchEvent(ev);
	    }
	}
    }

    @Override
    public void mouseClicked(MouseEvent ev) {
	Object source = ev.getSource();
	if ( source == gpsLabel ) {
	    try {
		String gpsData = configurationVariables.get("GPS Data");
		// Empty, placeholder or comma-less GPS text cannot be mapped, so the click is ignored
		// without a message.
		if ( gpsData == null || "".equals(gpsData) || "No Fix".equals(gpsData) || "N/A".equals(gpsData) || gpsData.indexOf(',') == -1) {
		    return;
		}
		// The reading is split on comma plus space, so "a,b" passes the comma check above but
		// gives one field and shows the bad data message.
		String[] data = gpsData.split(", ");
		if (data.length < 2) {
		    showText(TR.get("Unable to map location: bad data.") + " (\"" + gpsData + "\")");
		    return;
		}
		StringBuffer url = new StringBuffer();
		url.append("http://maps.google.com/maps?q=");
		url.append(formatGpsReadingForGoogle(data[0],true));
		url.append('+');
		url.append(formatGpsReadingForGoogle(data[1],false));
		Desktop.getDesktop().browse(new URI(url.toString()));
	    }
	    catch (Exception ex) {
		showText(TR.get("Unable to launch web browser:") + " " + ex);
	    }
	    return;
	}
	else if ( source == runtimeLabel ) {
	    if ( historicalPowerGraphDialog == null )
	    {
		historicalPowerGraphDialog = new HistoricalPowerGraphDialog(ControlCenter.frame);
	    }
	    fetchEmsLog();
	}
	// While disconnected for inactivity, any click that reaches here starts a reconnect instead of
	// being forwarded. The reconnect wait is reset to zero so it starts at once.
	if ( noRecentMouseActivity ) {
	    lastMouseAction = System.currentTimeMillis();
	    secondsToWaitBeforeReconnect = 0;
	    reconnectLabel.setText(TR.get("     Reconnecting...     "));
	    // The flags are cleared on the event thread under inactivityLock, and notifyAll wakes
	    // whatever waits on that lock to reconnect. Clicks stay blocked until allowMouseClicks is
	    // set again.
	    SwingUtilities.invokeLater( new Runnable() {
		    @Override
		    public void run() {
			synchronized(inactivityLock) {
			    allowMouseClicks = false;
			    noRecentMouseActivity = false;
			    inactivityLock.notifyAll();
			}
		    }
		});
	}
	else if ( allowMouseClicks ) {
	    redispatchEvent(ev);
	}
    }

    private Component lastRedispatchedComponent = null;

    /**
     * Forwards a mouse event caught by the glass pane to the deepest component of rootPane under
     * the pointer, and synthesizes exit/enter events when that component changes. Every forwarded
     * event counts as activity for the inactivity timeout.
     */
    private void redispatchEvent( MouseEvent ev ) {
	lastMouseAction = System.currentTimeMillis();
	// translate event relative to the rootPane
	Point glassPanePoint = ev.getPoint();
	Point containerPoint = SwingUtilities.convertPoint(glassPane, glassPanePoint, rootPane);
	// Negative coordinates mean the pointer is above or left of rootPane, so the event is dropped
	// and lastRedispatchedComponent is left unchanged.
	if (containerPoint.y < 0 || containerPoint.x < 0) { //we're not in the content pane
	    return;
	}
	else {
	    Component component = SwingUtilities.getDeepestComponentAt( rootPane, containerPoint.x, containerPoint.y);
	    Point componentPoint = null;
	    if ( component != null ) {
		componentPoint = SwingUtilities.convertPoint( glassPane, glassPanePoint, component );
		component.dispatchEvent( new MouseEvent( component, ev.getID(), ev.getWhen(), ev.getModifiers(), componentPoint.x, componentPoint.y, ev.getClickCount(), ev.isPopupTrigger() ) );
	    }

	    // Components never see the real enter/exit events because the glass pane takes them, so
	    // these are built here whenever the target under the pointer changes, including to or from
	    // null.
	    if ( lastRedispatchedComponent != component ) {		
		// Fire mouseExited and mouseEntered events
		if ( lastRedispatchedComponent != null ) {
		    componentPoint = SwingUtilities.convertPoint( glassPane, glassPanePoint, lastRedispatchedComponent );
		    lastRedispatchedComponent.dispatchEvent( new MouseEvent( lastRedispatchedComponent, MouseEvent.MOUSE_EXITED, ev.getWhen(), ev.getModifiers(), componentPoint.x, componentPoint.y, ev.getClickCount(), ev.isPopupTrigger() ) );
		}
	    
		if ( component != null ) {
		    componentPoint = SwingUtilities.convertPoint( glassPane, glassPanePoint, component );
		    component.dispatchEvent( new MouseEvent( component, MouseEvent.MOUSE_ENTERED, ev.getWhen(), ev.getModifiers(), componentPoint.x, componentPoint.y, ev.getClickCount(), ev.isPopupTrigger() ) );
		}
	    }
	    lastRedispatchedComponent = component;
	}
    }
}
