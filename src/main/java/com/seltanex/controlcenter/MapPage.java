/*
 * Shows power units as Swing components pinned over an OpenStreetMap view, beside a sidebar of
 * commands for the selected units and a live list of the action queue. Each board added through
 * addMessageBoard supplies a waypoint component, and the overlay painter moves those components on
 * every repaint so they follow the map. selectUnit and unselectUnit copy the selection into
 * ControlCenter.selectedUnits, and activeTab reads that and ControlCenter.newlyViewedUnits back
 * when the tab is shown, recentering through calculateBoundingBox and recenterMap. Commands queue
 * actions on the power page, and a timer refreshes the queue list while any action in it has not
 * failed.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.TR;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.SequenceRequester;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.Waypoint;
import org.jdesktop.swingx.mapviewer.WaypointPainter;

public class MapPage extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	
	PowerUnitManagementPage powerPage;
	
	/**
	 * Units the map was last centered on; activeTab compares against this so it recenters only
	 * when the viewed set changes.
	 */
	ArrayList<PowerUnitListEntry> visibleEntries = new ArrayList<PowerUnitListEntry>(64);
	/**
	 * Units the user picked explicitly; when empty, getSelectedComms falls back to every unit
	 * inside the visible viewport.
	 */
	ArrayList<PowerUnitListEntry> selectedEntries = new ArrayList<PowerUnitListEntry>(64);
	/**
	 * Drives both the overlay painter and the viewport hit test, so a board absent from this list
	 * is neither positioned nor targeted.
	 */
	private ArrayList<MapUnitMessageBoard> messageBoards = new ArrayList<MapUnitMessageBoard>(64);
	/**
	 * Lets activeTab find the board for a selected list entry without scanning messageBoards.
	 */
	private HashMap<PowerUnitListEntry, MapUnitMessageBoard> messageboardsByListEntry = new HashMap<PowerUnitListEntry, MapUnitMessageBoard>();
	ControlCenter controlCenter;
	JXMapKit mapKit;
	private JButton blankButton;
	private JButton imButton;
	private JToggleButton manageLibraryButton;
	private JButton notificationButton;
	
	private MessageManagementDialog messageManager;
	
	/**
	 * Ties a Swing component to a geographic position so the overlay painter can place the
	 * component where the position falls on screen.
	 */
	public static class SwingWaypoint extends Waypoint {
		
		private JComponent component;
		
		public SwingWaypoint(JComponent component) {
			this.component = component;
		}
		
		public JComponent getComponent() {
			return component;
		}
		
	};
	
	public MapPage(ControlCenter center, LibrarianProtocol organizationLibrarian, DisplayFontManager fontManager) {
		controlCenter = center;
		powerPage = controlCenter.powerManagementPane;
		

		setLayout(new BorderLayout());
		

	    //Create a JXMapKit
	    mapKit = new JXMapKit();
	    mapKit.getMainMap().setRecenterOnClickEnabled(true);
	    mapKit.setMiniMapVisible(false);
	    mapKit.setDataProviderCreditShown(false);
	    mapKit.setAddressLocationShown(false);
	    mapKit.setDefaultProvider(JXMapKit.DefaultProviders.OpenStreetMaps);
	    mapKit.setZoomButtonsVisible(false);
	    mapKit.setZoomSliderVisible(true);

	    JXMapViewer map = mapKit.getMainMap();
	    // Runs on every map repaint and moves each board's component so its bottom center sits on
	    // the unit's position; e.g. a world pixel of (1000, 800), a viewport origin of (900, 700)
	    // and a 120x90 component give a location of (40, 10).
	    WaypointPainter<JXMapViewer> painter = new WaypointPainter<JXMapViewer>() {
	    	
	    	@Override
	    	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
	    		for(MapUnitMessageBoard mmb : messageBoards) {
	    			SwingWaypoint wp = mmb.waypoint;
	    				
	    			// geoToPixel returns world pixel coordinates for the current zoom, so the
	    			// viewport origin is subtracted to get coordinates relative to the map
	    			// component.
	    			Point2D gp_pt = map.getTileFactory().geoToPixel(wp.getPosition(), map.getZoom());
	    			
	    			Rectangle rect = map.getViewportBounds();
	    			JComponent component = wp.getComponent();
	    			int component_width = component.getWidth();
	    			int component_height = component.getHeight();
	    			Point pt = new Point((int) gp_pt.getX() - rect.x - (component_width / 2),
	    					(int) gp_pt.getY() - rect.y - (component_height));
	    			component.setLocation(pt);
	    		}
	    	}
	    };
	    map.setOverlayPainter(painter);

	    add(mapKit, BorderLayout.CENTER);
	    
		JPanel sidebar = new JPanel();
		sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.LINE_AXIS));
		{ //.. Organization Library
			// The library panel is always built but shown only if the stored preference says so;
			// the Library toggle button flips that preference.
			messageManager = new MessageManagementDialog(powerPage, organizationLibrarian, fontManager);
			messageManager.setVisible(ControlCenter.preferences.getBoolean("Command Center Show Org Librarian on Map Page", false));
			sidebar.add(messageManager);
		}
		sidebar.add(createSideBar());
		add(sidebar, BorderLayout.LINE_END);
	}

	
	/**
	 * Dispatches on the source button; blank and instant-message act on getSelectedComms, so with
	 * nothing picked they reach every unit in view and alert only when even the viewport holds
	 * none.
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		if(source == blankButton) {
			MessageBoardCommunicator[] comms = getSelectedComms();
			if(comms.length == 0) {
				ControlCenter.alert(TR.get("You must select units to act upon."));
				return;
			}
			powerPage.queueAction(new SetDisplayingMessageAction(0, new BlankSequence(), comms));
			return;
		}

		else if(source == imButton) {
			MessageBoardCommunicator[] comms = getSelectedComms();
			if(comms.length == 0) {
				ControlCenter.alert(TR.get("You must select units to act upon."));
				return;
			}
			// The composition frame calls back with the finished sequence, which is queued for the
			// same communicators captured before the frame opened.
			new MessageCompositionFrame(powerPage,
					powerPage.boardWidth, powerPage.boardHeight,
					null,
					powerPage.fontManager,
					new SequenceRequester() {
						@Override
						public boolean handleRequestedSequence(Sequence s) {
							if(s == null) {
								return true;
							}
							
							// A null sequence means the dialog closed without a message and is
							// ignored.
							powerPage.queueAction(new SetDisplayingMessageAction(0, s, comms));
							
							return true;
						}
					},
					new SequenceBuffer("Instant Message"),
					powerPage.env);
			return;
		}
		
		else if(source == manageLibraryButton) {
			// The choice is written to preferences so the panel's visibility survives restarts,
			// and manage() runs each time the panel is shown.
			if(manageLibraryButton.isSelected()) {
				ControlCenter.preferences.putBoolean("Command Center Show Org Librarian on Map Page", true);
				messageManager.setVisible(true);
				messageManager.manage();
			}
			else {
				ControlCenter.preferences.putBoolean("Command Center Show Org Librarian on Map Page", false);
				messageManager.setVisible(false);
			}
			return;
		}
		
		else if(source == notificationButton) {
			// Unlike the message commands, notifications need an explicit selection and have no
			// viewport fallback.
			if(selectedEntries.size() > 0)
				new NotificationsDialog(ControlCenter.frame, controlCenter, powerPage).show(selectedEntries.toArray(new PowerUnitListEntry[0]));
			else
				ControlCenter.alert(TR.get("You must select units to manage their notifications"));
			return;
		}
	}


	/**
	 * Builds the vertical command column, then the action-queue list whose model the power page's
	 * execution unit fills.
	 */
	private JComponent createSideBar() {
		AbstractButton current;
		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
		//.. <Blank>
		bar.add(current = blankButton = new JButton(TR.get("Blank the Sign Panel")));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		//.. <Instant Messaging>
		bar.add(current = imButton= new JButton(TR.get("Instant Message")));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		//.. <Manage Library>
		bar.add(current = manageLibraryButton = new JToggleButton(TR.get("Library")));
		current.setSelected(ControlCenter.preferences.getBoolean("Command Center Show Org Librarian on Map Page", false));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		bar.add(Box.createVerticalStrut(32));
		
		//.. <Manage Notifications>
		bar.add(current = notificationButton = new JButton(TR.get("Notifications")));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		//.. <Spacer>
		bar.add(Box.createVerticalStrut(32));
		
		//.. <Zoom Buttons>
		bar.add(current = new JButton(TR.get("Zoom In")));
		current.addActionListener(mapKit.getZoomOutAction());
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		bar.add(current = new JButton(TR.get("Zoom Out")));
		current.addActionListener(mapKit.getZoomInAction());
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		//.. <Spacer>
		bar.add(Box.createVerticalGlue());
		//.. <Action Queue>

		JLabel label = new JLabel(TR.get("Action Queue"));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		bar.add(label);
		final DefaultListModel actionListModel = new DefaultListModel();
		// Registering the model with the execution unit is what makes queued actions appear in
		// this list.
		powerPage.executionUnit.addListModel(actionListModel);
		JList actionList = new JList(actionListModel);
		actionList.setCellRenderer(new MessageBoardActionListRenderer());
		JScrollPane actionPane = new JScrollPane(actionList);
		actionPane.setPreferredSize(new Dimension(50, 150));
		actionPane.setMaximumSize(new Dimension(500, 150));
		actionPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		actionPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		actionPane.setBorder(BorderFactory.createLoweredBevelBorder());
		actionList.setBackground(new Color(32, 32, 32));
		bar.add(actionPane);
		
		
		// Keep repainting the list while actions are still pending
		final Timer timer = new Timer(40, null);
		timer.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				ListDataListener[] modelListeners = actionListModel.getListDataListeners();
				// One contentsChanged event covering the whole list makes every attached view
				// redraw all rows.
				ListDataEvent event = new ListDataEvent(actionListModel.get(0), 0, 0, actionListModel.getSize());
				for(ListDataListener listener : modelListeners) {
					listener.contentsChanged(event);
				}

				// Check to see if there's nothing but failures, if so then stop refreshing
				boolean stopRefreshing = true;
				for(int i = 0; i < actionListModel.size(); i++) {
					if(!((MessageBoardAction)actionListModel.get(i)).failure()) {
						stopRefreshing = false;
					}
				}
				if(stopRefreshing) {
					timer.stop();
				}
			}
			
		});
		
		// Restarts the refresh timer whenever the queue gains or changes entries, and stops it
		// once the last entry is removed.
		actionListModel.addListDataListener(new ListDataListener() {

			@Override
			public void contentsChanged(ListDataEvent ev) {
				if(actionListModel.size() > 0 && !timer.isRunning()) {
					timer.start();
				}
			}

			@Override
			public void intervalAdded(ListDataEvent ev) {
				if(!timer.isRunning()) {
					timer.start();
				}
			}

			@Override
			public void intervalRemoved(ListDataEvent ev) {
				if(actionListModel.size() == 0 && timer.isRunning()) {
					timer.stop();
				}
			}
			
		});
		
		actionList.addMouseListener(new MouseListener() {

			@Override public void mouseEntered(MouseEvent ev) {}
			@Override public void mouseExited(MouseEvent ev) {}
			@Override public void mousePressed(MouseEvent ev) {}
			@Override public void mouseReleased(MouseEvent ev) {}
			
			@Override
			public void mouseClicked(MouseEvent ev) {
				// locationToIndex gives -1 when the list is empty, so the click is ignored then.
				int index = actionList.locationToIndex(ev.getPoint());
				if(index < 0) {
					return;
				}
				MessageBoardAction action = (MessageBoardAction)actionListModel.get(index);
				// review returns true to retry a finished action or to keep waiting on a running
				// one, and false to drop it to the action log.
				boolean retry = powerPage.actionReviewer.review(action);
				// A finished action is re-queued after readyForRetry or logged; a running one is
				// left alone or cancelled and logged.
				if(action.processingIsDone()) {
					if(retry) {
						actionListModel.remove(index);
						action.readyForRetry();
						powerPage.queueAction(action);
					} else {
						actionListModel.remove(index);
						powerPage.actionLog.add(action);
					}
				} else {
					if(retry) {
						// The simple case: The user elected to keep waiting, so do nothing.
					} else {
						// The action is still processing, but we don't care any longer.  Cancel it.
						action.cancel();
						actionListModel.remove(index);
						powerPage.actionLog.add(action);
					}
				}
			}
		});
		
		return bar;
	}

	/**
	 * Collects the communicators to act on: the explicit selection if any, otherwise every board
	 * whose position lies in the current viewport; the result may be empty.
	 */
	private MessageBoardCommunicator[] getSelectedComms() {
		ArrayList<MessageBoardCommunicator> selection = new ArrayList<MessageBoardCommunicator>();
		
		if(selectedEntries.size() == 0) {
			// Assume all units within the currently viewed area are selected
			JXMapViewer map = mapKit.getMainMap();
			Rectangle rect = map.getViewportBounds();
			for(MapUnitMessageBoard mmb : messageBoards) {
				SwingWaypoint wp = mmb.waypoint;
				Point2D gp_pt = map.getTileFactory().geoToPixel(wp.getPosition(), map.getZoom());
				// Both the converted point and getViewportBounds are in world pixel coordinates at
				// the current zoom, so they compare directly.
				if(inRect(gp_pt, rect)) {
					selection.add(mmb.communicator);
				}
			}
		} else {
			for(PowerUnitListEntry le : selectedEntries) {
				selection.add(le.comm);
			}
		}
		
		return selection.toArray(MessageBoardCommunicator.NULL_ARRAY);
	}


	/**
	 * Truncates the point to ints and includes all four edges; e.g. a viewport at (100, 50) of
	 * 200x100 contains (300, 150) but not (301, 150).
	 */
	private static boolean inRect(Point2D point, Rectangle rect) {
		int x = (int) point.getX();
		int y = (int) point.getY();
		if((rect.x <= x) && (x <= rect.x + rect.width) &&
			(rect.y <= y) && (y <= rect.y + rect.height)) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Treats box.x and box.y as minimum latitude and longitude and width and height as their
	 * spans, so the center is the midpoint of each span; the map change itself is deferred to the
	 * event dispatch thread.
	 */
	void recenterMap(final BoundingBox box) {
		double center_lat = box.x + (box.width / 2d);
		double center_lon = box.y + (box.height / 2d);
		final GeoPosition pos = new GeoPosition(center_lat, center_lon);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				System.out.println("Centering map on "+box);
				System.out.println("    units to account for: "+box.unitsAccountedFor);
				System.out.println("    zoom based on: "+Arrays.toString(new ArrayList(box.positionsSet).toArray()));
				mapKit.setCenterPosition(pos);
				// With two or more placed units the zoom is chosen to fit all their positions;
				// with one or none a fixed zoom level of 3 is used.
				if(box.unitsAccountedFor > 1) {
					mapKit.getMainMap().calculateZoomFrom(box.positionsSet);
				} else {
					mapKit.setZoom(3);
				}
			}
		});
	}
	
	/**
	 * The component is added to the map viewer so the overlay painter can move it; synchronized
	 * with removal and clearing, which change the same list.
	 */
	public synchronized void addMessageBoard(PowerUnitListEntry le) {
		MapUnitMessageBoard mmb = new MapUnitMessageBoard(controlCenter.powerManagementPane, this, le);
		messageboardsByListEntry.put(le, mmb);
		messageBoards.add(mmb);
		mapKit.getMainMap().add(mmb.waypoint.getComponent());
	}
	
	public synchronized void removeMessageBoard(MessageBoardCommunicator communicator) {
		// Matches by identity and removes only the first match; breaking out right after the
		// removal keeps the for-each from touching the modified list again.
		for(MapUnitMessageBoard mmb : messageBoards) {
			if(mmb.communicator == communicator) {
				mapKit.getMainMap().remove(mmb.waypoint.getComponent());
				messageBoards.remove(mmb);
				break;
			}
		}
	}
	
	public synchronized void clearMessageBoards() {		
		// Iterates a copy so entries can be removed from messageBoards during the loop.
		for(MapUnitMessageBoard mmb : new ArrayList<MapUnitMessageBoard>(messageBoards)) {
			mapKit.getMainMap().remove(mmb.waypoint.getComponent());
			messageBoards.remove(mmb);
		}
	}
	
	/**
	 * Called when the tab becomes active; consumes ControlCenter.newlyViewedUnits by nulling it,
	 * while ControlCenter.selectedUnits is reapplied on each activation.
	 */
	public void activeTab() {
		if(ControlCenter.newlyViewedUnits != null && !visibleEntries.equals(ControlCenter.newlyViewedUnits)) {
			visibleEntries.clear();
			visibleEntries.addAll(ControlCenter.newlyViewedUnits);
			BoundingBox box = calculateBoundingBox(visibleEntries);
			recenterMap(box);
			ControlCenter.newlyViewedUnits = null;
		}

		// Handle changes in power unit selection
		if(ControlCenter.selectedUnits != null) {
			List<PowerUnitListEntry> selected = ControlCenter.selectedUnits;
			selectedEntries.clear();
			for(MapUnitMessageBoard mmb : messageBoards) {
				mmb.setSelected(false);
			}
			selectedEntries.addAll(selected);
			for(PowerUnitListEntry le : selected) {
				messageboardsByListEntry.get(le).setSelected(true);
			}
			mapKit.getMainMap().repaint();
		}
	}

	/**
	 * Adds the unit at most once and publishes a fresh copy of the selection for activeTab and
	 * other pages to read.
	 */
	public void selectUnit(PowerUnitListEntry unit) {
		if(!selectedEntries.contains(unit)) {
			selectedEntries.add(unit);
		}

		ControlCenter.selectedUnits = new ArrayList<PowerUnitListEntry>(selectedEntries);
	}

	public void unselectUnit(PowerUnitListEntry unit) {
		selectedEntries.remove(unit);
		ControlCenter.selectedUnits = new ArrayList<PowerUnitListEntry>(selectedEntries);
	}
	
	/**
	 * Latitude and longitude extent of a set of units, plus how many units had usable coordinates
	 * and their distinct positions for zoom fitting.
	 */
	private static final class BoundingBox {
		public double x, y, width, height;
		
		int unitsAccountedFor = 0;
		final HashSet<GeoPosition> positionsSet = new HashSet<GeoPosition>();
		
		@Override
		public String toString() {
			return "["+width+"x"+height+"] @ ("+x+","+y+")";
		}
	};
	
	/**
	 * Returns a zeroed box with no units counted for an empty list; otherwise widens the extent
	 * over every unit with usable coordinates.
	 */
	private BoundingBox calculateBoundingBox(List<PowerUnitListEntry> units) {
		System.out.println("calculateBoundingBox("+Arrays.toString(units.toArray())+")");
		BoundingBox box = new BoundingBox();
		if(units.size() == 0) {
			return box;
		}
		double min_x = 1000, min_y = 1000, max_x = -1000, max_y = -1000;

		for(PowerUnitListEntry u : units) {
			double x, y;
			x = u.latitude;
			y = u.longitude;
			// Entries with a latitude or longitude below -500 are skipped and not counted in
			// unitsAccountedFor.
			if(x < -500 || y < -500) {
				continue;
			}
			min_x = Math.min(x, min_x);
			max_x = Math.max(x, max_x);
			min_y = Math.min(y, min_y);
			max_y = Math.max(y, max_y);
			box.unitsAccountedFor++;
			box.positionsSet.add(new GeoPosition(x, y));
		}
		// Example: units at (10, 20) and (12, 26) give x=10, y=20, width=2, height=6, which
		// recenterMap turns into a center of (11, 23).
		box.x = min_x;
		box.y = min_y;
		box.width = max_x - min_x;
		box.height = max_y - min_y;
		
		System.out.println("        calculated bounding box as "+box);
		return box;
	}
}
