/*
 * Shows a modal dialog that reads a sign unit's module type and manual sign geometry settings,
 * lets the user edit them, and writes them back. show queues one handler per configuration
 * variable on the pane's queue, requests each of those variables so the replies can fill in the
 * controls, then opens the dialog and blocks until it closes. Pressing Ok turns the selected
 * module type and, when Override is ticked, the rows, columns and orientation into configuration
 * variables plus a geometry command. Closing the window removes the same handlers again, and the
 * Override box gates which geometry controls are enabled.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Acts as its own action listener for the buttons and check boxes and as its own window listener,
 * so the handler removal in windowClosed runs whenever the dialog is disposed.
 */
public class ManualSignConfigurationDialog implements ActionListener , WindowListener
{
	String username;
	String password;
	
	/**
	 * Set to true only by the Cancel button; closing the window from its frame leaves it false,
	 * and nothing in this class resets it.
	 */
	boolean canceled;
	
	JDialog dialog;
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JButton okButton;
	JButton cancelButton;
		
	JRadioButton v3;
	JRadioButton v4;
	JRadioButton v5;
	
	JRadioButton v3hd;
	JRadioButton v4hd;
	
	JRadioButton v6_19;
	JRadioButton v6_38;
	
	JCheckBox    force;
	JCheckBox    iib;
	JCheckBox    gen2;
	
	JRadioButton horizontal;
	JRadioButton vertical;

	JSpinner rows;
	JSpinner columns;
	
	JCheckBox secondSign;
	JLabel mol;
	JLabel rl;
	JLabel cl;
	
	/**
	 * Set by show before the dialog opens; actionPerformed and windowClosed both call it, so show
	 * must run before any button is pressed or the window closes.
	 */
	CmsUnitManagementPane cmsPane;
	
	/**
	 * Same object as cmsPane, used through this type only to show messages to the user.
	 */
	MediaFetcher mediaFetcher;
	
	/**
	 * Built once when the object is created, so it holds whatever translation TR returns at that
	 * moment.
	 */
	String helpText = TR.get(
			  "Warning: altering these settings may render the sign panel inoperable. Please consult factory for assistance prior to changing any of these settings.\n\n"
			+ "This allows you to specify the type of LED Display Module used in the Sign Panel for NTCIP & UTMC reporting and "
			+ "permits Manual Configuration of the systems Sign Panel(s).  It is used to override the systems Automatic Sign Panel Detection and "
			+ "Configuration algorithm and for set-up of Dual Sign Panel installations.");
	
	public ManualSignConfigurationDialog(JFrame parent) {
		createGui(parent);
	}

