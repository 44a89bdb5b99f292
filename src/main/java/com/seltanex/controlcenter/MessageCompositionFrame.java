/*
 * Wraps a MessageCompositionPane in a JFrame and hands each finished sequence to a
 * SequenceRequester. The frame stays open while the requester answers false and is disposed once
 * it answers true. Closing the window tells the requester null and disposes both pane and frame.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.MessageCompositionPane;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRequester;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The message composer in a window of its own. The window closes once the requester accepts the
 * result; closing it cancels.
 */
public class MessageCompositionFrame
{
	private final JFrame frame = new JFrame(TR.get("Compose Message"));
	private final MessageCompositionPane pane;

	public MessageCompositionFrame(MediaFetcher owner, int width, int height, DataSourcesListModel dataSources, DisplayFontManager fontManager, SequenceRequester requester, OperatingEnvironment env)
	{
		// Starts the composer empty by passing a null initial sequence.
		this(owner, width, height, dataSources, fontManager, requester, null, env);
	}

	public MessageCompositionFrame(MediaFetcher owner, int width, int height, DataSourcesListModel dataSources, DisplayFontManager fontManager, SequenceRequester requester, Sequence initial, OperatingEnvironment env)
	{
		// The requester's answer goes back to the pane, so a false answer leaves the frame open
		// for further editing.
		pane = new MessageCompositionPane(width, height, dataSources, fontManager, owner, null, seq -> {
			boolean done = requester.handleRequestedSequence(seq);
			if(done)
				frame.dispose();
			return done;
		}, env);
		if(initial != null)
			pane.setSequence(initial);
		// Swing must not dispose the frame by itself, so that the listener below can first report
		// the cancellation to the requester.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent ev)
			{
				pane.dispose();
				// Null tells the requester that nothing was composed.
				requester.handleRequestedSequence(null);
				frame.dispose();
			}
		});
		frame.getContentPane().add(pane.getGuiComponent());
		frame.pack();
		frame.setLocationRelativeTo(ControlCenter.frame);
		frame.setVisible(true);
	}
}
