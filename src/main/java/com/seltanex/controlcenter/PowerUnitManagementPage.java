/*
 * Lists the power units known to the control center and filters them by a search field. It tracks
 * which units are selected and queues display actions on those units' communicators. start()
 * refreshes the library, sets button permissions, requests notifications and then rebuilds the
 * list. visibleEntries is the list shown on screen, and every change to it is followed by
 * setVisibleUnits(), which refreshes the JList and publishes a copy through
 * ControlCenter.newlyViewedUnits. The selection is shared with other pages through
 * ControlCenter.selectedUnits. A few of the MediaFetcher callbacks open composition or input
 * dialogs; the others do nothing.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.librarian.Librarian;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetNotifications;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Every button and the search field report to the single actionPerformed, which branches on which
 * component sent the event. Selection changes in the unit list arrive through valueChanged.
 */
public class PowerUnitManagementPage extends JPanel implements ActionListener, MediaFetcher, ListSelectionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Tag passed to Log.error when a unit's background connect fails in loadUnits.
	 */
	protected static final String LOG_ID = "POWER_PAGE";
	
	ControlCenter controlCenter;
	

	/**
	 * The individual entries for each unit.
	 */
	ArrayList<PowerUnitListEntry> entries = new ArrayList<>(512);
	/**
	 * Only units matching the filter criteria are placed here.
	 */
	ArrayList<PowerUnitListEntry> visibleEntries = new ArrayList<>(64);

	/**
	 * Gets each action that a click removes from the action queue without retrying it, whether it
	 * had finished or was cancelled.
	 */
	ArrayList<MessageBoardAction> actionLog = new ArrayList<>();
	
	/**
	 * The fonts available for rendering messages.
	 */
	DisplayFontManager fontManager;
	
	/**
	 * Board size passed to MessageCompositionFrame and SequenceChooser; it stays 0 until
	 * setLocalDimensions is called.
	 */
	int boardWidth, boardHeight;
	
	/**
	 * Top row of controls.
	 */
	AbstractButton addUnitButton,  addGroupButton;
	/**
	 * The compact and normal buttons set display mode 0 and 1 on every entry, hidden ones
	 * included.
	 */
	AbstractButton clearSearchButton, compactViewButton, normalViewButton, detailViewButton;
	AbstractButton allButton, groupsButton;
	
	/**
	 * Sidebar for commonly used controls.
	 */
	AbstractButton blankButton, imButton, manageLibraryButton;
	
	JPanel mainPanel;
	/**
	 * Created in createGui and passed to ActionReviewDialog, so the constructor must build the GUI
	 * before it creates the reviewer.
	 */
	JScrollPane scrollPane;
	JTextField searchField;
	/**
	 * Row indices of this list index into visibleEntries, not entries.
	 */
	JList unitList;
	/**
	 * Initialised with the field, so it already exists when createGui builds unitList on top of
	 * it.
	 */
	private final EntryListModel unitListModel = new EntryListModel();

	/**
	 * The operating environment handed to message composition.
	 */
	OperatingEnvironment env;
	Librarian librarian;
	/**
	 * queueAction forwards here. The sidebar's action list model is registered with it, so queued
	 * actions appear in the Action Queue.
	 */
	ExecutionThreadPool executionUnit = new ExecutionThreadPool();
	/**
	 * review() returns whether the user asked to retry the action.
	 */
	ActionReviewDialog actionReviewer;
	/**
	 * Its visibility follows the Library toggle, and the choice is stored in a preference.
	 */
	MessageManagementDialog messageManager;

	/**
	 * The local operator's library.
	 */
	LibrarianProtocol localLibrarian;
	
	/**
	 * Each call registers one more LocalLibraryHandler on the protocol given.
	 */
	public void setLocalLibrary(LibrarianProtocol l)
	{
		localLibrarian = l;
		l.addListener(new LocalLibraryHandler());
	}
	
	/**
	 * Linear search over all entries, not just the visible ones. It compares with id.equals, so a
	 * null id throws, and it returns the first match or null.
	 */
	public PowerUnitListEntry getUnitById(String id)
	{
		for (PowerUnitListEntry unit : entries)
		{
			if (id.equals(unit.solarnetID))
				return unit;
		}
		return null;
	}
	
	private class LocalLibraryHandler extends LibrarianPacketHandler
	{
	}
	
	/**
	 * The order matters: createGui creates scrollPane, which the ActionReviewDialog needs.
	 */
	public PowerUnitManagementPage(ControlCenter cs, LibrarianProtocol organizationlibrarian,
			DisplayFontManager fontManager)
	{
		controlCenter = cs;
		createGui(organizationlibrarian, fontManager);
		// ControlCenter doubles as the OperatingEnvironment until setOperatingEnvironment replaces
		// it.
		env = cs;
		
		actionReviewer = new ActionReviewDialog(ControlCenter.frame, scrollPane);
	}

	/**
	 * Builds the top bar at the page start, the message manager and sidebar on the right, and the
	 * scrolling unit list in the centre.
	 */
	public void createGui(LibrarianProtocol organizationLibrarian, DisplayFontManager fontManager)
	{
		setLayout(new BorderLayout());
		
		add(createTopBar(), BorderLayout.PAGE_START);
		
		JPanel rightSide = new JPanel();
		rightSide.setLayout(new BoxLayout(rightSide, BoxLayout.LINE_AXIS));
		messageManager = new MessageManagementDialog(this, organizationLibrarian, fontManager);
		// Reads the same preference key that initialises the Library toggle, so panel and toggle
		// agree at startup.
		messageManager.setVisible(ControlCenter.preferences.getBoolean("Command Center Show Org Librarian", false));
		rightSide.add(messageManager);
		rightSide.add(createSideBar());
		add(rightSide, BorderLayout.LINE_END);
		
		// The custom model reads visibleEntries live, but the list repaints only when
		// setVisibleUnits fires an event.
		unitList = new JList(unitListModel);
		unitList.setBackground(new Color(0x20,0x20,0x20));
		unitList.setCellRenderer(PowerUnitListEntry.getCellRenderer());
		unitList.addListSelectionListener(this);
		scrollPane = new JScrollPane(unitList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setPreferredSize(new Dimension(8000,8000)); // ask for a huge size so we get the best size that we can get.
		add(scrollPane);
		
		unitList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent ev)
			{
				// JList.locationToIndex returns the nearest row, so a double click below the last
				// row opens the last unit.
				if (ev.getClickCount() == 2)
				{
					int index = unitList.locationToIndex(ev.getPoint());
					PowerUnitListEntry u = (PowerUnitListEntry)unitListModel.getElementAt(index);
					if (u != null)
						controlCenter.manageCmsUnit(u.unitData, true);
				}
			}
		});
	}
	
	/**
	 * One horizontal row with 4-pixel gaps between the unit buttons and wider struts of 64 and 128
	 * pixels before the view group. Glue pushes the view buttons and search field to the right.
	 */
	private JComponent createTopBar()
	{
		JPanel column;
		
		column = new JPanel();
		column.setLayout(new BoxLayout(column, BoxLayout.LINE_AXIS));
			AbstractButton button;
			
			button = addUnitButton = new JButton(TR.get("New Unit"));
						column.add(button);
						button.addActionListener(this);
						column.add(Box.createHorizontalStrut(4));
			button = editUnitButton = new JButton(TR.get("Edit Unit"));
						column.add(button);
						button.addActionListener(this);
						column.add(Box.createHorizontalStrut(4));
			button = manageUnitButton = new JButton(TR.get("Manage Unit"));
						column.add(button);
						button.addActionListener(this);
						column.add(Box.createHorizontalStrut(4));
						
			button = addGroupButton = new JButton(TR.get("New Group"));
						column.add(button);
						button.addActionListener(this);
						
						column.add(Box.createHorizontalStrut(64));
			button = allButton = new JButton("all units");
						column.add(button);
						button.addActionListener(this);
			button = groupsButton = new JButton("groups");
						column.add(button);
						button.addActionListener(this);
					
			column.add(Box.createHorizontalStrut(128));
		column.add(Box.createHorizontalGlue());
		
				ButtonGroup bg = new ButtonGroup();
			button = compactViewButton = new JButton("compact");
						column.add(button);
						button.addActionListener(this);
						bg.add(button);
			button = normalViewButton = new JButton("normal");
						column.add(button);
						button.addActionListener(this);
						bg.add(button);
			button = detailViewButton = new JButton("detail");
						column.add(button);
						button.addActionListener(this);
						bg.add(button);
						
			// Sized to 42 columns. Pressing Enter fires actionPerformed, which applies the filter.
			searchField = new JTextField(42);
			searchField.setToolTipText(TR.get("A quick filter to apply to the units' names and descriptions, press <ENTER> to activate."));
						column.add(searchField);
						searchField.addActionListener(this);
			button = clearSearchButton = new JButton("c");
			button.setToolTipText(TR.get("Clear the current filter"));
						column.add(button);
						button.addActionListener(this);
			button = selectAllButton = new JButton("A");
			button.setToolTipText(TR.get("Select All units visible under the current filter"));
								column.add(button);
								button.addActionListener(this);
		return column;
	}
	
	/**
	 * A vertical column of buttons that stretch to a width of up to 1000 pixels, centred, with the
	 * Action Queue list kept at the bottom by the vertical glue.
	 */
	private JComponent createSideBar()
	{
		JPanel column;
		JLabel label;
		
		column = new JPanel();
		column.setLayout(new BoxLayout(column, BoxLayout.PAGE_AXIS));
		
		AbstractButton button;
		
		button = blankButton = new JButton(TR.get("Blank the Sign Panel")); 
					column.add(button);
					button.addActionListener(this);
					button.setAlignmentX(Component.CENTER_ALIGNMENT);
					button.setMaximumSize(new Dimension(1000,100));
		button = imButton = new JButton(TR.get("Instant Message"));
					column.add(button);
					button.addActionListener(this);
					button.setAlignmentX(Component.CENTER_ALIGNMENT);
					button.setMaximumSize(new Dimension(1000,100));
		// A toggle rather than a plain button; its initial state comes from the same preference as
		// the message manager's visibility.
		button = manageLibraryButton = new JToggleButton(TR.get("Library"));
					column.add(button);
					button.setSelected(ControlCenter.preferences.getBoolean("Command Center Show Org Librarian", false));
					button.addActionListener(this);
					button.setAlignmentX(Component.CENTER_ALIGNMENT);
					button.setMaximumSize(new Dimension(1000,100));
					
					column.add(Box.createVerticalStrut(16));
		button = notificationButton = new JButton(TR.get("Notifications"));
					column.add(button);
					button.addActionListener(this);
					button.setAlignmentX(Component.CENTER_ALIGNMENT);
					button.setMaximumSize(new Dimension(1000,100));
		
		column.add(Box.createVerticalGlue());

		label = new JLabel(TR.get("Action Queue"));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		column.add(label);
		
				// Filled by executionUnit, so the list shows the actions as that pool queues and
				// runs them.
				final DefaultListModel actionListModel = new DefaultListModel();
				executionUnit.addListModel(actionListModel);
			final JList actionList = new JList(actionListModel);
				actionList.setCellRenderer(new MessageBoardActionListRenderer());
			final JScrollPane actionPane = new JScrollPane(actionList);
				actionPane.setPreferredSize(new Dimension(50, 150));
				actionPane.setMaximumSize(new Dimension(500, 150));
				actionPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				// Without scrollbars and capped at 150 pixels high, only the rows that fit are
				// visible.
				actionPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				actionPane.setBorder(BorderFactory.createLoweredBevelBorder());
			actionList.setBackground(new Color(0x20,0x20,0x20));
			
		column.add(actionPane);
		// Fires every 40 ms (25 times a second). Each tick sends contentsChanged to the list's
		// listeners so action rows redraw their progress without any change to the model. The
		// timer stops once every queued action reports failure() as true.
		final Timer timer = new Timer(40, null);
		timer.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				ListDataListener[] listeners = actionListModel.getListDataListeners();
				// get(0) needs a non-empty model; the removal listener below stops the timer when
				// the model empties.
				ListDataEvent event = new ListDataEvent(actionListModel.get(0), 0, 0, actionListModel.getSize());
				for (ListDataListener l : listeners)
					l.contentsChanged(event);
				boolean stopRefreshing = true;
				for (int i = 0 ; i < actionListModel.size() ; i++)
				{
					if (((MessageBoardAction) actionListModel.get(i)).failure() == false)
						stopRefreshing = false;
				}
				if (stopRefreshing)
					timer.stop();
			}
		});
		// Keeps the timer running: it starts on additions, or on content changes while the model
		// holds actions, and stops on a removal that leaves the model empty.
		actionListModel.addListDataListener(new ListDataListener()
		{
			public void contentsChanged(ListDataEvent ev)
			{
				if (actionListModel.size() > 0 && timer.isRunning() == false)
					timer.start();
				
			}
			public void intervalAdded(ListDataEvent ev)
			{
				if (timer.isRunning() == false)
					timer.start();
			}
			public void intervalRemoved(ListDataEvent ev)
			{
				if (actionListModel.size() == 0 && timer.isRunning())
					timer.stop();
			}
		});
		
		// A click opens the review dialog for the action under the pointer. A finished action that
		// is retried is removed, reset and queued again at the end. A finished action that is not
		// retried moves to actionLog. An unfinished action that is not retried is cancelled and
		// logged. An unfinished action that is retried stays where it is.
		actionList.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent ev)
			{
				int index = actionList.locationToIndex(ev.getPoint());
				MessageBoardAction mba = (MessageBoardAction)actionListModel.get(index);
				boolean retry = actionReviewer.review(mba);
				
				if (mba.processingIsDone()) // if the action was done, remove
				{
					if (retry)
					{
						actionListModel.remove(index);
						mba.readyForRetry();
						queueAction(mba);
					}
					else
					{
						actionListModel.remove(index);
						actionLog.add(mba);
					}
				}
				else
					if (retry == false)
					{
						mba.cancel();
						actionListModel.remove(index);
						actionLog.add(mba);
					}
			}
			public void mouseEntered(MouseEvent ev) {}
			public void mouseExited(MouseEvent ev) {}
			public void mousePressed(MouseEvent ev) {}
			public void mouseReleased(MouseEvent ev) {}
		
		});
		return column;
	}
	
	public void setOperatingEnvironment(OperatingEnvironment env)
	{
		this.env = env;
	}
	
	public void setFontManager(DisplayFontManager fm)
	{
		fontManager = fm;
	}

	/**
	 * These sizes feed the composition frames and library chooser opened from this page.
	 */
	public void setLocalDimensions(int w, int h)
	{
		boardWidth = w;
		boardHeight = h;
	}
	
	/**
	 * A library update failure is printed and ignored so the rest still runs. The three
	 * configuration buttons are enabled only if the account has canConfigureUnit. Units are loaded
	 * last.
	 */
	public void start()
	{
		try
		{
			messageManager.updateLibrary();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		addUnitButton.setEnabled(controlCenter.solarnetAccount.canConfigureUnit);
		editUnitButton.setEnabled(controlCenter.solarnetAccount.canConfigureUnit);
		addGroupButton.setEnabled(controlCenter.solarnetAccount.canConfigureUnit);
		try
		{
			controlCenter.solarnetControlProtocol.sendMessage(new MsgGetNotifications());
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		
		loadUnits();
	}
	
	/**
	 * Rebuilds everything from scratch: it clears both lists and the map page's boards, then
	 * creates one entry per unit. A unit whose communicator or entry construction throws is
	 * printed and left out.
	 */
	public void loadUnits()
	{
		visibleEntries.clear();
		entries.clear();
		controlCenter.mapPage.clearMessageBoards();
		
		UnitData[] unitsData = controlCenter.unitsData.getCmsUnits();
		// Sorts with ControlCenter as the Comparator. This gives entries the order that the
		// shift-range loops in setSelected depend on.
		Arrays.sort(unitsData, controlCenter);

		for (UnitData unit : unitsData)
		{
			try
			{
				MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(ControlCenter.carrierControlProtocol, unit);
				final PowerUnitListEntry entry = new PowerUnitListEntry(this, unit, comm);
				entries.add(entry);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		visibleEntries.addAll(entries);
		ControlCenter.newlyViewedUnits = visibleEntries;

		setVisibleUnits();

		// Each entry connects on its own thread so slow units do not hold up the caller. Failures
		// are logged under LOG_ID.
		for (final PowerUnitListEntry entry : entries)
			new Thread() {
				@Override
				public void run()
				{
					try
					{
						entry.connect();
					}
					catch (Exception ex)
					{
						Log.error(LOG_ID, ex);
					}
				}
			}.start();
		
		for (final PowerUnitListEntry entry : entries)
			controlCenter.mapPage.addMessageBoard(entry);
	}
	
	/**
	 * Appends to both entries and visibleEntries whatever the current search text is, so the new
	 * unit shows at the end of the list, outside the sorted order. Connect failures on its thread
	 * are dropped silently.
	 */
	public void addNewUnitToInterface(UnitData unit)
	{
		try
		{
			MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(ControlCenter.carrierControlProtocol, unit);
			final PowerUnitListEntry entry = new PowerUnitListEntry(this, unit, comm);
			entries.add(entry);
			visibleEntries.add(entry);
			new Thread() {
				public void run()
				{
					try
					{
						entry.connect();
					}
					catch (Exception ex)
					{
					}
				}
			}.start();
			controlCenter.mapPage.addMessageBoard(entry);
			setVisibleUnits();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * When the filter for the shown entries is changed, the list needs
	 * to be updated.
	 */
	private final void setVisibleUnits()
	{
		// EntryListModel does not notice changes to visibleEntries, so this event is what makes
		// the JList reread its size and rows.
		ListDataEvent ev = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, visibleEntries.size());
		for (ListDataListener l : unitListModel.listeners)
			l.contentsChanged(ev);
		// Publishes a copy, so later clears of visibleEntries do not change the list other pages
		// hold.
		ControlCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
	}
	
	/**
	 * Called when the tab containing this page is made active again.
	 */
	public void activeTab()
	{
		// If another page published a different set of units, ArrayList.equals compares them
		// element by element, the set is adopted and the field is then cleared so it applies only
		// once.
		if (ControlCenter.newlyViewedUnits != null
				&& visibleEntries.equals(ControlCenter.newlyViewedUnits) == false)
		{
			visibleEntries.clear();
			visibleEntries.addAll(ControlCenter.newlyViewedUnits);
			setVisibleUnits();
			ControlCenter.newlyViewedUnits = null;
		}
		// Restores the shared selection by entry identity; units that are not visible give -1.
		// Setting the indices triggers valueChanged, which republishes the selection from the rows
		// now selected.
		if (ControlCenter.selectedUnits != null)
		{
			List<PowerUnitListEntry> stv = ControlCenter.selectedUnits;
			int length = stv.size();
			int[] is = new int[length];
			for (int i = 0 ; i < length ; i++)
			{
				is[i] = findEntryIndex(stv.get(i), visibleEntries);
			}
			unitList.setSelectedIndices(is);
		}
	}
	
	/**
	 * Matches by identity (==), not equals, and returns -1 when the entry is absent.
	 */
	private int findEntryIndex(PowerUnitListEntry e, List<PowerUnitListEntry> list)
	{
		int length = list.size();
		for (int i = 0 ; i < length ; i++)
		{
			if (e == list.get(i))
				return i;
		}
		return -1;
	}
	
	/**
	 * Builds a new list on each event by mapping the selected rows through visibleEntries, and
	 * shares it as ControlCenter.selectedUnits.
	 */
	public void valueChanged(ListSelectionEvent ev)
	{
		ArrayList<PowerUnitListEntry> s = new ArrayList<>();
		int[] indices = unitList.getSelectedIndices();
		for (int i : indices)
		{
			s.add(visibleEntries.get(i));
		}
		lastPublicSelection = s;
		ControlCenter.selectedUnits = s;
	}

	/**
	 * List model backed directly by the visible entries.
	 */
	private class EntryListModel implements ListModel
	{
		/**
		 * Public so that setVisibleUnits can fire events to the registered listeners directly.
		 */
		public ArrayList<ListDataListener> listeners = new ArrayList<>();

		@Override
		public void addListDataListener(ListDataListener l)
		{
			this.listeners.add(l);
		}
		
		@Override
		public void removeListDataListener(ListDataListener l)
		{
			this.listeners.remove(l);
		}
		

		@Override
		public int getSize()
		{
			return visibleEntries.size();
		}

		@Override
		public Object getElementAt(int index)
		{
			return visibleEntries.get(index);
		}
	}

	/**
	 * An empty selection falls back to every visible unit unless
	 * ControlCenter.requireSelectionToAct is set. For example, with 3 visible units and none
	 * selected, the result is all 3 if the flag is false, or an empty array if it is true, which
	 * callers turn into an alert.
	 */
	private PowerUnitListEntry[] getSelectedUnits()
	{
		ArrayList<PowerUnitListEntry> s = new ArrayList<>();
		int[] indices = unitList.getSelectedIndices();
		for (int i : indices)
		{
			s.add(visibleEntries.get(i));
		}
		if (s.size() == 0 && !ControlCenter.requireSelectionToAct)
			s.addAll(visibleEntries);
		return s.toArray(PowerUnitListEntry.NULL_ARRAY);
	}

	/**
	 * Same rule as getSelectedUnits, but it returns each unit's communicator.
	 */
	private MessageBoardCommunicator[] getSelectedComms()
	{
		ArrayList<MessageBoardCommunicator> s = new ArrayList<>();
		int[] indices = unitList.getSelectedIndices();
		
		for (int i : indices)
		{
			s.add(visibleEntries.get(i).comm);
		}
		if (s.size() == 0 && !ControlCenter.requireSelectionToAct)
		{
			for (PowerUnitListEntry p : visibleEntries)
			{
				s.add(p.comm);
			}		
		}
		return s.toArray(MessageBoardCommunicator.NULL_ARRAY);
	}
	
	/**
	 * Anchor for shift-range selection.
	 */
	private PowerUnitListEntry lastSelectedEntry = null;
	
	private final static int META_KEY_MASK = InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
	/**
	 * With Ctrl held, only the anchor moves. A plain click with selected true deselects every
	 * other entry, hidden ones included. A shift click sets the range from the anchor up to the
	 * clicked entry: the anchor is included and the clicked entry itself is not. For example, with
	 * A<B<C<D, anchor B and a shift click on D, B and C are set.
	 */
	public void setSelected(PowerUnitListEntry entry, boolean selected, int inputModifiers)
	{
		// The control key switches whether the selection will be added or replaced
		if ((inputModifiers & InputEvent.CTRL_DOWN_MASK) == 0)
		{
			// Multi selection - based upon the directionality of the ID, this
			// selects the block of Power Units in between the last selected
			// power unit and the newly selected power unit.
			
			if ((inputModifiers & InputEvent.SHIFT_DOWN_MASK) != 0)
			{
				// lastSelectedEntry is null until the first selection and after every search or
				// clear; a shift-click then only sets the anchor for the next range.
				if (lastSelectedEntry == null)
				{
					lastSelectedEntry = entry;
					return;
				}
				if (lastSelectedEntry == entry)
					return;
				if (lastSelectedEntry.compareTo(entry) < 0)
				{
					// Walks entries in order and breaks at the first one past the range, so
					// entries must be sorted consistently with compareTo.
					for (PowerUnitListEntry e : entries) {
						if (lastSelectedEntry.compareTo(e) > 0)
							continue;
						if (entry.compareTo(e) <= 0)
							break;
						e.setSelected(selected);
					}
				}
				else
				{
					for (PowerUnitListEntry e : entries) {
						if (entry.compareTo(e) >= 0)
							continue;
						if (lastSelectedEntry.compareTo(e) < 0)
							break;
						e.setSelected(selected);
					}
				}
			}
			else
			{
				// Selection within a single press
				if (selected)
				{
					for (PowerUnitListEntry e : entries)
						if (e != entry)
							e.setSelected(false);
				}
			}
		}
		lastSelectedEntry = entry;
	}
	
	/**
	 * Branches without a return, such as edit and manage, fall through harmlessly because the
	 * later checks compare against other sources.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if (source == addUnitButton)
		{
			// getNewUnit returns null on cancel. A new unit is added to the local unit data and
			// announced with a MsgCreateUnit carrying its fields; a send failure is only printed.
			NewCmsUnitDialog d = new NewCmsUnitDialog(ControlCenter.frame, controlCenter.unitsData, true, true);
			UnitData unit = d.getNewUnit();
			if (unit != null)
			{
				controlCenter.unitsData.addCmsUnit(unit);
				MsgCreateUnit cu = new MsgCreateUnit();
				cu.name = unit.id;
				cu.connectionType = unit.connectionType;
				cu.connectionAddress = unit.connectionAddress;
				cu.password = unit.password;
				cu.description = unit.description;
				cu.active = unit.active;
				
				try
				{
					controlCenter.solarnetControlProtocol.sendMessage(cu);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}	
			}
			return;
		}
		if (source == editUnitButton)
		{
			// Opens one dialog per unit in turn, which means every visible unit when none is
			// selected and selection is not required. The solarnetID is copied over so that
			// updateUnit targets the same unit.
			PowerUnitListEntry[] selectedUnits = getSelectedUnits();
			for (PowerUnitListEntry entry : selectedUnits)
			{
				NewCmsUnitDialog d = new NewCmsUnitDialog(ControlCenter.frame, controlCenter.unitsData, entry.unitData, true, true);
				UnitData ud = d.getNewUnit();
				if (ud != null)
				{
					ud.solarnetID = entry.unitData.solarnetID;
					controlCenter.updateUnit(ud);
				}
			}
		}
		if (source == manageUnitButton)
		{
			PowerUnitListEntry[] selectedUnits = getSelectedUnits();
			for (PowerUnitListEntry entry : selectedUnits)
			{
				controlCenter.manageCmsUnit(entry.unitData, true);
			}
		}
		if (source == addGroupButton)
		{
			alert("Not yet implemented.");
		}
		if (source == compactViewButton)
		{
			for (PowerUnitListEntry u : entries)
			{
				u.setDisplayMode(0);
			}
			setVisibleUnits();
			return;
		}
		if (source == normalViewButton)
		{
			for (PowerUnitListEntry u : entries)
			{
				u.setDisplayMode(1);
			}
			setVisibleUnits();
			return;
		}
		if (source == detailViewButton)
		{
			alert("Not yet implemented.");
			return;
		}
		if (source == searchField)
		{
			String search = searchField.getText();
			// Text containing any uppercase letter is matched case-sensitively. All-lowercase text
			// is matched against the lowercased id and locationDescription. For example, "north"
			// finds "North Gate", but "North" does not find "north gate".
			boolean case_sensitive = !search.equals(search.toLowerCase());
			visibleEntries.clear();
			// Empty text restores the full list.
			if (search.equals("") == false)
			{
				for (PowerUnitListEntry u : entries)
				{
					if (case_sensitive)
					{
						if (u.id.indexOf(search) != -1) visibleEntries.add(u);
						else if (u.locationDescription.indexOf(search) != -1) visibleEntries.add(u);
					}
					else
					{
						if (u.id.toLowerCase().indexOf(search) != -1) visibleEntries.add(u);
						else if (u.locationDescription.toLowerCase().indexOf(search) != -1) visibleEntries.add(u);
					}
				}
				// When selection is required to act, a search selects all matches so that actions
				// apply to the filtered units immediately. The selection is cleared first, so that
				// matches landing on the rows already selected still reach valueChanged.
				if (ControlCenter.requireSelectionToAct && visibleEntries.size() > 0)
				{
					unitList.clearSelection();
					unitList.setSelectionInterval(0, visibleEntries.size()-1);
				}
			}
			else
			{
				visibleEntries.addAll(entries);
			}
			setVisibleUnits();
			// The rows now hold other units: the selected units are selected again by entry.
			activeTab();
			// The rows now hold different units, so the old anchor is dropped.
			lastSelectedEntry = null;
			return;
		}
		if (source == clearSearchButton)
		{
			// Clearing the text does not fire the field's action, so the full list is restored
			// here directly.
			searchField.setText("");
			visibleEntries.clear();
			visibleEntries.addAll(entries);
			setVisibleUnits();
			activeTab();
			lastSelectedEntry = null;
			return;
		}
		
		if (source == selectAllButton)
		{
			// On an empty list nothing is selected.
			if (visibleEntries.size() > 0)
				unitList.setSelectionInterval(0, visibleEntries.size()-1);
			return;
		}
		
		if (source == blankButton)
		{
			// Blanking goes through the same selection fallback as other actions, and an empty
			// result stops with an alert.
			MessageBoardCommunicator[] comms = getSelectedComms();
			if (comms.length == 0)
			{
				alert(TR.get("You must select units to act upon."));
				return;
			}
			queueAction(new SetDisplayingMessageAction(
					0, new BlankSequence(), comms));
			return;
		}
		
		// Checks the selection before opening the composer. queueDisplayAction reads the selection
		// again once composing is finished, so the units selected at that moment are the ones
		// targeted.
		if (source == imButton)
		{
			PowerUnitListEntry[] selectedUnits = getSelectedUnits();
			if (selectedUnits.length == 0)
			{
				alert(TR.get("You must select units to act upon."));
				return;
			}
			new MessageCompositionFrame(this, boardWidth, boardHeight, null,
						fontManager,
						new SequenceRequester()
						{

							@Override
							public boolean handleRequestedSequence(Sequence s)
							{
								if (s == null)
								{
									// user cancelled
									return true;
								}
								queueDisplayAction(s);
								return true;
							}
						},
						new SequenceBuffer("Instant Message"), env);
			return;
		}
		if (source == manageLibraryButton)
		{
			// Stores the choice in the preference so the panel's visibility survives a restart,
			// then shows and manages the library, or hides it.
			if (manageLibraryButton.isSelected())
			{
				ControlCenter.preferences.putBoolean("Command Center Show Org Librarian", true);
				messageManager.setVisible(true);
				messageManager.manage();
			}
			else
			{
				ControlCenter.preferences.putBoolean("Command Center Show Org Librarian", false);
				messageManager.setVisible(false);
			}
			return;
		}
		if (source == notificationButton)
		{
			// The dialog is built before the selection check, but it is shown only when there are
			// units to pass.
			NotificationsDialog d = new NotificationsDialog(ControlCenter.frame, controlCenter, this);
			PowerUnitListEntry[] selected_units = getSelectedUnits();
			if (selected_units.length > 0)
				d.show(selected_units);
			else
				alert(TR.get("You must select units to manage their notifications"));
			return;
		}
	}
	
	private JButton notificationButton;

	/**
	 * Uses the same selection fallback as getSelectedComms and alerts instead of queueing when no
	 * communicators result.
	 */
	public void queueDisplayAction(Sequence sequence)
	{
		MessageBoardCommunicator[] comms = getSelectedComms();
		if (comms.length == 0)
		{
			alert(TR.get("You must select units to act upon."));
			return;
		}
		queueAction(new SetDisplayingMessageAction(			0, sequence, comms));
	}
	
	@Override
	public int initializeProgressDisplay(String label, int max)
	{
		// Returns -1 and shows no progress; the other progress callbacks do nothing either.
		return -1;
	}

	@Override
	public void displayProgress(int progress)
	{
		
	}

	@Override
	public void clearProgress(int progressID)
	{

	}

	@Override
	public void clearProgress()
	{

	}

	public void alert(String text)
	{
		 // Every user message on this page, including plain notices, appears as a modal error
		 // dialog titled with the translated word "Error".
		 JOptionPane.showMessageDialog(this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public boolean useTooltips()
	{
		return true;
	}

	@Override
	public boolean framed()
	{
		return true;
	}

	public void queueAction(MessageBoardAction messageBoardActions)
	{
		// The sidebar's Action Queue list shows the action because its model is registered with
		// executionUnit.
		executionUnit.queueAction(messageBoardActions);
	}
	
	@Override
	public void presentChoice(String prompt, String remember, String token, ChoiceRequester r)
	{
	}

	@Override
	public void getSequence(String prompt, SequenceRequester r, Sequence s)
	{
		// An existing sequence is wrapped in a NestedSequence before editing; null opens the
		// composer with no starting sequence.
		new MessageCompositionFrame(this, boardWidth, boardHeight, null, fontManager, r, s == null ? null : new NestedSequence(s), env);
	}
	
	@Override
	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] defaultMessageAnnotations, LineEffects defaultLineEffects, AnnotationRequester r, LineEffectsRequester ler)
	{
	}

	@Override
	public void getLineEffects(LineEffects le, LineEffectsRequester ler)
	{
		
		(new LineEffectsDialog(null, this)).editLineEffects(le, ler);
	}

	@Override
	public void getString(String prompt, TextRequester r, String s)
	{
		// JOptionPane.showInputDialog returns null when cancelled, and that null goes straight to
		// handleText.
		r.handleText(JOptionPane.showInputDialog(null, prompt, s));
	}
	
	@Override
	public void getString(JComponent parent, String prompt, TextRequester r, String s)
	{
		// Same as the overload above, but the dialog is centred on the given parent.
		r.handleText(JOptionPane.showInputDialog(parent, prompt, s));
	}
	
	@Override
	public void getImage(final String message, final ImageRequester or,
			final Image baseImage)
	{
	}
	
	@Override
	public void chooseDataSource(String titleText, DataSourceRequester or,
			DataSource candidate)
	{
	}

	@Override
	public void getLongString(String prompt, TextRequester r)
	{
	}
	
	@Override
	public void getMultiString(String prompt, TextRequester r)
	{
		
	}
	
	@Override
	public void getScrollingText(ScrollingTextRequester str,
		String initialText,
		String initialScrollingText,
		String initialEndingText, 
		int initialScrollSpeed)
	{		
	}
	
	@Override
	public void getDynamicString(String prompt, TextRequester r, String initialValue)
	{
	}

	@Override
	public void showText(String s)
	{
	}

	@Override
	public void showTemporaryText(String s)
	{
	}
	
	@Override
	public void getNewSequence(String prompt, SequenceRequester r)
	{
	}
	
	@Override
	public void getLibrarySequence(String prompt, SequenceRequester r)
	{
		SequenceChooser.chooseMessage(r, boardWidth, boardHeight, 0);
	}

	public void getStaticString(String prompt, TextRequester r)
	{
	}
	
	@Override
	public void getPixelDisplaySizes(int columns, int rows, int[] sizes, boolean editing)
	{
		// The non-editing thresholds depend on the main frame's current height.
		Dimension d = controlCenter.mainFrame.getSize();
		// For example, a frame 1000 pixels high gives a factor of 1.0, and one 700 pixels high
		// gives 0.5. Below 400 pixels the factor is negative, so any board with rows falls to the
		// smallest tier: 1, 0, 0.
		double heightFactor = (d.height - 400)/600.0;
		
		if(editing)
		{
			// The tiers are checked from largest to smallest, and the caller's sizes array must
			// hold at least 3 slots. For example, a 100x60 board passes the 200x130 and 120x90
			// limits but fails 90x70 on columns, which gives 2, 1, 1.
			if (columns<=200 && rows<=130){
				if (columns<=120 && rows<=90){
					if (columns<=90 && rows<=70){
						if (columns<=80 && rows<=40){
							if (columns<=64 && rows<=32){
								//up to 64x32
								sizes[0]=5;
								sizes[1]=2;
								sizes[2]=2;
							}else{
								//up to 80x40
								sizes[0]=3;
								sizes[1]=2;
								sizes[2]=1;
							}
						}else{
							//up to 90x70
							sizes[0]=3;
							sizes[1]=1;
							sizes[2]=1;
						}
					}else{
						//up to 120x90
						sizes[0]=2;
						sizes[1]=1;
						sizes[2]=1;
					}
				}else{
					//up to 200x130
					sizes[0]=2;
					sizes[1]=1;
					sizes[2]=0;
				}
			}else{
				//larger than 200x130
				sizes[0]=2;
				sizes[1]=0;
				sizes[2]=0;
			}
		}else{
			// the height limits scale with the height of the main frame
			if (columns<=200 && !(rows>(130.0*heightFactor))){
				if (columns<=120 && !(rows>(90.0*heightFactor))){
					if (columns<=90 && !(rows>(70.0*heightFactor))){
						if (columns<=80 && !(rows>(40.0*heightFactor))){
							if (columns<=64 && !(rows>(32.0*heightFactor))){
								sizes[0]=4;
								sizes[1]=2;
								sizes[2]=2;
							}else{
								sizes[0]=3;
								sizes[1]=2;
								sizes[2]=1;
							}
						}else{
							sizes[0]=2;
							sizes[1]=1;
							sizes[2]=1;
						}
					}else{
						sizes[0]=2;
						sizes[1]=1;
						sizes[2]=0;
					}
				}else{
					sizes[0]=1;
					sizes[1]=1;
					sizes[2]=0;
				}
			}else{
				sizes[0]=1;
				sizes[1]=0;
				sizes[2]=0;
			}
		}
	}

	public void getTextAreaBlock(String prompt)
	{
		
	}

	public void manageSchedules(int mode, Set<Schedule> schedules, Calendar time)
	{
		
	}

	public void getSchedule(int mode, Schedule schedule, Calendar time, ScheduleRequester r)
	{
		
	}

	@Override
	public void askToSetOverrideSchedule(String message, boolean initiateProgressDisplay)
	{
	}
	
	// The most recent selection made in the unit list.
	private ArrayList<PowerUnitListEntry> lastPublicSelection;

	/**
	 * Assigned in createTopBar. It has no initializer, so declaring it after the constructor does
	 * not reset it; the same holds for notificationButton.
	 */
	private JButton selectAllButton;

	/**
	 * Enabled only when the account can configure units.
	 */
	private JButton editUnitButton;

	/**
	 * Opens unit management for each selected unit, or for every visible unit when the fallback
	 * applies.
	 */
	private JButton manageUnitButton;



}
