/*
 * Swing spinner UI that lays out a decrement button, the spinner's editor and an increment button
 * side by side, and is also the spinner's layout manager and its listener for button, mouse, timer
 * and property events. A click steps the value once through actionPerformed. Holding a button
 * starts the shared timer, whose ticks come back to actionPerformed and repeat the step on the
 * held button in larger and larger jumps. The buttons and editor built in installUI are the same
 * fields the layout methods position and size.
 */
package com.seltanex.gui;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.util.EasyIcon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.SpinnerUI;

/**
 * InlineSpinnerUI provides an inline Spinner look and feel, with the
 * decrement button, the editor and the increment button laid out in a row.
 */
public class InlineSpinnerUI extends SpinnerUI
	implements ActionListener, MouseListener, LayoutManager, PropertyChangeListener
{

	JSpinner spinner;
	JButton previous, next;
	JButton current;
	/**
	 * Ticks every 50 ms and reports to this object, so actionPerformed tells a tick from a click
	 * by checking whether the source is this timer.
	 */
	Timer timer = new Timer(50, this);
	JComponent editor;
	long repeatStart;

	/**
	 * Chosen once when the class loads, so a later change to classicInterface does not affect
	 * these icons.
	 */
	private static Icon upIcon =
		ControlConsole.classicInterface ?
			EasyIcon.getIcon("images/up_arrow.png") :
			EasyIcon.getIcon("images/up_arrow_big.png");
	private static Icon downIcon =
		ControlConsole.classicInterface ?
			EasyIcon.getIcon("images/down_arrow.png") :
			EasyIcon.getIcon("images/down_arrow_big.png");

	public InlineSpinnerUI(JComponent c)
	{
	}

	public static ComponentUI createUI(JComponent c)
	{
		return new InlineSpinnerUI(c);
	}

	public void installUI(JComponent c)
	{
		super.installUI(c);
		spinner = ((JSpinner)c);
		spinner.setOpaque(true);

		spinner.setLayout(this);
		
		// The classic interface gets small margins and the other interface much larger ones, which
		// makes the buttons bigger.
		Insets i =
			ControlConsole.classicInterface ?
				new Insets(4,5,4,5) :
				new Insets(12,16,12,16);
		previous = new JButton(downIcon);
		previous.setMargin(i);
		previous.addActionListener(this);
		previous.addMouseListener(this);
		next = new JButton(upIcon);
		next.setMargin(i);
		next.addActionListener(this);
		next.addMouseListener(this);

		// The names passed here are ignored by addLayoutComponent; layoutContainer places children
		// through the fields instead.
		spinner.add(editor = spinner.getEditor(), "editor");
		spinner.add(previous, "previous");
		spinner.add(next, "next");

		// When the editor is a text field it is made read-only, so the value changes only through
		// the buttons.
		if (editor instanceof JTextField)
			((JTextField)editor).setEditable(false);

		spinner.addPropertyChangeListener(this);
	}

	public void actionPerformed(ActionEvent ev)
	{
		int inc = 1;
		Object source = ev.getSource();
		if (source == timer)
		{
			// auto-repeat: the step grows the longer the button is held
			source = current;
			long now = System.currentTimeMillis();
			// Later thresholds are checked first. Held 3 s gives steps of 10, 16 s gives 100, and
			// 26 s gives 1000 per 50 ms tick.
			if (repeatStart + 25000 < now)
				inc = 1000;
			else if (repeatStart + 15000 < now)
				inc = 100;
			else if (repeatStart + 2500 < now)
				inc = 10;
		}
		if (source == next)
			nextValue(inc);
		if (source == previous)
			previousValue(inc);
	}

	/**
	 * Incrementing and decrementing the value.
	 */
	private void nextValue( )
	{
		Object val = spinner.getNextValue();
		if (val != null)
			spinner.getModel().setValue(val);
	}

	private void previousValue( )
	{
		Object val = spinner.getPreviousValue();
		if (val != null)
			spinner.getModel().setValue(val);
	}

	/**
	 * For a number model, the step is applied count times in the step's own type (int for Integer,
	 * Byte or Short steps, else double). It stops before the first value above the maximum, and
	 * the result is stored once. Other models are stepped through getNextValue, skipping null
	 * results.
	 */
	private void nextValue(int count)
	{
		SpinnerModel model = spinner.getModel();
		if (model instanceof SpinnerNumberModel)
		{
			SpinnerNumberModel m = (SpinnerNumberModel)model;
			Comparable c = m.getMaximum();
			Number value = m.getNumber();
			Number increment = m.getStepSize();
			if (increment instanceof Integer || increment instanceof Byte || increment instanceof Short)
			{
				int inc = increment.intValue();
				for (int i=0; i < count; i++)
				{
					Number v2 = new Integer(value.intValue() + inc);
					if (c != null && c.compareTo(v2) < 0)
						break;
					value = v2;
				}
			}
			else
			{
				double inc = increment.doubleValue();
				for (int i=0; i < count; i++)
				{
					Number v2 = new Double(value.doubleValue() + inc);
					if (c != null && c.compareTo(v2) < 0)
						break;
					value = v2;
				}
			}
			model.setValue(value);
		}
		else
		{
			for (int i=0; i < count; i++)
			{
				Object val = model.getNextValue();
				if (val != null)
					model.setValue(val);
			}
		}
	}

	private void previousValue(int count)
	{
		SpinnerModel model = spinner.getModel();
		if (model instanceof SpinnerNumberModel)
		{
			SpinnerNumberModel m = (SpinnerNumberModel)model;
			Comparable c = m.getMinimum();
			Number value = m.getNumber();
			Number decrement = m.getStepSize();
			if (decrement instanceof Integer || decrement instanceof Byte || decrement instanceof Short)
			{
				// For this model type the lower bound comes from the value of its minimumModel
				// instead of getMinimum.
				if (model instanceof SpinnerModels.LaterNumbers)
					c = (Comparable)((SpinnerModels.LaterNumbers)model).minimumModel.getValue();
				int dec = decrement.intValue();
				for (int i=0; i < count; i++)
				{
					Number v2 = new Integer(value.intValue() - dec);
					if (c != null && c.compareTo(v2) > 0)
						break;
					value = v2;
				}
			}
			else
			{
				double dec = decrement.doubleValue();
				for (int i=0; i < count; i++)
				{
					Number v2 = new Double(value.doubleValue() - dec);
					if (c != null && c.compareTo(v2) > 0)
						break;
					value = v2;
				}
			}
			model.setValue(value);
		}
		else
		{
			for (int i=0; i < count; i++)
			{
				Object val = spinner.getPreviousValue();
				if (val != null)
					model.setValue(val);
			}
		}
	}

	public void mousePressed(MouseEvent ev)
	{
		if (spinner.isEnabled() == false)
			return;
		current = (JButton)ev.getSource();
		// The first repeat tick comes 1 s after the press, so an ordinary click produces only the
		// single step from actionPerformed.
		timer.setInitialDelay(1000);
		timer.start();
		repeatStart = System.currentTimeMillis();
	}

	public void mouseReleased(MouseEvent ev)
	{
		timer.stop();
		current = null;
	}

	public void mouseClicked(MouseEvent ev)
	{
	}

	public void mouseEntered(MouseEvent ev)
	{
	}

	public void mouseExited(MouseEvent ev)
	{
	}

	public void addLayoutComponent(String name, Component child)
	{
	}

	public void layoutContainer(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			Insets i = parent.getInsets();
			Dimension total = parent.getSize();
			Dimension ep = editor != null ? editor.getPreferredSize() : null;
			Dimension pp = previous.getPreferredSize();
			Dimension np = next.getPreferredSize();

			int x = i.left;
			int y = i.top;
			// The row height is the taller button's preferred height, limited to the height inside
			// the insets.
			int h = Math.min(Math.max(Math.max(pp.height, np.height), ep != null ? np.height : 0), total.height - (i.top + i.bottom));
			previous.setBounds(x, y, pp.width, h);
			x += pp.width + 1;
			// The editor gets whatever width the two buttons and insets leave, never below zero.
			// For example, with width 200, no insets and 40-pixel buttons, the editor is placed at
			// x=41 with width 120, and next at x=161.
			int w = Math.max(total.width - (i.left + pp.width + np.width + i.right), 0);
			if (editor != null)
				editor.setBounds(x, y, w, h);
			x += w;
			next.setBounds(x, y, np.width, h);
		}
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		Dimension min = new Dimension();
		if (editor != null)
		{
			Dimension d = editor.getMinimumSize();
			min.width = d.width;
			min.height = d.height;
		}
		Dimension d = next.getMinimumSize();
		min.width += d.width;
		min.height = Math.max(min.height, d.height);
		d = previous.getMinimumSize();
		min.width += d.width;
		min.height = Math.max(min.height, d.height);

		Insets i = parent.getInsets();
		min.width = i.left + min.width + i.right;
		min.height = i.top + min.height + i.bottom;

		return min;
	}

	public Dimension getPreferredSize(JComponent c)
	{
		return preferredLayoutSize(c);
	}

	/**
	 * Adds 8 pixels after the editor and 8 more after the insets. For example, an editor of 50x20,
	 * buttons of 30x28 and insets of 2 give 130x32.
	 */
	public Dimension preferredLayoutSize(Container parent)
	{
		Dimension pref = new Dimension();
		if (editor != null)
		{
			Dimension d = editor.getPreferredSize();
			pref.width = d.width + 8;
			pref.height = d.height;
		}
		Dimension d = next.getPreferredSize();
		pref.width += d.width;
		pref.height = Math.max(pref.height, d.height);
		d = previous.getPreferredSize();
		pref.width += d.width;
		pref.height = Math.max(pref.height, d.height);

		Insets i = parent.getInsets();
		pref.width = i.left + pref.width + i.right + 8;
		pref.height = i.top + pref.height + i.bottom;

		return pref;
	}

	public void removeLayoutComponent(Component child)
	{
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		String property = evt.getPropertyName();
		// The buttons and editor mirror the spinner's enabled state.
		if ("enabled".equals(property))
		{
			boolean enabled = ((Boolean)evt.getNewValue()).booleanValue();
			next.setEnabled(enabled);
			previous.setEnabled(enabled);
			editor.setEnabled(enabled);
		}
	}
}