	private void createGui(JFrame parent) {
    	// Modal, so dialog.show() in show does not return until the dialog is disposed by Ok,
    	// Cancel or the window frame.
    	dialog = new JDialog(parent, TR.get("Window Title"), true);
    	// Disposing on close fires windowClosed, which is where the queued handlers are removed.
    	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    	dialog.addWindowListener(this);
    	Container panel;
    	// panel and contentPane name the same container, so rows added through either name stack
    	// in one column.
    	Container contentPane = panel = dialog.getContentPane();
    	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

    	JTextArea info = new JTextArea(helpText);
    	info.setEditable(false); 
    	info.setLineWrap(true);
    	info.setWrapStyleWord(true);

    	info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
				BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		
    	info.setMargin(new Insets(4, 8, 4, 8)); 
    	contentPane.add(info);

    	// One group for all seven module type buttons, so at most one type is selected; none is
    	// selected until a reply or a click picks one.
    	ButtonGroup bg = new ButtonGroup();

    	JPanel p = new JPanel();
    	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    	panel.add(p);
    	p.add(Box.createHorizontalGlue());
    	p.add(v3 = new JRadioButton("V3 (MB)"));
    	bg.add(v3);
    	p.add(Box.createHorizontalGlue());
    	p.add(v4 = new JRadioButton("V4 (MB2)"));
    	bg.add(v4);
    	p.add(Box.createHorizontalGlue());
    	p.add(v5 = new JRadioButton("V5 (MB3)"));
    	bg.add(v5);
    	p.add(Box.createHorizontalGlue());
    	
    	// Gen2 only changes the value sent for V3, V4 and V5; the HD and V6 types ignore it.
    	p.add(gen2 = new JCheckBox("Gen2"));
    	gen2.addActionListener(this);
    	
    	p.add(Box.createHorizontalGlue());
    	panel.add(Box.createVerticalStrut(8));
    	
    	p = new JPanel();
    	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    	panel.add(p);
    	p.add(Box.createHorizontalGlue());
    	p.add(v3hd = new JRadioButton("V3 HD (MB HD)"));
    	bg.add(v3hd);
    	p.add(Box.createHorizontalGlue());
    	p.add(v4hd = new JRadioButton("V4 HD (MB2 HD)"));
    	bg.add(v4hd);
    	p.add(Box.createHorizontalGlue());
    	
    	panel.add(Box.createVerticalStrut(8));
    	p = new JPanel();
    	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    	panel.add(p);
    	p.add(Box.createHorizontalGlue());
    	p.add(v6_19 = new JRadioButton("V6 19mm"));
    	bg.add(v6_19);
    	p.add(Box.createHorizontalGlue());
    	p.add(v6_38 = new JRadioButton("V6 38mm"));
    	bg.add(v6_38);
    	p.add(Box.createHorizontalGlue());
    	
    	
    	
    	
    	// Override of the automatic sign geometry detection
    	p = new JPanel();
    	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    	panel.add(p);
    	p.add( force = new JCheckBox( TR.get( "Override" )));
    	force.addActionListener( this );
    	p.add( Box.createHorizontalGlue() );
    	
    	
    	
     	// Intelligent Interconnect Board
    	p = new JPanel();
    	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    	panel.add(p);
    	p.add( iib  = new JCheckBox( TR.get( "Intelligent Interconnect Board" )));
    	iib.addActionListener( this );
    	p.add( Box.createHorizontalGlue() );   

    	
		
		 // A fresh group, so the orientation pair is exclusive between itself and independent of
		 // the module type group above.
		 bg = new ButtonGroup();
    	
    	
    	
		   	p = new JPanel();
	    	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
	    	panel.add(p);
	    	p.add(Box.createHorizontalStrut(8));
	    	p.add(mol = new JLabel(TR.get("Module orientation:") + " "));
	    	p.add(Box.createHorizontalStrut(4));
	    	p.add(horizontal = new JRadioButton(TR.get("Horizontal")));
	    	bg.add(horizontal);
		    p.add(Box.createHorizontalGlue());
	    	p.add(vertical = new JRadioButton(TR.get("Vertical")));
	    	bg.add(vertical);
	    	// Vertical is the default until the orientation reply arrives.
	    	vertical.setSelected(true);
	    
	    	p.add(Box.createHorizontalGlue());
	    	
	    	
	    	p = new JPanel();
	    	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
	    	panel.add(p);
	    	p.add(Box.createHorizontalStrut(8));
	    	p.add(rl = new JLabel(" " + TR.get("Rows:") + " "));
	    	// Rows run from 1 to 4 starting at 1; columns run from 1 to 32 starting at 4.
	    	rows = new JSpinner(new SpinnerNumberModel(1, 1, 4, 1));
	    	p.add(rows);
	    	p.add(Box.createHorizontalStrut(32));
	    	p.add(cl = new JLabel(" " + TR.get("Columns:") + " "));
	    	columns = new JSpinner(new SpinnerNumberModel(4, 1, 32, 1));
	    	p.add(columns);
   

	    	p = new JPanel();
	    	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
	    	panel.add(p);
	    	p.add(Box.createHorizontalStrut(8));
	    	p.add(secondSign = new JCheckBox(TR.get("Slave sign panel")));
	    	p.add(Box.createHorizontalGlue());	    
	    	
	    	contentPane.add(Box.createVerticalGlue());
    	
    	p = new JPanel();
    	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    	contentPane.add(p);
    	p.add(Box.createHorizontalGlue());
    	p.add(cancelButton = new JButton(TR.get("Cancel")));
    	cancelButton.addActionListener(this);
    	p.add(Box.createHorizontalStrut(10));
    	
    	p.add(okButton = new JButton(TR.get("Ok")));
    	okButton.addActionListener(this);
    	
	
    	
    	dialog.setSize(720, 380);
	}
	
