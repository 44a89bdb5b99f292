/*
 * Wraps a child that must also be an Icon, painting it over a filled backdrop that is red when
 * selected and light grey otherwise. Selection takes two steps: the first press only selects and
 * reports "Selected", and later presses reach the child if it is a MouseListener, with "Activated"
 * or "Clicked" sent to the ActionListeners. The child's mouseEntered and mouseExited are called
 * when selection changes. With a BufferJPanel child, the container registers as its draw listener
 * and repaints on each frame.
 */
package com.seltanex.gui;

import com.seltanex.render.DisplayFrame;
import com.seltanex.util.DrawListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A container around a child component that is also an Icon. It paints the child inside a border that shows
 * whether it is selected, and passes mouse events on to the child when the child is a MouseListener.
 */

class SelectableJContainer extends JComponent implements MouseListener, DrawListener
{
    private static final long serialVersionUID = 1L;

    protected JComponent child;
	/**
	 * Set by the first press and by setSelected; only setSelected(false), which setChild also
	 * calls, clears it.
	 */
	protected boolean selected = false;
	protected boolean childIsListener = true;
    protected ArrayList<ActionListener> actionListeners = new ArrayList<ActionListener>();
    /**
     * Running ActionEvent id, incremented for each event sent.
     */
    protected int event = 0;
	
	public SelectableJContainer(JComponent child)
	{
	    setChild(child);
		addMouseListener(this);
	}

	/**
	 * Passes a null event to the child's mouseEntered or mouseExited, so a listening child must
	 * accept null there.
	 */
	public void setSelected(boolean sel)
	{
	    selected = sel;
	    if (child instanceof MouseListener)
	     {
	      if (sel)
	       {
			((MouseListener) child).mouseEntered( null );
		   }
	      else
	       {
			((MouseListener) child).mouseExited( null );
		   }
		 }
	    repaint();
	}

	/**
	 * The Icon check runs first, so a rejected child leaves the old one in place.
	 */
	public void setChild(JComponent newChild)
	{
		if (!(newChild instanceof Icon))
			throw new IllegalArgumentException(TR.get("The new child must be an Icon"));

		if (child != null)
			remove(child);

		child = newChild;
		// Deselecting also sends mouseExited(null) to a listening child.
		setSelected(false);

		add(newChild);
		// Repaint this container whenever the buffer panel draws.
		if (child instanceof BufferJPanel)
		 {
			final BufferJPanel c = (BufferJPanel) child;
			c.addListener(this);
			c.setNest(this);
		}

		int bw;
		try
		 {
		  // Size allowance: 2 pixels under LowLevelGuiToolkit, 6 otherwise, and 6 if the toolkit
		  // lookup throws. E.g. a child preferring 100x50 gives 106x56.
		  bw = Toolkit.getDefaultToolkit() instanceof LowLevelGuiToolkit ? 2 : 6;
		 }
		catch (Exception ex)
		 {
		  bw = 6;
		 }
		// All three sizes are the child's plus the allowance, set once here from the child's sizes
		// at this moment.
		Dimension d = child.getMinimumSize();
		d.width += bw;
		d.height += bw;
		setMinimumSize( d );
		d = child.getPreferredSize();
		d.width += bw;
		d.height += bw;
		setPreferredSize( d );
		d = child.getMaximumSize();
		d.width += bw;
		d.height += bw;
		setMaximumSize( d );
	}

    public void addActionListener(ActionListener l)
    {
        actionListeners.add(l);
    }
    
    public void removeActionListener(ActionListener l)
    {
        actionListeners.remove(actionListeners.indexOf(l));
    }
    
    /**
     * Listeners are called in the order they were added, on the calling thread.
     */
    protected void notifyListeners(ActionEvent ev)
    {
        Iterator<ActionListener> i = actionListeners.iterator();
        while (i.hasNext())
        {
            ActionListener listener = i.next();
            listener.actionPerformed(ev);
        }
    }

	@Override public void mouseClicked(MouseEvent ev)
	{
		if (selected && child instanceof MouseListener)
			((MouseListener) child).mouseClicked( ev );
		repaint();
	}
	@Override public boolean isOpaque() { return true; }

	@Override public void mouseEntered(MouseEvent ev)
	{
	}

	@Override public void mouseExited(MouseEvent ev)
	{
	}

	/**
	 * A press never deselects. With a listening child, "Clicked" names the child as source;
	 * otherwise this container is the source, and "Activated" is sent first.
	 */
	@Override public void mousePressed(MouseEvent ev)
	{
	    if (selected)
	    {
			if (child instanceof MouseListener)
				((MouseListener) child).mousePressed(ev);
			else
			    notifyListeners(new ActionEvent(this, event++, "Activated"));
			    
			if (child instanceof MouseListener)
			    notifyListeners(new ActionEvent(child, event++, "Clicked"));
			else
			    notifyListeners(new ActionEvent(this, event++, "Clicked"));
	    }
	    else
	    {
	        selected = true;
	        notifyListeners(new ActionEvent(this, event++, "Selected"));
	        if (child instanceof MouseListener)
	            ((MouseListener) child).mouseEntered( ev );
	    }
	    repaint();
	}

	@Override public void mouseReleased(MouseEvent ev)
	{
		if (selected && child instanceof MouseListener)
			((MouseListener) child).mouseReleased( ev );
		repaint();
	}

	@Override public void draw(DisplayFrame f) { repaint(); }

    /**
     * The backdrop stops one pixel short at the right and bottom, and the icon is drawn at 1,1
     * under LowLevelGraphics or at 3,3 otherwise.
     */
    @Override public void paintComponent(Graphics g)
    {
        final int w, h, offset;
        if (g instanceof LowLevelGraphics)
         {
          offset = 1;
          w = getWidth()-1;
          h = getHeight()-1;
         }
        else
         {
          offset = 3;
          w = getWidth() - 1;
          h = getHeight() - 1;
         }
        
        if (selected)
        {
	        g.setColor(Color.red);
        }
        else
        {
            g.setColor(Color.LIGHT_GRAY);
        }

        g.fillRect(0, 0, w, h);
        ((Icon)child).paintIcon(this, g, offset, offset);
    }
}
