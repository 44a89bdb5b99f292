/*
 * Runs the sign's touch console as a full-screen frame inside the controller process. build reads
 * the board size and fonts from the first display driver, connects the local librarian and the
 * scheduler, creates the panes keyed by menu id and starts at the splash screen through logOut.
 * Navigation keeps one current pane and a stack of earlier ones: go and the helper-pane methods
 * push the current pane, goBack pops it, and logOut empties the stack. Helper panes hand their
 * result to the requester through Answer, which then takes the pane off screen or out of the
 * history. An idle timer logs out after five minutes without mouse or key input.
 */
package com.seltanex.controlconsole;

import com.seltanex.controlcenter.DataSourcesListModel;
import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.scheduler.Schedule;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ControlPane;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextEditor;
import com.seltanex.util.TextRequester;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * The sign's touch console. It runs in the sign controller's process (DisplayController.dc) and
 * fills the screen with one pane at a time: the splash screen while nobody is logged in, then the
 * panes reached by id (go, goBack), and over them the helper panes that its MediaFetcher methods
 * open for the pane that asks.
 */
public class ControlConsole implements MediaFetcher, SequenceRequester
{
	private static final String LOG_ID = "CONSOLE";
	/**
	 * Level 0 stands for nobody logged in, and logOut restores it.
	 */
	private static final AuthCredential LOGGED_OUT = new AuthCredential(0);
	/**
	 * 5 minutes × 60 s × 1000 ms = 300000 ms.
	 */
	private static final int AUTO_LOGOUT_MS = 5 * 60 * 1000;

	/**
	 * Default until main reads the real screen size.
	 */
	public static Dimension screenDimension = new Dimension(320, 240);
	/** The sign's original 320x240 screen. */
	public static boolean classicInterface = true;
	public static Insets buttonMargins = new Insets(2, 6, 2, 6);
	public static final Color OK_COLOR = new Color(0x80, 0xe0, 0x80), CANCEL_COLOR = new Color(0xf0, 0x80, 0x80);
	public static AuthCredential credential = LOGGED_OUT;
	/**
	 * The preview sizes are computed in build from getPixelDisplaySizes, and latency is the
	 * driver's draw time.
	 */
	public static int boardWidth, boardHeight, previewPixelWidth, previewLeftPadding, previewRightPadding, latency, drawLatency;
	public static DisplayFontManager fontManager;
	public static DirectConnectionManager connectionManager;
	public static DataSourcesListModel dataSourcesListModel;
	public static SchedulerProtocol scheduler;

	/** The controller's scheduler daemon takes connections on this port. */
	private static final int SCHEDULER_SERVICE = 40701;

	/** Panes by id; the ids come from the menus that go to them. */
	private static final HashMap<Integer, ControlPane> panes = new HashMap<>();
	/**
	 * The pane returned to next is on top, since push and pop both work at the head.
	 */
	private static final ArrayDeque<ControlPane> history = new ArrayDeque<>();
	static ControlPane current;
	static ControlConsole console;
	private static JPanel root;
	private static JComponent center;
	private static SplashScreen splash;
	/**
	 * Made in build and used by main as the frame's glass pane, so it draws over whatever pane is
	 * shown.
	 */
	private static ProgressOverlay progress;
	private static boolean autoLogout = true;

