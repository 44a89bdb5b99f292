/*
 * Shows a screen for adjusting the battery voltage offset and choosing the LED backlight voltage
 * drop setting, with live previews of the raw and adjusted readings. showPane loads the current
 * raw voltage, stored offset and drop setting each time the screen is shown. Moving the spinner
 * recalculates both readouts through stateChanged. OK saves the offset and the setting through
 * InformationDaemon and goes back, while Cancel goes back without saving. Readouts are cut to five
 * characters by truncation, not rounding.
 */
package com.seltanex.controlconsole;

import com.seltanex.events.BatterySource;
import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A UI panel that lets the user set the battery voltage offset
 * and the LED backlight voltage drop.
 */
public class BatteryOffsetPane extends JPanel implements ControlPane, ActionListener,ChangeListener {

	private static final long serialVersionUID = 1L;
	private MediaFetcher mediaFetcher;
	JButton okButton;
	JButton cancelButton;
	JTextField raw;
	JTextField result;
	JTextField pRaw;
	JTextField pResult;
	JRadioButton noneButton;
	JRadioButton lowButton;
	JRadioButton highButton;
	JSpinner input;
	JSpinner pInput;
	/**
	 * Holds the offset shown in the spinner; stateChanged and the OK handler read it directly
	 * rather than the spinner's text.
	 */
	SpinnerNumberModel adjModel;
	SpinnerNumberModel pModel;
	
