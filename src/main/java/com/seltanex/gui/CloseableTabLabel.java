package com.seltanex.gui;

import com.seltanex.controlcenter.CmsUnitManager;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicButtonUI;

/** To add a close button to a tab, you need to create a GUI component to represent the label of the tab. 
 * This component needs to be tied to both the component to remove and to the JTabbedPane that contains
 * that component.
 */
public class CloseableTabLabel
	extends   JPanel
	implements ActionListener,
			   MouseListener {

	private static final long serialVersionUID = 1L;

	// The tab-pane in which this tab is contained.
	private final JTabbedPane tabPane;

	// The sub-component that will be removed when the close button is clicked.
	private final Component   component;

	// A reference to the label that displays the title of the tab.
	private JLabel label;
	
	// The close button itself.
	private JButton button;

	
    public CloseableTabLabel (JTabbedPane pane, Component comp) {
		super(new FlowLayout(FlowLayout.LEFT,0,0));
		
		this.tabPane = pane;
		this.component = comp;

		setOpaque(false);
	
		label = new JLabel () {

			private static final long serialVersionUID = 1L;

			@Override
			public String getText () {
				// The title is read from the tab pane on every call, so renaming the tab updates
				// the label; it is null once the component is no longer in the pane.
				int index = tabPane.indexOfComponent(component);
				if (index != -1) {
					return tabPane.getTitleAt(index);
				} else {
					return null;
				}
			}
		};
		
		label.setOpaque(false);
		add(label);
		
		// Add a little gap.
		add(Box.createHorizontalStrut (4));
		
		// A delete button, with a little icon and no appearance on a border.
		button = new JButton (EasyIcon.getIcon("images/button_delete_small.png"));
		button.setContentAreaFilled(false);
		button.setBackground(null);
		button.addActionListener (this);

		// A basic UI is used so the button keeps no look-and-feel border, leaving only the icon.
		button.setUI(new BasicButtonUI());
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.addMouseListener(this);
		
		button.setToolTipText(TR.get("Close this Unit's tab"));		
		
		add(button);
			
    }


	@Override
    public void actionPerformed (ActionEvent ev) {
		
		int index = tabPane.indexOfComponent(component);

		// A second click after the tab is gone finds index -1 and does nothing.
		if (index != -1) {

			Object comp = tabPane.getComponentAt( index );
			if( comp instanceof CmsUnitManager ) {

			/*
			 * Unit managers are closed through their own close()
			 * method instead of being removed here.
  			 */
				((CmsUnitManager)comp).close();

			/*
			 * Other components are removed from the tab-pane directly.
			 */
		    } else 
				tabPane.remove (index);

		}
		
    }
    
	@Override
    public void mouseEntered(MouseEvent ev) {
		// A translucent white background shows only while the pointer is over the button.
		button.setBackground(new Color (0xff,0xff,0xff, 0xc0));
		button.setContentAreaFilled(true);    	
    }

	@Override
    public void mouseExited(MouseEvent ev) {
		button.setBackground(null);
		button.setContentAreaFilled(false);
    }

	@Override
    public void mousePressed(MouseEvent ev) {
    }

	@Override
    public void mouseReleased(MouseEvent ev) {
    }

	@Override
    public void mouseClicked(MouseEvent ev) {
    }
}