	private CreateSequencePane createSequencePane;
	private LibraryBrowsingPane libraryPane;
	private SequenceRequester sequenceRequester;
	/**
	 * Increased by one on each initializeProgressDisplay; clearProgress ignores it.
	 */
	private int progressId;

	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() -> {
			// Read on the event thread before build, which needs it for the preview sizes.
			screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
			// A width of 320 pixels or less selects the classic layout.
			classicInterface = screenDimension.width <= 320;
			JFrame frame = new JFrame();
			frame.setUndecorated(true);
			try
			{
				frame.setContentPane(build(new DirectConnectionManager("127.0.0.1", 0, null, false)));
			}
			catch (IOException ex)
			{
				Log.error(LOG_ID, "Unable to reach the sign controller's daemons", ex);
				// Without the daemons the console cannot run, so the process exits with status 1.
				System.exit(1);
			}
			frame.setGlassPane(progress);
			frame.setSize(screenDimension);
			frame.setVisible(true);
		});
	}

	/**
	 * Connects to the controller's daemons through the connection manager and builds the panes,
	 * then shows the splash screen. screenDimension and classicInterface must be set first.
	 */
	static JPanel build(DirectConnectionManager daemons) throws IOException
	{
		SequenceRendererThreadPool.setCapacity(-1);
		// Only the first display driver sets the board size and draw time.
		DisplayDriver driver = DisplayController.dc.displayDrivers[0];
		boardWidth = driver.boardWidth();
		boardHeight = driver.boardHeight();
		latency = driver.getDrawTime();
		fontManager = DisplayController.dc.fontManager;
		connectionManager = daemons;
		dataSourcesListModel = new DataSourcesListModel(connectionManager);

		console = new ControlConsole();
		progress = new ProgressOverlay();
		root = new JPanel(new BorderLayout());
		root.add(ScreenKeyboard.getKeyboard(), BorderLayout.SOUTH);
		// Filled with the lit width and the left and right padding of one board pixel.
		int[] sizes = new int[3];
		console.getPixelDisplaySizes(boardWidth, boardHeight, sizes, false);
		previewPixelWidth = sizes[0];
		previewLeftPadding = sizes[1];
		previewRightPadding = sizes[2];

		splash = new SplashScreen();
		panes.put(2, new MainMenuPane(console));
		panes.put(4, new UserMenuPane(console));
		panes.put(5, new SupervisorMenuPane());
		panes.put(6, new AdministratorMenuPane(console));
		// The same instance is stored under 33 and 56, so both ids show one pane.
		HelpPane help = new HelpPane(console);
		panes.put(33, help);
		panes.put(38, new IPAddressConfigurationPane(console));
		panes.put(47, new DebrisClearerPane(console));
		panes.put(51, new SignShutdownPane(console));
		panes.put(55, new BatteryOffsetPane(console));
		// The splash screen's "?" shows the help too.
		panes.put(56, help);
		InstantMessagePane instantMessage = new InstantMessagePane(console);
		panes.put(59, instantMessage);
		// The supervisor menu's entries.
		panes.put(101, new SetTimePane(console));
		panes.put(102, new DisableAutoLogoutPane(console));
		panes.put(103, new FlashingBeaconsPane(console));
		panes.put(104, new ProvisionPane(console));
		console.createSequencePane = new CreateSequencePane(console, dataSourcesListModel);
		console.libraryPane = new LibraryBrowsingPane(console, null);

		// An in-process client of the controller's librarian server; the instant-message pane
		// hears its packets.
		LocalLibrarianProtocol librarian = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(librarian);
		librarian.addListener(instantMessage.librarianPacketHandler);
		scheduler = new SchedulerProtocol(connectionManager, null, false, true, false, instantMessage.schedulerPacketHandler);
		// Connected before start.
		scheduler.connect(connectionManager.getConnection(SCHEDULER_SERVICE));
		scheduler.start();

		AgentLink.startIfAppropriate();
		// Fires once after five idle minutes and logs out unless auto logout is off or the splash
		// screen is already showing.
		Timer idle = new Timer(AUTO_LOGOUT_MS, e -> {
			if (autoLogout && current != splash)
				logOut();
		});
		idle.setRepeats(false);
		idle.start();
		// Every mouse or key event anywhere restarts the countdown, so only idle time counts.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> idle.restart(), AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
		// Puts the splash screen up as the first pane, with an empty history.
		logOut();
		return root;
	}

	/** Ids that no pane answers are ignored; 0 logs out. */
	public static void go(int id)
	{
		if (id == 0)
			logOut();
		else if (panes.containsKey(id))
			show(panes.get(id), true);
	}

	/** The pane on screen goes into the history; it is hidden when it is left for another menu entry. */
	private static void show(ControlPane pane, boolean hideCurrent)
	{
		// On the first call there is no current pane, so nothing is pushed.
		if (current != null)
		{
			// Helper panes pass false: the current pane is pushed without hidePane, and it gets
			// showPane(false) when goBack returns to it.
			if (hideCurrent)
				current.hidePane();
			history.push(current);
		}
		current = pane;
		pane.showPane(true);
	}

	public static void goBack()
	{
		// Going back from the first pane logs out; on the splash screen that just shows the splash
		// again.
		if (history.isEmpty())
		{
			logOut();
			return;
		}
		// The flag given to showPane is false for a pane that is returned to and true for one
		// shown anew.
		current.hidePane();
		current = history.pop();
		current.showPane(false);
	}

	/** Takes a helper pane that has answered off the screen, or out of the history. */
	private static void close(ControlPane pane)
	{
		// If another pane was shown over the one that answered, the answered pane is only taken
		// out of the history, so goBack never returns to it.
		if (current == pane)
			goBack();
		else
			history.remove(pane);
	}

	public static void removeFromHistory(int id)
	{
		// Removes every entry that is the pane with that id; an unknown id gives null, which
		// matches nothing, because an ArrayDeque holds no nulls.
		history.removeIf(p -> p == panes.get(id));
	}

	public static void logOut()
	{
		credential = LOGGED_OUT;
		if (current != null)
			current.hidePane();
		history.clear();
		current = splash;
		splash.showPane(true);
	}

	/** Asks for a user name and password, then goes to the destination with that user's rights. */
	public static void authenticate(int destination)
	{
		// An unknown destination brings up no prompt.
		if (!panes.containsKey(destination))
			return;
		// Two nested prompts; a null answer at either one ends the login without changes.
		console.getString(TR.get("User name:"), user -> {
			if (user != null)
				console.getString(TR.get("Password:"), password -> {
					if (password != null)
						logIn(user, password, destination);
				}, "");
		}, "");
	}

	private static void logIn(String user, String password, int destination)
	{
		// Linear search of the controller's users; the first entry whose name and password both
		// match wins.
		for (AuthCredential.Pass p : DisplayController.dc.users)
		{
			if (p.username.equals(user) && p.password.equals(password))
			{
				credential = new AuthCredential(p.permissionLevel);
				log("%s logged in", user);
				// After the clear, Answer removes the password prompt from the history, so the
				// destination is the first pane and going back from it logs out.
				history.clear();
				go(destination);
				return;
			}
		}
		// Both prompts have left the history by then, so going back from this message returns to
		// the pane that called authenticate.
		console.showText(TR.get("Unknown user name or password."));
	}

	/** Shows the pane; the keyboard shows when there is something to type into (focus). */
	public static void setCenter(JComponent pane, Component focus)
	{
		// Only a different pane is swapped in; the same pane is just made visible and laid out
		// again.
		if (center != pane)
		{
			if (center != null)
				root.remove(center);
			root.add(pane, BorderLayout.CENTER);
			center = pane;
		}
		pane.setVisible(true);
		ScreenKeyboard keyboard = ScreenKeyboard.getKeyboard();
		if (focus == null)
			keyboard.hideKeyboard();
		else
		{
			keyboard.showKeyboard();
			// Text components and TextEditors are typed into through the on-screen keyboard; any
			// other component only gets the focus.
			if (focus instanceof JTextComponent)
				keyboard.setTarget((JTextComponent) focus);
			else if (focus instanceof TextEditor)
				keyboard.setTarget((TextEditor) focus);
			else
				focus.requestFocusInWindow();
		}
		// Needed after swapping children so the new layout is computed and drawn.
		root.revalidate();
		root.repaint();
	}

	public static void enableAutoLogout()
	{
		autoLogout = true;
	}

	public static void disableAutoLogout()
	{
		autoLogout = false;
	}

	public static boolean getAutoLogoutEnabled()
	{
		return autoLogout;
	}

	/** Records what a user did. */
	public static void log(String format, Object... args)
	{
		Log.info(LOG_ID, format, args);
	}

	/** The composer's result goes to whoever asked for it; the composer closes when it is taken. */
	@Override
	public boolean handleRequestedSequence(Sequence sequence)
	{
		// The composer is left only when the requester takes the sequence; otherwise it stays open
		// for more changes.
		boolean taken = sequenceRequester.handleRequestedSequence(sequence);
		if (taken)
			goBack();
		return taken;
	}

	@Override
	public void getNewSequence(String start, SequenceRequester requester)
	{
		getSequence(start, requester, null);
	}

	@Override
	public void getSequence(String start, SequenceRequester requester, Sequence originalSequence)
	{
		// One request at a time: a later call replaces the requester that handleRequestedSequence
		// passes results to.
		sequenceRequester = requester;
		createSequencePane.setSequence(originalSequence);
		show(createSequencePane, false);
	}

	@Override
	public void getLibrarySequence(String start, SequenceRequester requester)
	{
		// The library pane closes on the same rule as the composer: only when the requester takes
		// the sequence.
		libraryPane.setRequester(s -> {
			boolean taken = requester.handleRequestedSequence(s);
			if (taken)
				goBack();
			return taken;
		});
		show(libraryPane, false);
	}

	@Override
	public void getLineEffects(LineEffects original, LineEffectsRequester requester)
	{
		// A new pane for each request, which gets the requester directly instead of going through
		// Answer.
		LineEffectsPane pane = new LineEffectsPane(this, requester);
		pane.setLineEffects(original);
		show(pane, false);
	}

	@Override
	public void getString(String start, TextRequester requester, String original)
	{
		Answer answer = new Answer(requester);
		GetTextPane pane = new GetTextPane(answer);
		pane.setPrompt(start);
		// answer.pane is set inside the call's argument before show runs, so any answer finds its
		// pane; the text is filled in after the pane is shown.
		show(answer.pane = pane, false);
		pane.setText(original);
	}

	@Override
	public void getString(JComponent parent, String start, TextRequester requester, String original)
	{
		// The parent is ignored, since every pane fills the console's screen.
		getString(start, requester, original);
	}

	@Override
	public void getMultiString(String original, TextRequester requester)
	{
		// Multi-line text uses the same single-line prompt pane with a fixed prompt.
		getString(TR.get("Please input text"), requester, original);
	}

	@Override
	public void getLongString(String original, TextRequester requester)
	{
		// Long text also goes to the same prompt pane.
		getString(TR.get("Please input text"), requester, original);
	}

	@Override
	public void getDynamicString(String start, TextRequester requester, String orig)
	{
		Answer answer = new Answer(requester);
		DynamicTextEditingPane pane = new DynamicTextEditingPane(this, answer);
		pane.setText(orig);
		show(answer.pane = pane, false);
	}

	@Override
	public void chooseDataSource(String start, DataSourceRequester requester, DataSource orig)
	{
		Answer answer = new Answer(requester);
		DataSourceChooserPane pane = new DataSourceChooserPane(this, answer);
		pane.setDataSource(orig);
		show(answer.pane = pane, false);
	}

	@Override
	public void presentChoice(String text, String ok, String cancel, ChoiceRequester requester)
	{
		Answer answer = new Answer(requester);
		GetChoicePane pane = new GetChoicePane(answer);
		pane.setText(text, ok, cancel);
		show(answer.pane = pane, false);
	}

	@Override
	public void showText(String text)
	{
		// Pushed like any other pane and left by going back.
		ShowTextDialogPane pane = new ShowTextDialogPane(this);
		pane.setText(text);
		show(pane, false);
	}

	/** Stays on screen until the next pane is shown; it is not a step to go back to. */
	@Override
	public void showTemporaryText(String text)
	{
		ShowTextPane pane = new ShowTextPane(this);
		// Shown without show, so it is neither the current pane nor in the history.
		pane.showPane(true);
		pane.setText(text);
	}

	@Override
	public int initializeProgressDisplay(String itemToShow, int windowSize)
	{
		progress.initialize(itemToShow, windowSize);
		// The overlay holds one display at a time, and the id returned is not checked by
		// clearProgress.
		return ++progressId;
	}

	@Override
	public void displayProgress(int percent)
	{
		progress.setProgress(percent);
	}

	@Override
	public void clearProgress(int displayId)
	{
		progress.clear();
	}

	@Override
	public void clearProgress()
	{
		progress.clear();
	}

	@Override
	public boolean useTooltips()
	{
		return false;
	}

	@Override
	public boolean framed()
	{
		return false;
	}

	/**
	 * A board pixel takes a square cell (sizes[0] lit, sizes[1] and sizes[2] padding left and right)
	 * as big as fits the screen's width and a third of its height.
	 */
	@Override
	public void getPixelDisplaySizes(int maxX, int maxY, int[] sizes, boolean lastMode)
	{
		// The cell fits the width minus 8 pixels and a third of the height: for an 800×480 screen
		// and a 96×48 board, 792/96 = 8 and 160/48 = 3, so the cell is 3.
		int cell = Math.max(1, Math.min((screenDimension.width - 8) / maxX, screenDimension.height / 3 / maxY));
		sizes[0] = Math.max(1, cell - 1);
		// The padding is the rest of the cell, for example 3 - 2 = 1, and the right padding is 0
		// in every case.
		sizes[1] = cell - sizes[0];
		sizes[2] = 0;
	}

	/** The console has no panes for these. */
	private void notAvailable()
	{
		showText(TR.get("This function is not available on the control console."));
	}

	@Override
	public void getSpecialEffects(Annotation[] startList, Annotation[] endList, LineEffects effects, AnnotationRequester requester, LineEffectsRequester lineEffectRequester)
	{
		notAvailable();
	}

	@Override
	public void getScrollingText(ScrollingTextRequester requester, String prefix, String current, String suffix, int lineCount)
	{
		notAvailable();
	}

	@Override
	public void manageSchedules(int flags, Set<Schedule> schedules, Calendar startDate)
	{
		notAvailable();
	}

	@Override
	public void getSchedule(int flags, Schedule schedule, Calendar startDate, ScheduleRequester requester)
	{
		notAvailable();
	}

	@Override
	public void getImage(String start, ImageRequester requester, Image orig)
	{
		notAvailable();
	}

	@Override
	public void getTextAreaBlock(String text)
	{
		notAvailable();
	}

	@Override
	public void askToSetOverrideSchedule(String clock, boolean kind)
	{
		notAvailable();
	}

	/** Hands a helper pane's answer to whoever asked, then takes the pane away. */
	private static class Answer implements TextRequester, ChoiceRequester, DataSourceRequester
	{
		/**
		 * Stored as Object and cast in each method, so a requester only has to implement the
		 * interface whose method its pane calls.
		 */
		private final Object requester;
		ControlPane pane;

		Answer(Object requester)
		{
			this.requester = requester;
		}

		@Override
		public void handleText(String text)
		{
			((TextRequester) requester).handleText(text);
			// The requester runs first and the pane leaves afterwards; if the requester has shown
			// a new pane, as authenticate does, that pane stays on screen and this one only leaves
			// the history.
			close(pane);
		}

		@Override
		public void chosenOK()
		{
			((ChoiceRequester) requester).chosenOK();
			close(pane);
		}

		@Override
		public void chosenCancel()
		{
			((ChoiceRequester) requester).chosenCancel();
			close(pane);
		}

		@Override
		public void handleDataSource(DataSource source)
		{
			((DataSourceRequester) requester).handleDataSource(source);
			close(pane);
		}
	}
}
