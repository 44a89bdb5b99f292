/*
 * Shows a MessageBoardAction's progress over its units in a modal, undecorated popup and asks
 * whether to retry. The dialog is its own TableModel: each row is one unit, marked unprocessed,
 * processing, failed or succeeded. review stores the action, tells table listeners to reload and,
 * while the action runs, starts a 50 ms Timer that polls it and refreshes the table when a list
 * size changes. Either button hides the dialog, which ends the blocking show call in review and
 * returns the user's choice.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.net.MessageBoardCommunicator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class ActionReviewDialog extends JDialog
implements ActionListener, TableModel
{
	JComponent			componentToLocateRelativeTo;
	MessageBoardAction action = null;
	JFrame				owner;
	JTable				table;

	JButton				retryButton;
	JButton				clearButton;

	/**
	 * Result of the last review: set by the retry button, cleared by the clear button, returned
	 * once the modal dialog closes.
	 */
	boolean				retry = false;

	JLabel				actionTitle;

	Timer				timer;
	
	public ActionReviewDialog(JFrame o, JComponent c)
	{
		super(o,true);
		this.setUndecorated(true);
		owner = o;
		componentToLocateRelativeTo = c;
		// While running, fires actionPerformed every 50 ms, with the dialog itself as the
		// listener.
		timer = new Timer(50,this);

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		
		p.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createCompoundBorder(	BorderFactory.createRaisedBevelBorder(),
								BorderFactory.createLoweredBevelBorder()
								),
								BorderFactory.createLineBorder(Color.BLACK, 2)
								)
				);

		
		getContentPane().add(p);
		
		actionTitle = new JLabel("");
		actionTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
		p.add(actionTitle);
		
		JPanel bar = new JPanel();
		p.add(bar);
		
		bar.setLayout(new BoxLayout(bar, BoxLayout.LINE_AXIS));

		AbstractButton control = retryButton = new JButton(TR.get("retry"));
		bar.add(control);
		control.addActionListener(this);
		
		bar.add(Box.createHorizontalGlue());
		
		control = clearButton = new JButton(TR.get("clear"));
		bar.add(control);
		control.addActionListener(this);
		
		table = new JTable(this);
		table.setForeground(Color.WHITE);
		table.setBackground(new Color(32,32,32));
		JScrollPane	sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(5000,5000));
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		p.add(sp);
		
		sp.getViewport().setBackground(new Color(32,32,32));
		
		pack();
		setSize(500,500);
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		// Either button closes the dialog; since it is modal, hiding it lets review return retry.
		if( source == retryButton )
		{
			retry = true;
			hide();
		}
		if( source == clearButton )
		{
			retry = false;
			hide();
			return;
		}
		
		if( source == timer )
		{
			// units, processing, failed and succeeded are copies taken in getValueAt. A size that
			// differs from the action's list means units changed state since the table last read
			// them, so every listener is told the whole table changed.
			if(	units.size() != action.units.size() ||
				processing.size() != action.processing.size() ||
				failed.size() != action.failed.size() ||
				succeeded.size() != action.succeeded.size())
			{
				TableModelEvent e = new TableModelEvent(this);
				for( TableModelListener l : listeners )
				{
					l.tableChanged(e);
				}			
			}

			// Once processing is done, polling stops and the buttons take their final labels.
			if( action.processingIsDone() )
			{
				timer.stop();
				setButtons();
			}
		}
	}
	
	/**
	 * While the action runs the buttons read Continue and Stop; once done they read Retry and
	 * Clear, with Retry disabled when the action succeeded.
	 */
	private void setButtons()
	{
		if( action.processingIsDone() )
		{
			retryButton.setText(TR.get("Retry"));
			clearButton.setText(TR.get("Clear"));
			if( action.success() )
				retryButton.setEnabled(false);
			else
				retryButton.setEnabled(true);
		}
		else
		{
			retryButton.setText(TR.get("Continue"));
			clearButton.setText(TR.get("Stop"));
			retryButton.setEnabled(true);
		}
	}
	
	public boolean review(MessageBoardAction action)
	{
		this.action = action;
		actionTitle.setText(action.toString());
		// The whole-table event replaces any rows left from an earlier action.
		TableModelEvent ev = new TableModelEvent(this);
		for( TableModelListener l : listeners )
			l.tableChanged(ev);
		
		setButtons();
		if( !action.processingIsDone() )
			timer.start();
		
		// The Map page reviews too, while the given component is not showing: then its window.
		Component	c = componentToLocateRelativeTo.isShowing() ? componentToLocateRelativeTo : getOwner();
		// Puts the dialog's bottom-right corner on that of c: for c at (100, 50) sized 800 by 600
		// and a 500 by 500 dialog, the location is (400, 150).
		Point	p = c.getLocationOnScreen();
		int		w = c.getWidth();
		int		h = c.getHeight();
		
		setLocation(p.x+w-getWidth(),p.y+h-getHeight());
		// The dialog is modal, so show blocks here until a button hides it.
		show();
		
		return retry;
	}
	
	@Override
	public void hide()
	{
		super.hide();
	}
	
	ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

	@Override
	public Class getColumnClass(int columnIndex)
	{
		return "".getClass();
	}

	@Override
	public int getColumnCount()
	{
		return 2;
	}

	@Override
	public String getColumnName(int index)
	{
		switch (index)
		{
			case 0: return TR.get("Unit");
			default: return TR.get("Status");
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	@Override
	public void setValueAt(Object newValue, int rowIndex, int columnIndex)
	{}

	@Override
	public void addTableModelListener(TableModelListener l)
	{
		listeners.add(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l)
	{
		listeners.remove(l);
	}

	@Override
	public int getRowCount()
	{
		// Before any review there is no action, so the table has no rows.
		if( action == null ) return 0;
		return action.totalUnitCount();
	}
	
	ArrayList<MessageBoardCommunicator>	units = new ArrayList<MessageBoardCommunicator>();
	ArrayList<MessageBoardCommunicator>	processing = new ArrayList<MessageBoardCommunicator>();
	ArrayList<MessageBoardCommunicator>	failed = new ArrayList<MessageBoardCommunicator>();
	ArrayList<MessageBoardCommunicator>	succeeded = new ArrayList<MessageBoardCommunicator>();

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		int		index = rowIndex;

		MessageBoardCommunicator comm = null;
		
		// Copies of the action's lists, kept in fields so the timer can compare their sizes with
		// the action's on its next tick.
		units = new ArrayList<MessageBoardCommunicator>(action.units);
		processing = new ArrayList<MessageBoardCommunicator>(action.processing);
		failed = new ArrayList<MessageBoardCommunicator>(action.failed);
		succeeded = new ArrayList<MessageBoardCommunicator>(action.succeeded);
		
		Collections.sort(units);
		Collections.sort(processing);
		Collections.sort(failed);
		Collections.sort(succeeded);
		
		// Rows show unprocessed units first, then processing, failed and succeeded, read from the
		// action's lists. With 3 unprocessed and 2 processing units, row 4 becomes index 1 after
		// subtracting 3; that is below 2, so it shows processing.get(1).
		if( index < action.units.size() )
		{
			comm = action.units.get(index);
			switch(columnIndex)
			{
				case 0: return comm.id;
				default: return "unprocessed";
			}
		}
		index -= action.units.size();
		if( index < action.processing.size() )
		{
			comm = action.processing.get(index);
			switch(columnIndex)
			{
				case 0: return comm.id;
				default: return "processing";
			}
		}
		index -= action.processing.size();
		if( index < action.failed.size() )
		{
			comm = action.failed.get(index);
			switch(columnIndex)
			{
				case 0: return comm.id;
				// A failed unit's status shows its entry from action.errors.
				default: return TR.get("ERROR:")+" "+action.errors.get(comm);
			}
		}
		index -= action.failed.size();
		if( index < action.succeeded.size() )
		{
			comm = action.succeeded.get(index);
			switch(columnIndex)
			{
				case 0: return comm.id;
				default: return TR.get("SUCCESS");
			}
		}
		
		// Returned when rowIndex is past the end of all four lists.
		return "[ERROR]";
	}
}
