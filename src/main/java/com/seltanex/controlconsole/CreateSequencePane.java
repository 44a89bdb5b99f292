/*
 * Hosts a MessageCompositionPane on the control console and also acts as the operating environment
 * that the composer queries, answering with fixed local settings: a local server on "localhost",
 * no shared connection, a full-matrix board type and line effects allowed. Librarian sessions are
 * created on each call as local clients of the display controller's librarian server, and each one
 * should be handed back through doneWithLibrarian. notify tracks which BoardEditJPanel is being
 * edited and retargets the screen keyboard only while the pane is visible. showPane sets that flag
 * and centers the pane, and hidePane clears it and disposes the composer.
 */
package com.seltanex.controlconsole;

import com.seltanex.controlcenter.SequenceItem;
import com.seltanex.display.DisplayController;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BoardEditJPanel;
import com.seltanex.controlcenter.DataSourcesListModel;
import com.seltanex.gui.MessageCompositionPane;
import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ControlPane;
import com.seltanex.util.ObjectNotifiable;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * This class just wraps a MessageCompositionPane so we're able to compose messages on the control console.
 */

public class CreateSequencePane extends JPanel implements ControlPane, ObjectNotifiable, OperatingEnvironment
{
	private static final long serialVersionUID = 1L;

	/**
	 * Built once in the constructor; hidePane disposes it every time the pane is hidden.
	 */
	MessageCompositionPane mcp;
	
	/**
	 * Last BoardEditJPanel reported through notify, remembered even while the pane is hidden so
	 * that showPane can pass it to ControlConsole.setCenter; null until the first such
	 * notification.
	 */
	BoardEditJPanel target = null;

	/**
	 * Written by showPane and hidePane and read in notify; volatile, so a write on one thread is
	 * visible to reads on others.
	 */
	volatile boolean paneVisible = false;

	/**
	 * Creates the pane and adds the controls.
	 */
	
	public CreateSequencePane(ControlConsole console, DataSourcesListModel dslm)
	{
		// Board size and font manager come from ControlConsole statics; the console and this pane
		// are each passed in two parameter slots, which lets the composer reach this pane through
		// its interfaces, including notify.
		mcp = new MessageCompositionPane(ControlConsole.boardWidth, ControlConsole.boardHeight, dslm, ControlConsole.fontManager, console, this, console, this);
		
		setOpaque(true);
		setLayout(new GridLayout(1,1));

		add(mcp.getGuiComponent());
		
		try
		{
			// An empty setting keeps the composer's own page limit; "12" sets a limit of 12 pages,
			// and a non-numeric value makes parseInt throw, which is caught below and only
			// printed, so construction still succeeds.
			String maxPages = InformationDaemon.getConfiguration("Maximum Message Page Count");
			
			if(!"".equals(maxPages))
				mcp.setMaximumPages(Integer.parseInt(maxPages));
		}
		catch(Exception ex)
		{
			ex.printStackTrace(); // probably some kind of NumberFormatException.
		}
	}

	@Override
	public LocalSourceProvider getLocalSourceProvider()
	{
		// Sources are supplied by the display controller's in-process source daemon.
		return DisplayController.dc.sourceDaemon;
	}

	@Override
	public boolean useLocalServer()
	{
		return true;
	}

	@Override
	public String getRemoteHostName()
	{
		return "localhost";
	}

	@Override
	public DirectConnectionManager getConnectionManager()
	{
		return ControlConsole.connectionManager;
	}

	@Override
	public boolean useSharedConnection()
	{
		return false;
	}

	/**
	 * Event listeners and data source subscriptions are accepted and ignored by this environment.
	 */
	@Override
	public void addListener(EventsPacketHandler h)
	{
	}

	@Override
	public void removeListener(EventsPacketHandler h)
	{
	}

	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument)
	{
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument)
	{
	}

	@Override
	public String getConfiguration(String id)
	{
		return InformationDaemon.getConfiguration(id);
	}
	
	@Override
	public boolean canDoLineEffects()
	{
		return true;
	}
	
	@Override
	public String getMessageBoardType()
	{
		return "fullmatrix";
	}

	/**
	 * Points the screen keyboard at the component that was selected, or moves the focus to the font input when the
	 * selection isn't something the keyboard can type into.
	 */
	@Override
	public void notify(Object o)
	{
		// Clearing first means an object matching none of the cases, or a SequenceItem whose panel
		// is not a BoardEditJPanel, leaves the keyboard with no target.
		ScreenKeyboard.getKeyboard().clearTarget();
		
		
		if(o instanceof SequenceItem) // check the "panel" variable of the SequenceItem to home in on the specific BoardEditJPanel being edited.
		{
			Log.info("DEBUG DEBUG DEBUG DEBUG", "Setting the screen keyboard target to sequence item: " + o);
			
			SequenceItem i = ((SequenceItem)o);
			
			if(i.panel instanceof BoardEditJPanel)
			{
				target = (BoardEditJPanel)i.panel;
			
				// While hidden, the panel is only remembered in target for showPane.
				if(paneVisible)
					ScreenKeyboard.getKeyboard().setTarget(target);
			}
			else // the panel is something other than a BoardEditJPanel.
				mcp.fontInput.requestFocusInWindow();
			
			
		}
		else if(o instanceof BoardEditJPanel)
		{
			target = (BoardEditJPanel)o;
			
			if(paneVisible)
				ScreenKeyboard.getKeyboard().setTarget(target);
		}
		else if(o instanceof JTextComponent)
		{
			Log.info("DEBUG DEBUG DEBUG DEBUG", "Setting the screen keyboard target to: " + o);
			// Text components get the keyboard even while the pane is hidden, and target is left
			// unchanged.
			ScreenKeyboard.getKeyboard().setTarget((JTextComponent)o);
		}
		else
		{
			Log.info("DEBUG DEBUG DEBUG DEBUG", "Don't recognize the component: " + o);
			mcp.fontInput.requestFocusInWindow();
		}
	}

	/**
	 * Sets the sequence shown in the composition pane.
	 */
	public void setSequence(Sequence seq)
	{
		mcp.setSequence(seq);
	}

	@Override
	public void showPane(boolean forward)
	{
		paneVisible = true;

		// Before any panel has been reported, the pane itself is passed as the second argument.
		ControlConsole.setCenter(this, target != null ? target : this);
	}

	@Override
	public void hidePane()
	{
		paneVisible = false;

		mcp.dispose();
	}

	@Override
	public JComponent getJComponent()
	{
		return this;
	}

	@Override
	public boolean switchTextLanguage()
	{
		return false;
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public LibrarianProtocol getLibrarian()
	{
		// Each call makes and registers a new local client, so every call needs a matching
		// doneWithLibrarian to remove it again.
		LocalLibrarianProtocol llp=new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		return llp;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp)
	{
		// Only the local type can have come from getLibrarian; anything else is logged and not
		// removed.
		if (lp instanceof LocalLibrarianProtocol)
			DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
		else
			Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
	}
}