	/**
	 * Handles Ok, Cancel and the Override box; events from other sources, such as Gen2 and the
	 * board box, fall through with no effect.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if (source == okButton) {
			// Module type is sent first, and moduleWidth and moduleHeight below read the same
			// selection; if no type button is selected no type is sent and both sizes fall back to
			// 1.
			try {
				if (v3.isSelected()) {
					if (gen2.isSelected()) {
						cmsPane.sendConfigurationVariable("Module Type", "V3 Gen2");
					}
					else {
						cmsPane.sendConfigurationVariable("Module Type", "V3");
					}
				}
				if (v4.isSelected()) {
					if (gen2.isSelected()) {
						cmsPane.sendConfigurationVariable("Module Type", "V4 Gen2");
					}
					else {
						cmsPane.sendConfigurationVariable("Module Type", "V4");
					}
				}
				if (v5.isSelected()) {
					if (gen2.isSelected()) {
						cmsPane.sendConfigurationVariable("Module Type", "V5 Gen2");
					}
					else {
						cmsPane.sendConfigurationVariable("Module Type", "V5");
					}
				}
				
				if (v3hd.isSelected()) {
					cmsPane.sendConfigurationVariable("Module Type", "V3 HD");
				}
				if (v4hd.isSelected()) {
					cmsPane.sendConfigurationVariable("Module Type", "V4 HD");
				}

				if (v6_19.isSelected()) {
					cmsPane.sendConfigurationVariable("Module Type", "V6 19mm");
				}

				if (v6_38.isSelected()) {
					cmsPane.sendConfigurationVariable("Module Type", "V6 38mm");
				}
				
				// With Override ticked the sign's pixel size is the module grid times one module's
				// size: V6 38mm horizontal with 2 rows and 4 columns sends width 4*16=64 and
				// height 2*12=24, and V3 with the default 1 row and 4 columns sends 24 by 9.
				if (force.isSelected())
				{
					int r = ((Number)rows.getValue()).intValue();
					int c = ((Number)columns.getValue()).intValue();
					cmsPane.sendConfigurationVariable("Sign 0 Width", Integer.toString( c * moduleWidth()));
					cmsPane.sendConfigurationVariable("Sign 0 Height", Integer.toString( r * moduleHeight()));
					
					cmsPane.sendConfigurationVariable("String 0 Sign", "0");
					cmsPane.sendConfigurationVariable("String 0 X", "0");
					cmsPane.sendConfigurationVariable("String 0 Y", "0");
					
					// Unlike the pixel sizes, rows and columns are sent as the raw module counts
					// from the spinners.
					cmsPane.sendConfigurationVariable("String 0 Rows", rows.getValue().toString());
					cmsPane.sendConfigurationVariable("String 0 Columns", columns.getValue().toString());
					
					if( horizontal.isSelected())
					{
						cmsPane.sendConfigurationVariable("String 0 Module Orientation", "horizontal");
					}
					else
					{
						cmsPane.sendConfigurationVariable("String 0 Module Orientation", "vertical");
					}
					
					cmsPane.sendConfigurationVariable("String 0 IIB", iib.isSelected() ? "true" : "false");
					
					// The second sign reuses the same rows, columns, orientation and board setting
					// as the first; when unticked only its Active flag is sent, as false.
					if( secondSign.isSelected())
					{
						cmsPane.sendConfigurationVariable("Sign 1 Active", "true");
						cmsPane.sendConfigurationVariable("String 1 Sign", "0");
						cmsPane.sendConfigurationVariable("String 1 X", "0");
						cmsPane.sendConfigurationVariable("String 1 Y", "0");

						cmsPane.sendConfigurationVariable("String 1 Rows", rows.getValue().toString());
						cmsPane.sendConfigurationVariable("String 1 Columns", columns.getValue().toString());
						
						if( horizontal.isSelected())
						{
							cmsPane.sendConfigurationVariable("String 1 Module Orientation", "horizontal");
						}
						else
						{
							cmsPane.sendConfigurationVariable("String 1 Module Orientation", "vertical");
						}
						
						cmsPane.sendConfigurationVariable("String 1 IIB", iib.isSelected() ? "true" : "false");
					}
					else
					{
						cmsPane.sendConfigurationVariable("Sign 1 Active", "false");
					}
					
					// The geometry command goes after all variables it relies on; without Override
					// the stored geometry is dropped instead and none of the geometry variables
					// are sent.
					cmsPane.sendCommand("Set Sign Geometry", "");
				} else {
					cmsPane.sendCommand("Forget Sign Geometry", "");
				}
				
				
				
				// The dialog closes only when every send succeeds; on an IOException it stays open
				// and the error text is shown, and any variables sent before the failing call are
				// neither resent nor undone here.
				dialog.dispose();
				mediaFetcher.showText(TR.get("You must reboot the sign for this new sign configuration to take effect."));
			} catch (IOException ex) {
				ex.printStackTrace();
				mediaFetcher.showText(TR.get("Unable to set the sign configuraiton:") + " " + ex);
			}
		}
		
		// Cancel sends nothing; it only marks the dialog canceled and disposes it.
		if (source == cancelButton) {
			canceled = true;
			dialog.dispose();
		}
		
		// Ticking or unticking Override reapplies the enabled state of the geometry controls.
		if( source == force )
		{
			setEnableds();
		}
	}

	/**
	 * Pixel width of one module for the selected type; the V6 widths change with orientation, so
	 * V6 19mm is 32 wide horizontal and 24 wide vertical. With no type selected it returns 1.
	 */
	private int moduleWidth() {
		if (v3.isSelected()) return 6;
		if (v4.isSelected()) return 6;
		if (v5.isSelected()) return 6;
		if (v3hd.isSelected()) return 8;
		if (v4hd.isSelected()) return 8;
		if (v6_38.isSelected()) {
			if (horizontal.isSelected()) return 16;
			else return 12;
		}
		if (v6_19.isSelected()) {
			if (horizontal.isSelected()) return 32;
			else return 24;
		}
		return 1;
	}