	/**
	 * Constructor gets the mediaFetcher and builds the pane
	 * @param m Object used to fetch sounds and images
	 */
	public BatteryOffsetPane(MediaFetcher m) {
		mediaFetcher = m;
		
		// The offset runs from 0.0 to 5.0 in steps of 0.1, so a negative offset cannot be entered
		// here.
		adjModel = new SpinnerNumberModel(0.0, 0.0, 5.0, .1);

		pModel = new SpinnerNumberModel(1.0, 0.1, 2.0, .01);
		
		setOpaque(true);
		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		panel.add(Box.createVerticalStrut(8));
		
		JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
		panel.add(line);
		line.add(Box.createHorizontalStrut(4));
		line.add(new JLabel(TR.get("Current raw reading: ")));
		line.add(raw = new JTextField(8));
		raw.setEditable(false);
		raw.setMargin(new Insets(4,1,4,1));
		
		line.add(Box.createHorizontalGlue());

		panel.add(Box.createVerticalStrut(8));

		line = new JPanel();
		line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
		panel.add(line);
		line.add(Box.createHorizontalStrut(4));
		line.add(new JLabel(TR.get("Battery Voltage Offset: ")));
		line.add(input = new JSpinner(adjModel));
		input.setUI(new InlineSpinnerUI(input));
		input.addChangeListener(this);
		// The classic interface gets an 80-pixel-wide spinner, otherwise 200; the height stays at
		// the spinner's minimum.
		Dimension d = new Dimension(ControlConsole.classicInterface ? 80 : 200, input.getMinimumSize().height);
		input.setPreferredSize(d);
		
		line.add(Box.createHorizontalGlue());

		panel.add(Box.createVerticalStrut(4));

		line = new JPanel();
		line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
		panel.add(line);
		line.add(Box.createHorizontalStrut(4));
		line.add(new JLabel(TR.get("Adjusted System Reading: ")));
		line.add(result = new JTextField(""));
		result.setEditable(false);
		result.setMargin(new Insets(4,1,4,1));
		
		line.add(Box.createHorizontalGlue());
		
		panel.add(Box.createVerticalStrut(16));
		
		line = new JPanel();
		panel.add(line);
		line.add(new JLabel(TR.get("LED Backlight Voltage Drop:")));
		line.add(Box.createHorizontalGlue());
		
		line = new JPanel();
		line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
		panel.add(line);
		
		// The group keeps at most one drop setting selected, and showPane always selects one of
		// the three.
		ButtonGroup bg = new ButtonGroup();
		
		noneButton = new JRadioButton(TR.get("None"));
		bg.add(noneButton);
		line.add(noneButton);
		line.add(Box.createHorizontalStrut(16));
		
		lowButton = new JRadioButton(TR.get("Low"));
		bg.add(lowButton);
		line.add(lowButton);
		line.add(Box.createHorizontalStrut(16));
		
		highButton = new JRadioButton(TR.get("High"));
		bg.add(highButton);
		line.add(highButton);
		line.add(Box.createHorizontalGlue());
		
		panel.add(Box.createVerticalStrut(16));

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.LINE_AXIS));


		
		// Vertical glue pushes the button row to the bottom of the pane.
		panel.add(Box.createVerticalGlue());
		panel.add(buttonPanel);
		
		buttonPanel.add(Box.createHorizontalGlue());
		
		cancelButton = new JButton (TR.get("Cancel"));
		cancelButton.setBackground(ControlConsole.CANCEL_COLOR);
		cancelButton.setMargin(ControlConsole.buttonMargins);
		buttonPanel.add(cancelButton);
		
		cancelButton.addActionListener(this);

		buttonPanel.add(Box.createHorizontalStrut(20));

		okButton = new JButton (TR.get("OK"));
		okButton.setBackground(ControlConsole.OK_COLOR);
		okButton.setMargin(ControlConsole.buttonMargins);
		buttonPanel.add(okButton);
		
		okButton.addActionListener(this);
		
		buttonPanel.add(Box.createHorizontalStrut(8));
		
		panel.add(Box.createVerticalStrut(4));
	}

	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		// Nothing is saved; the spinner and buttons are reloaded from stored values the next time
		// showPane runs.
		if (source == cancelButton) {
			ControlConsole.goBack();
		}


		
		if (source == okButton) {
			try
			{
					// The offset is saved first; if that throws IOException, the drop setting is
					// not written and the screen stays open with an error message.
					double adj = adjModel.getNumber().doubleValue();
					InformationDaemon.setBatteryVoltageOffset(adj);
					
					if(highButton.isSelected())
					{
						InformationDaemon.setConfiguration("LED Backlight Voltage Drop", "high");
					}
					else if(lowButton.isSelected())
					{
						InformationDaemon.setConfiguration("LED Backlight Voltage Drop", "low");
					}
					else
					{
						// Only None resets the backlight offset at once; for High or Low it is
						// recomputed by Backlight.setBacklightLevel the next time that runs with
						// the device file present.
						InformationDaemon.setConfiguration("LED Backlight Voltage Drop", "none");
						BatterySource.backlightOffset = 0.0;
					}
					
					ControlConsole.goBack();
			}
			catch(NumberFormatException ex)
			{
				mediaFetcher.showText(TR.get("Unable to parse the number that you typed. Please make sure that there are no spaces or other characters in it."));
			}
			catch(IOException ex)
			{
				mediaFetcher.showText(TR.get("There was a problem saving the battery voltage offset: ")+ex);
			}
		}

	}
	
	@Override
	public void stateChanged(ChangeEvent ev)
	{
		// Example: raw 12.3456 with offset 0.2 gives about 12.5456, shown as "12.54"; a raw
		// 9.87654 shows as "9.876", since the cut is by character count.
		double adj = adjModel.getNumber().doubleValue();
		String txt = Double.toString(BatterySource.rawVoltage+adj);
		
		if(txt.length() > 5)
		{
			txt = txt.substring(0,5);
		}
		result.setText(txt);

		// The raw readout is refreshed too, so it follows BatterySource.rawVoltage whenever the
		// spinner moves.
		txt = Double.toString(BatterySource.rawVoltage);
		if(txt.length() > 5)
		{
			txt = txt.substring(0,5);
		}
		
		raw.setText(txt);
	}
	@Override
	public boolean switchTextLanguage ()
	{
		return false;
	}
	@Override
	public void dispose ()
	{	
	}

	@Override
	public void showPane(boolean forward) {
		ControlConsole.setCenter(this, null);
		// Readings come fresh from BatterySource on every showing rather than being kept from an
		// earlier visit.
		String bv = Double.toString(BatterySource.rawVoltage);
		
		if(bv.length() > 5)
		{
			raw.setText(bv.substring(0,5));
		}
		else
		{
			raw.setText(bv);
		}

		// Setting the model to a different value fires stateChanged, which recomputes both
		// readouts; the lines below set them again in either case.
		adjModel.setValue(new Double(BatterySource.batteryVoltageOffset));
		bv = Double.toString(BatterySource.rawVoltage+BatterySource.batteryVoltageOffset);
		if(bv.length() > 5)
		{
			result.setText(bv.substring(0,5));
		}
		else
		{
			result.setText(bv);
		}
		
		// Any value other than high or low, including null, selects None.
		String lvd = InformationDaemon.getConfiguration("LED Backlight Voltage Drop");
		
		if("high".equals(lvd))
		{
			highButton.setSelected(true);
		}
		else if("low".equals(lvd))
		{
			lowButton.setSelected(true);
		}
		else
		{
			noneButton.setSelected(true);
		}	
	}

	@Override
	public void hidePane() {
	}

	@Override
	public JComponent getJComponent ()
	{
		return this;
	}

	

}
