/*
 * Puts a DataSourceChooser in a new top-level window centred on the main frame. The chooser's
 * callback disposes the window before handing the chosen source to the requester, so the window is
 * gone by the time the requester runs.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.DataSource;
import com.seltanex.gui.DataSourceChooser;
import com.seltanex.gui.TR;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.MediaFetcher;

import javax.swing.JFrame;

/**
 * A DataSourceChooser in a window of its own, which closes when the choice is made.
 */
public class DataSourceChooserFrame
{
	public DataSourceChooserFrame(MediaFetcher mediaFetcher, DataSourcesListModel dataSources, DataSourceRequester requester, DataSource initial)
	{
		JFrame frame = new JFrame(TR.get("Choose a Data Source"));
		DataSourceChooser chooser = new DataSourceChooser(mediaFetcher, dataSources, s -> {
			frame.dispose();
			requester.handleDataSource(s);
		}, initial, true, null);
		frame.getContentPane().add(chooser.getGuiComponent());
		frame.pack();
		frame.setLocationRelativeTo(ControlCenter.frame);
		frame.setVisible(true);
	}
}
