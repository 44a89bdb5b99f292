package com.seltanex.gui;

import com.seltanex.controlcenter.DataSourcesListModel;
import com.seltanex.formats.DataSource;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsSourcePacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

/**
 * Picks one of the unit's data sources for live data in a message, with the text shown while no
 * data is available, the source's parameter and the greatest number of characters to show (0:
 * any). OK hands the data source to the requester, Cancel hands it null.
 */
public class DataSourceChooser
{
	private final JPanel mainPane = new JPanel(new BorderLayout());
	private final JList<Object> list;
	private final JTextField alt = new JTextField(12), param = new JTextField(12);
	/**
	 * From 0 to 255 in steps of 1; 0 means any length.
	 */
	private final SpinnerNumberModel length = new SpinnerNumberModel(0, 0, 255, 1);

	/**
	 * Graphics sources are offered only when includeGraphics is set; buttonMargins, when given,
	 * sizes the buttons for a touch screen.
	 */
	public DataSourceChooser(MediaFetcher mediaFetcher, DataSourcesListModel dataSources, DataSourceRequester requester, DataSource initial, boolean includeGraphics, Insets buttonMargins)
	{
		Vector<Object> sources = new Vector<>();
		// With no data sources the list is simply empty.
		for(int i = 0; dataSources != null && i < dataSources.dataListModel.getSize(); i++)
		{
			Object s = dataSources.dataListModel.getElementAt(i);
			// && binds tighter than ||, so text sources are always listed and graphics sources
			// only with includeGraphics.
			if(s instanceof EventsTextSourceInformationPacket || includeGraphics && s instanceof EventsGraphicsSourceInformationPacket)
				sources.add(s);
		}
		list = new JList<>(sources);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mainPane.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel fields = new JPanel(new GridLayout(0, 2));
		fields.add(new JLabel(TR.get("Text when no data:")));
		fields.add(alt);
		fields.add(new JLabel(TR.get("Parameter:")));
		fields.add(param);
		fields.add(new JLabel(TR.get("Maximum characters:")));
		fields.add(new JSpinner(length));
		JButton cancel = new JButton(TR.get("Cancel")), ok = new JButton(TR.get("OK"));
		cancel.addActionListener(ev -> requester.handleDataSource(null));
		ok.addActionListener(ev -> {
			Object s = list.getSelectedValue();
			// Length 0 marks a graphics source, so a text source's "any" is its own longest text.
			int max = length.getNumber().intValue();
			// With a text source whose longest text is 40, leaving the spinner at 0 hands over 40.
			if(max == 0 && s instanceof EventsTextSourceInformationPacket)
				max = ((EventsTextSourceInformationPacket) s).getMaxTextLength();
			// With nothing selected, OK hands the requester nothing at all, not even null.
			if(s != null)
				requester.handleDataSource(new DataSource(((EventsSourcePacket) s).getSourceID(), alt.getText(), param.getText(), max));
		});
		for(JButton b : new JButton[] {cancel, ok})
		{
			if(buttonMargins != null)
				b.setMargin(buttonMargins);
			fields.add(b);
		}
		mainPane.add(fields, BorderLayout.SOUTH);
		// Runs after the list is filled, so the initial source can be selected.
		setDataSource(initial);
	}

	public JComponent getGuiComponent()
	{
		return mainPane;
	}

	/**
	 * Shows the data source's settings and selects it.
	 */
	public void setDataSource(DataSource source)
	{
		if(source == null)
			return;
		for(int i = 0; i < list.getModel().getSize(); i++)
			if(list.getModel().getElementAt(i).equals(source.id))
				list.setSelectedIndex(i);
		alt.setText(source.alt);
		param.setText(source.param);
		// A negative stored length is shown as 0, the spinner's minimum.
		length.setValue(Math.max(0, source.max_length));
	}
}