	/**
	 * Pixel height of one module, the counterpart of moduleWidth; the V6 values are the widths
	 * swapped, so a V6 38mm module is 16 by 12 horizontal and 12 by 16 vertical.
	 */
	private int moduleHeight() {
		if (v3.isSelected()) return 9;
		if (v4.isSelected()) return 9;
		if (v5.isSelected()) return 9;
		if (v3hd.isSelected()) return 10;
		if (v4hd.isSelected()) return 10;
		if (v6_38.isSelected()) {
			if (horizontal.isSelected()) return 12;
			else return 16;
		}
		if (v6_19.isSelected()) {
			if (horizontal.isSelected()) return 24;
			else return 32;
		}
		return 1;
	}

	/**
	 * Enables every geometry control, with its labels, exactly when Override is ticked; the module
	 * type buttons and Gen2 stay enabled either way.
	 */
	private void setEnableds() {
		if( force.isSelected())
		{
			iib.setEnabled( true );
			vertical.setEnabled( true );
			horizontal.setEnabled( true );
			secondSign.setEnabled( true );
			rows.setEnabled( true );
			columns.setEnabled( true );
			mol.setEnabled( true );
			rl.setEnabled( true );
			cl.setEnabled( true );
		}
		else
		{
			iib.setEnabled( false );
			vertical.setEnabled( false );
			horizontal.setEnabled( false );
			secondSign.setEnabled( false );
			rows.setEnabled( false );
			columns.setEnabled( false );
			mol.setEnabled( false );
			rl.setEnabled( false );
			cl.setEnabled( false );
		}	
	}
	
	/**
	 * Maps a Module Type reply onto the type buttons and sets Gen2 to match for V3, V4 and V5; HD
	 * and V6 replies leave Gen2 as it was, and an unknown value changes nothing. The strings match
	 * those written by the Ok handler.
	 */
	private AugmentedRunnable moduleTypeRunnable = new AugmentedRunnable() {
		public void run(Object type) {

			if ("V3".equals(type)) {
				   v3.setSelected( true);
				   gen2.setSelected( false );
			}
			else if( "V3 Gen2".equals( type ))
			{
				v3.setSelected( true);
				gen2.setSelected( true );
			}
			else if ("V4".equals(type)) {
				   v4.setSelected( true);
				   gen2.setSelected( false );
			}
			else if( "V4 Gen2".equals( type ))
			{
				v4.setSelected( true);
				gen2.setSelected( true);
			}
			
			else if ("V5".equals(type)) {
				   v5.setSelected( true);
				   gen2.setSelected( false);
			}
			else if( "V5 Gen2".equals(type))
			{
				v5.setSelected( true);
				gen2.setSelected( true);
			}
			else if ("V3 HD".equals(type)) {
				   v3hd.setSelected( true);
			}
			else if ("V4 HD".equals(type)) {
				   v4hd.setSelected( true);
			}
			else if ("V6 19mm".equals(type)) {
				   v6_19.setSelected( true);
			}
			else if ("V6 38mm".equals(type)) {
				   v6_38.setSelected( true);
			}
			
		}
	};

	/**
	 * Skips an empty reply so the spinner keeps its current value; a non-numeric reply makes new
	 * Integer throw NumberFormatException.
	 */
	private AugmentedRunnable string0RowsRunnable = new AugmentedRunnable() {
		public void run(Object r) {
			if (!"".equals(r))
			{
				rows.setValue(new Integer(r.toString()));
			}
		}
	};
	
