/*
 * Keeps one unit's map marker in step with its communicator: the board registers itself as a
 * listener on the unit's communicator, and each callback updates a label of its MapComponent on
 * the event dispatch thread. The component draws a translucent rounded panel with a downward arrow
 * whose tip is its bottom center, the point MapPage's overlay painter pins to the unit's position.
 * Clicking the marker toggles its highlight and reports the change to MapPage, which owns the
 * shared selection.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class MapUnitMessageBoard extends MessageBoardManager {

	JXMapKit map;
	PowerUnitManagementPage  powerPage;
	MapPage mapPage;
	PowerUnitListEntry listEntry;
	
	MapComponent 		mapComponent;
	MapPage.SwingWaypoint waypoint;
	
	private static final int ARROW_HEIGHT = 20;
	private static final int ARROW_WIDTH = 16;
	
	/**
	 * Registering with the communicator last means the component and waypoint already exist before
	 * any callback arrives.
	 */
	public MapUnitMessageBoard(PowerUnitManagementPage powerPage, MapPage mapPage, PowerUnitListEntry le) {
		super(le.comm, true);
		this.powerPage = powerPage;
		this.mapPage = mapPage;
		this.listEntry = le;
		this.map = mapPage.mapKit;
		
		mapComponent = new MapComponent();
		waypoint = mapComponent.waypoint;
		
		le.comm.addListener(this);
	}
	
	@Override
	public void position(final double lat, final double lon) {
        SwingUtilities.invokeLater(new Runnable() {
        	@Override
			public void run() {
        		mapComponent.waypoint.setPosition(new GeoPosition(lat, lon));
        		map.getMainMap().repaint();
        	}
        });
	}
	
	@Override
	public void nowPlaying(int boardNumber, Sequence message) {
		// A sequence titled "_blank" clears and hides the message line; any other title is shown.
		if (message.getTitle().equals("_blank")) {
			setLabelTo(mapComponent.messageLabel, "", Color.white, false);
		} else {
			setLabelTo(mapComponent.messageLabel, message.getTitle(), Color.white, true);
		}
	}
	
	@Override
	public void projectedRuntime(String runtime) {
		setLabelTo(mapComponent.voltageLabel,
				String.format("runtime: %s", runtime),
				Color.white,
				true);
	}

	@Override
	public void statusDescription(String status, int severity) {
		Color c;
		// 0 is fine, 1 is a warning, anything else is severe
		switch(severity) {
		case 0:
			c = Color.green;
			break;
			
		case 1:
			c = Color.yellow;
			break;

		default:
			c = Color.red;
			break;
		}
		setLabelTo(mapComponent.statusLabel, status, c, true);
	}

	/**
	 * Label changes are queued with invokeLater because the callbacks that call this are not
	 * guaranteed to run on the event dispatch thread.
	 */
	void setLabelTo(final JLabel label, final String text, final Color color, final boolean visible) {
        SwingUtilities.invokeLater(new Runnable() {
        	@Override
			public void run() {
        		label.setText(text);
        		label.setForeground(color);
        		label.setVisible(visible);
        	}
        });
	}
	
	/**
	 * Only sets the flag; the caller repaints the map for the new highlight to show.
	 */
	public void setSelected(boolean selected) {
		mapComponent.selected = selected;
	}
	
	public class MapComponent extends JComponent implements MouseListener {
		private static final long serialVersionUID = 1L;

		MapPage.SwingWaypoint waypoint;
		
		JLabel idLabel;
		JLabel statusLabel;
		JLabel messageLabel;
		JLabel voltageLabel;
		
		/**
		 * Chooses the fill and outline colors in paintComponent.
		 */
		boolean selected = false;
		
		public MapComponent() {
			super();
			
			this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			
			createChildren();
			
			setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
			
			this.addMouseListener(this);
			
			waypoint = new MapPage.SwingWaypoint(this);
			// Starts at the list entry's stored coordinates until the communicator reports a
			// position.
			waypoint.setPosition(new GeoPosition(listEntry.latitude, listEntry.longitude));
		}
		
		private void createChildren() {
			JLabel label;
			Container panel = this;
			
			//.. Power Unit Name
			panel.add(idLabel = new JLabel(listEntry.id));
			idLabel.setForeground(Color.white);
			idLabel.setAlignmentX(0.5f);
			
			//.. Sign-Panel Icon
			panel.add(label = new JLabel(EasyIcon.getIcon("images/sign_panel_icon.png")));
			label.setAlignmentX(0.5f);
			
			//.. Status Label
			panel.add(statusLabel = new JLabel("-"));
			statusLabel.setAlignmentX(0.5f);
			
			//.. Message Label
			panel.add(messageLabel = new JLabel("-"));
			messageLabel.setForeground(Color.white);
			messageLabel.setAlignmentX(0.5f);
			
			//.. Voltage Label
			panel.add(voltageLabel = new JLabel("-"));
			voltageLabel.setForeground(Color.white);
			voltageLabel.setAlignmentX(0.5f);
			
			
		}
		
		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
		
		/**
		 * Adds room for the arrow below the labels; getMinimumSize returns the same size so the
		 * marker is never squeezed.
		 */
		@Override
		public Dimension getPreferredSize() {
			Dimension basic = super.getPreferredSize();
			return new Dimension(basic.width, basic.height + ARROW_HEIGHT);
		}
		
		@Override
		public void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D)graphics;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int width = getWidth();
			// The panel body uses the height minus the arrow; e.g. a 120x110 component gets a
			// 90-high body and an arrow from (52, 90) and (68, 90) to the tip at (60, 110).
			int height = getHeight() - ARROW_HEIGHT;
			
			// The width is reduced by one so the outline's right edge stays inside the component.
			RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, width - 1, height, 10d, 10d);
			Polygon arrow = new Polygon();
			arrow.addPoint(width / 2 - ARROW_WIDTH / 2, height);
			arrow.addPoint(width / 2 + ARROW_WIDTH / 2, height);
			arrow.addPoint(width / 2, height + ARROW_HEIGHT);
			
			Area area = new Area(rect);
			area.add(new Area(arrow));
			
			g.setColor(selected ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
			g.fill(area);
			g.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
			g.draw(area);
		}

		@Override
		public void mouseClicked(MouseEvent ev) {
			// Toggles the highlight locally and tells MapPage so the shared selection list matches
			// the marker.
			selected = !selected;
			if(selected) {
				mapPage.selectUnit(listEntry);
			} else {
				mapPage.unselectUnit(listEntry);
			}
			map.getMainMap().repaint();
		}

		@Override
		public void mouseEntered(MouseEvent ev) {}

		@Override
		public void mouseExited(MouseEvent ev) {}

		@Override
		public void mousePressed(MouseEvent ev) {}

		@Override
		public void mouseReleased(MouseEvent ev) {}
		
	}
	
	private static final Color SELECTED_BACKGROUND = new Color(32, 32, 128, 128);
	private static final Color UNSELECTED_BACKGROUND = new Color(32, 32, 32, 128);
	private static final Color SELECTED_COLOR = new Color(0, 0, 224);
	private static final Color UNSELECTED_COLOR = new Color(0, 0, 0);


}
