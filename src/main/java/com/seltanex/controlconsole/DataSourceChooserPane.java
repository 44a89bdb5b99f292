/*
 * Wraps a DataSourceChooser in a control-console pane, built once with the shared data sources
 * list model and console button margins. setDataSource loads a source into the chooser, and
 * showPane centers the pane with null as setCenter's second argument. Hiding and disposing do
 * nothing, so the chooser keeps its state between showings.
 */
package com.seltanex.controlconsole;

import com.seltanex.formats.DataSource;
import com.seltanex.gui.DataSourceChooser;
import com.seltanex.util.ControlPane;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DataSourceChooserPane extends JPanel
	implements ControlPane, ActionListener
{
	private MediaFetcher mediaFetcher;

	private DataSourceChooser chooser;

	private JButton okButton, cancelButton;

	public DataSourceChooserPane(MediaFetcher m, DataSourceRequester reqr)
	{
		this.mediaFetcher = m;

		this.setOpaque(true);
		
		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));

		
		// The requester given to the constructor goes straight to the chooser; this pane keeps no
		// reference to it.
		chooser = new DataSourceChooser(m, ControlConsole.dataSourcesListModel, reqr, null, false, ControlConsole.buttonMargins);
		panel.add(chooser.getGuiComponent());
	}

	public void setDataSource(DataSource ds)
	{
		chooser.setDataSource(ds);
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
	}

	@Override
	public void showPane(boolean forward)
	{
		ControlConsole.setCenter(this, null);
	}

	@Override
	public void hidePane()
	{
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

}