	private AugmentedRunnable string0ColumnsRunnable = new AugmentedRunnable() 
	{
		public void run(Object c) 
		{
			if( !"".equals( c ))
			{
				columns.setValue(new Integer(c.toString()));
			}
		}
	};

	/**
	 * Any reply other than horizontal, including an empty one, selects vertical.
	 */
	private AugmentedRunnable string0ModuleOrientationRunnable = new AugmentedRunnable() 
	{
		public void run(Object o) 
		{
			if ("horizontal".equals(o)) {
				horizontal.setSelected(true);
			} else {
				vertical.setSelected(true);
			}
		}
	};

	/**
	 * Ticks the slave sign box only for the exact text true.
	 */
	private AugmentedRunnable string1ActiveRunnable = new AugmentedRunnable() 
	{
		public void run(Object o) 
		{
			secondSign.setSelected("true".equals(o));
		}
	};
	
	/**
	 * This variable is read as yes rather than true, and the Ok handler never writes it; it sends
	 * the Set or Forget geometry command instead.
	 */
	private AugmentedRunnable signGeometryOverrideRunnable = new AugmentedRunnable() 
	{
		public void run(Object o) 
		{
			force.setSelected("yes".equals(o));
		}
	};

	/**
	 * Reads only String 0 IIB; String 1 IIB is written on Ok but not read back.
	 */
	private AugmentedRunnable iibRunnable = new AugmentedRunnable() 
	{
		public void run(Object o) 
		{
			iib.setSelected("true".equals( o ));
		}
	};
	
	/**
	 * Handlers are queued before the values are requested, so each handler is registered under its
	 * name before that name is asked for. setEnableds runs on the current Override state before
	 * the dialog opens, and dialog.show blocks because the dialog is modal.
	 */
	public void show( CmsUnitManagementPane pane ) {
		mediaFetcher = pane;
		cmsPane = pane;
		cmsPane.configurationVariableQueue.queueAction("Module Type", moduleTypeRunnable);
		cmsPane.configurationVariableQueue.queueAction("String 0 Rows", string0RowsRunnable);
		cmsPane.configurationVariableQueue.queueAction("String 0 Columns", string0ColumnsRunnable);
		cmsPane.configurationVariableQueue.queueAction("String 0 Module Orientation", string0ModuleOrientationRunnable);
		cmsPane.configurationVariableQueue.queueAction("String 0 IIB", iibRunnable);
		cmsPane.configurationVariableQueue.queueAction("Sign 1 Active", string1ActiveRunnable);
		cmsPane.configurationVariableQueue.queueAction("Sign Geometry Override", signGeometryOverrideRunnable);
		
		cmsPane.requestConfigurationVariable("Module Type");
		cmsPane.requestConfigurationVariable("String 0 Rows");
		cmsPane.requestConfigurationVariable("String 0 Columns");
		cmsPane.requestConfigurationVariable("String 0 Module Orientation");
		cmsPane.requestConfigurationVariable("String 0 IIB");
		cmsPane.requestConfigurationVariable("Sign 1 Active");
		cmsPane.requestConfigurationVariable("Sign Geometry Override");
		
		setEnableds();
		dialog.show();
	}

	public void windowActivated(WindowEvent ev) {
	}

	/**
	 * Runs after dispose from Ok, Cancel or the window frame and removes, by the same name and
	 * handler, each of the seven pairs queued in show.
	 */
	public void windowClosed(WindowEvent ev) {
		cmsPane.configurationVariableQueue.deQueue("Module Type", moduleTypeRunnable);
		cmsPane.configurationVariableQueue.deQueue("String 0 Rows", string0RowsRunnable);
		cmsPane.configurationVariableQueue.deQueue("String 0 Columns", string0ColumnsRunnable);
		cmsPane.configurationVariableQueue.deQueue("String 0 Module Orientation", string0ModuleOrientationRunnable);
		cmsPane.configurationVariableQueue.deQueue("String 0 IIB", iibRunnable);
		cmsPane.configurationVariableQueue.deQueue("Sign 1 Active", string1ActiveRunnable);
		cmsPane.configurationVariableQueue.deQueue("Sign Geometry Override", signGeometryOverrideRunnable);
	}

	public void windowClosing(WindowEvent ev) {
	}

	public void windowDeactivated(WindowEvent ev) {
	}

	public void windowDeiconified(WindowEvent ev) {
	}

	public void windowIconified(WindowEvent ev) {
	}

	public void windowOpened(WindowEvent ev) {
	}
}
