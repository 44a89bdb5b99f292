/*
 * Keeps one shared MessageManagementPage for the whole program and forwards every registration of
 * librarians, font managers, environments, media fetchers and sizes to it, so the libraries stay
 * known between choices. chooseMessage puts that same page into a new modal dialog each time and
 * removes it again when the dialog closes, so that the next dialog can hold it.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRequester;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Picks a message from the local library or a connected unit's library. The libraries register
 * here as they come and go.
 */
public class SequenceChooser
{
	/**
	 * One page serves every dialog; a component has only one parent, hence its removal in
	 * windowClosed.
	 */
	private static final MessageManagementPage libraries = new MessageManagementPage(null);

	public static void setLocalLibrarian(LibrarianProtocol librarian)
	{
		libraries.setLocalLibrarian(librarian);
	}

	public static void setLocalDimensions(int width, int height)
	{
		libraries.setLocalDimensions(width, height);
	}

	public static void setOperatingEnvironment(OperatingEnvironment env)
	{
		libraries.setOperatingEnvironment(env);
	}

	public static void setFontManager(DisplayFontManager fontManager)
	{
		libraries.setFontManager(fontManager);
	}

	public static void setUnitFontManager(String unit, DisplayFontManager fontManager)
	{
		libraries.setUnitFontManager(unit, fontManager);
	}

	public static void setUnitOperatingEnvironment(String unit, OperatingEnvironment env)
	{
		libraries.setUnitOperatingEnvironment(unit, env);
	}

	public static void setLibrarian(LibrarianProtocol librarian, String unit)
	{
		libraries.setLibrarian(librarian, unit);
	}

	public static void setMediaFetcher(String unit, MediaFetcher mediaFetcher)
	{
		libraries.setMediaFetcher(unit, mediaFetcher);
	}

	public static void setDimensions(String unit, String panel, int width, int height)
	{
		libraries.setDimensions(unit, panel, width, height);
	}

	public static void unsetLibrarian(String unit)
	{
		// Both unset calls remove the whole unit from the page.
		libraries.removeUnit(unit);
	}

	public static void unsetMediaFetcher(String unit)
	{
		libraries.removeUnit(unit);
	}

	/**
	 * Shows the libraries, previewing at the requesting board's size, and hands the message
	 * chosen to the requester, or null when the window is closed without one.
	 */
	public static void chooseMessage(SequenceRequester requester, int width, int height, int frameDelay)
	{
		JDialog dialog = new JDialog(ControlCenter.frame, TR.get("Choose a Message"), true);
		// An array so the lambdas can set it; it tells the close listener whether an answer was
		// already given.
		boolean[] chosen = {false};
		// When a message is picked, the flag is set and the dialog disposed before the requester
		// sees the sequence, so the close listener does not send null as well; the requester's
		// answer is returned to the page.
		libraries.choose(s -> {
			chosen[0] = true;
			dialog.dispose();
			return requester.handleRequestedSequence(s);
		}, width, height, frameDelay);
		// Closing from the window frame disposes the dialog, so windowClosed runs and the
		// requester gets null.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent ev)
			{
				dialog.remove(libraries);
				if(!chosen[0])
					requester.handleRequestedSequence(null);
			}
		});
		dialog.add(libraries);
		dialog.pack();
		dialog.setLocationRelativeTo(ControlCenter.frame);
		// The dialog is modal, so this call blocks until the dialog is disposed.
		dialog.setVisible(true);
	}
}
