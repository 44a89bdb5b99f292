/*
 * Exercises ControlConsole against a DisplayController that is stored in the static
 * DisplayController.dc, uses a temporary folder and a BufferJPanel as the sign, and holds one
 * password account. A DirectConnectionManager subclass sends the console's connections to the two
 * free ports given to that controller. Each test drives the panes on the Swing thread through
 * onScreen, fills GetTextPane prompts with answer, presses buttons found by their text, and reads
 * ControlConsole.current to tell which pane is showing. Results that arrive on other threads are
 * gathered in BlockingQueues and polled with a ten-second limit. Every test calls startConsole
 * first, because the console and controller are static.
 */
package com.seltanex.controlconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.security.AuthCredential;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The console's own panes against the sign controller stand-in, without a screen. */
public class ControlConsoleTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Like Runnable, but its body may throw checked exceptions.
	 */
	private interface Step
	{
		void run() throws Exception;
	}

	/**
	 * Runs the step on the event thread and waits for it. A caught exception is stored and
	 * rethrown on the test thread; Errors such as failed assertions are not caught here and reach
	 * the caller wrapped by invokeAndWait in an InvocationTargetException.
	 */
	private static void onScreen(Step step) throws Exception
	{
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				step.run();
			}
			catch (Exception ex)
			{
				failure[0] = ex;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/**
	 * Depth-first search that checks each child before its descendants and returns the first
	 * match, or null if there is none. A non-null text casts the match to AbstractButton, so text
	 * is only meaningful for button types; a null text matches by type alone.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			T found = k instanceof Container ? find((Container) k, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Binding port 0 lets the system pick an unused port, which is returned after the socket is
	 * closed.
	 */
	private static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * Expects the current pane to be a text prompt; it types the answer and presses OK, which
	 * moves the console on to its next pane, so it must run inside onScreen.
	 */
	private static void answer(String text)
	{
		GetTextPane pane = (GetTextPane) ControlConsole.current;
		pane.text.setText(text);
		pane.okButton.doClick();
	}

	/** Starts the controller stand-in and the console on it, with one account. */
	private void startConsole(BufferJPanel sign, String user, String role) throws Exception
	{
		// The controller listens on these two ports, and the connection manager below maps the
		// console's requests onto them.
		int schedulerPort = freePort(), sourcePort = freePort();
		String[] roles = {role};
		// The account's password is "pw", and its permission level is derived from the single
		// role.
		AuthCredential.Pass[] users = {new AuthCredential.Pass(user, "pw", AuthCredential.translateRoleToPermissionLevel(roles), roles, new String[0], new String[0])};
		// Replaces the static controller so each test starts from a fresh one over its own folder.
		DisplayController.dc = new DisplayController(folder.getRoot().getPath(), sign, users, schedulerPort, sourcePort);
		DirectConnectionManager daemons = new DirectConnectionManager("127.0.0.1", 0, null, false)
		{
			@Override
			public ConnectionManagerConnection getConnection(int port) throws IOException
			{
				// A request for port 40701 goes to schedulerPort; a request for any other port
				// goes to sourcePort.
				return super.getConnection(port == 40701 ? schedulerPort : sourcePort);
			}
		};
		onScreen(() -> ControlConsole.build(daemons));
	}

	@Test
	public void instantMessageIsStoredShownAndListed() throws Exception
	{
		BufferJPanel sign = new BufferJPanel(48, 27);
		BlockingQueue<Integer> litPixels = new LinkedBlockingQueue<>();
		// Queues the lit-pixel count of each frame the sign receives.
		sign.addListener(frame -> litPixels.add(frame.getPixelDensity()));
		startConsole(sign, "ann", "User");

		onScreen(() -> {
			ControlConsole.authenticate(59);
			answer("ann");
			answer("pw");
			// After a User logs in, the test expects the composer to be the current pane.
			CreateSequencePane composer = (CreateSequencePane) ControlConsole.current;
			for (char c : "ROAD WORK".toCharArray())
				composer.target.insertChar(c);
			find(composer, AbstractButton.class, "Save").doClick();
		});
		// Frames with no lit pixels are skipped until a lit one arrives; null means ten seconds
		// passed with no frame at all.
		Integer lit;
		do
			lit = litPixels.poll(10, TimeUnit.SECONDS);
		while (lit != null && lit == 0);
		assertTrue("the sign shows the instant message", lit != null);

		BlockingQueue<Sequence> chosen = new LinkedBlockingQueue<>();
		// The callback queues the sequence chosen in the library list that this call opens.
		onScreen(() -> ControlConsole.console.getLibrarySequence("", s -> chosen.add(s)));
		onScreen(() -> {
			JList<?> list = find((Container) ControlConsole.current, JList.class, null);
			// The instant message, and the blank sequence that every sign's library holds.
			assertEquals(2, list.getModel().getSize());
			// Selects by the title as shown, without scrolling to it.
			list.setSelectedValue("Instant Message", false);
			find((Container) ControlConsole.current, AbstractButton.class, "OK").doClick();
		});
		Sequence s = chosen.poll(10, TimeUnit.SECONDS);
		assertEquals("Instant Message", s.getTitle());
		assertEquals("ROAD WORK", s.getMessageText());
		// After the choice, the console is back on the splash screen.
		onScreen(() -> assertTrue(ControlConsole.current instanceof SplashScreen));
	}

	@Test
	public void itemOfAnAuxiliaryLibraryReachesTheRequester() throws Exception
	{
		startConsole(new BufferJPanel(48, 27), "ann", "User");
		// A separate client is attached to the controller's librarian server; it adds a "Detours"
		// library under "Default" and stores a 3000 ms message titled "Detour" in it.
		LocalLibrarianProtocol client = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(client);
		client.attachAuxiliaryLibrary("Default", "Detours");
		client.sendLibraryItem("Detours", new Message(new StaticString("DETOUR"), "Detour", 3000));

		BlockingQueue<Sequence> chosen = new LinkedBlockingQueue<>();
		onScreen(() -> ControlConsole.console.getLibrarySequence("", s -> chosen.add(s)));
		onScreen(() -> {
			JList<?> list = find((Container) ControlConsole.current, JList.class, null);
			// Selects the row whose text is "Detour"; the requester must receive that item even
			// though it lives in the auxiliary library.
			for (int i = 0; i < list.getModel().getSize(); i++)
				if ("Detour".equals(list.getModel().getElementAt(i).toString()))
					list.setSelectedIndex(i);
			find((Container) ControlConsole.current, AbstractButton.class, "OK").doClick();
		});
		Sequence s = chosen.poll(10, TimeUnit.SECONDS);
		assertEquals("DETOUR", s.getMessageText());
	}

	@Test
	public void supervisorReachesAutomaticLogOutFromTheMenu() throws Exception
	{
		startConsole(new BufferJPanel(48, 27), "sue", "Supervisor");
		onScreen(() -> {
			ControlConsole.authenticate(2);
			answer("sue");
			answer("pw");
			// The main menu's third button is the supervisor's.
			((AbstractButton) ((Container) ControlConsole.current).getComponent(2)).doClick();
			find((Container) ControlConsole.current, AbstractButton.class, "Disable Automatic Log Out").doClick();
			DisableAutoLogoutPane pane = (DisableAutoLogoutPane) ControlConsole.current;
			pane.disableButton.doClick();
			pane.okButton.doClick();
			assertFalse(ControlConsole.getAutoLogoutEnabled());
			assertTrue(ControlConsole.current instanceof SupervisorMenuPane);
			// The setting is static, so it is switched back on to keep it from carrying into later
			// tests in the same JVM.
			ControlConsole.enableAutoLogout();
		});
	}

	@Test
	public void backFromThePaneReachedByLogInLogsOut() throws Exception
	{
		startConsole(new BufferJPanel(48, 27), "sue", "Supervisor");
		onScreen(() -> {
			ControlConsole.authenticate(2);
			answer("sue");
			answer("pw");
			// Going back from the first pane after login ends the session: the splash screen
			// returns and the credential no longer allows quick picks.
			ControlConsole.goBack();
			assertTrue(ControlConsole.current instanceof SplashScreen);
			assertFalse(ControlConsole.credential.canQuickPick());
		});
	}
}
