/*
 * A pane that shows a help text and a LineEffectsEditor with OK and Cancel buttons, and returns
 * the result to a LineEffectsRequester. The caller loads the effects to edit through
 * setLineEffects, and showPane places the pane in the console's center. OK passes the editor's
 * current effects and Cancel passes null. Both then call ControlConsole.goBack, so the requester
 * is called before the console leaves this pane.
 */
package com.seltanex.controlconsole;

import com.seltanex.formats.LineEffects;
import com.seltanex.gui.LineEffectsEditor;
import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class LineEffectsPane extends JPanel implements ControlPane, ActionListener
{
    private MediaFetcher mediaFetcher;
    
    private LineEffectsRequester requester;
    
    JButton   okButton;
    JButton   cancelButton; 
    LineEffectsEditor editor;    
    /**
     * Translated once, when the pane is built. switchTextLanguage does not refresh it or the
     * button labels.
     */
    String helpText = TR.get("Line Effects allow you to add special effects to individual lines of a page. Available graphics are static arrows, moving arrows, and chevrons.");
    
    /*
     * given a requester, create the line effects editor gui
     */

    public LineEffectsPane(MediaFetcher m, LineEffectsRequester r) 
    {
        super();

        mediaFetcher = m;
        requester    = r;
               
        setOpaque(true);
        
        JButton button;

        JPanel panel = this;
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        

        // Glue above the help text and again above the button row shares out spare height, so the
        // buttons sit toward the bottom.
        panel.add(Box.createVerticalGlue());
        panel.add(Box.createVerticalStrut(16));
        
        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        // The line border is drawn with 4/8 pixel inner padding, which keeps the wrapped text off
        // the frame.
        info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4,8,4,8)));
        info.setMargin(new Insets(4, 8, 4, 8));
        panel.add(info);
        
        panel.add(Box.createVerticalStrut(16));
         
        editor = new LineEffectsEditor(mediaFetcher);
        panel.add(editor);
        
        panel.add(Box.createVerticalGlue());
        panel.add(Box.createVerticalStrut(8));

        //create the ok and cancel buttons
        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
        panel.add(Box.createVerticalGlue());
        panel.add(bp);
        
        bp.add(Box.createHorizontalGlue());
        cancelButton = button = new JButton(TR.get("Cancel"));
        button.setBackground(ControlConsole.CANCEL_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
	    bp.add(button);
        button.addActionListener(this);
        
        bp.add(Box.createHorizontalStrut(20));
        okButton = button = new JButton(TR.get("OK"));
        button.setBackground(ControlConsole.OK_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
	    bp.add(button);
        button.addActionListener(this);

        bp.add(Box.createHorizontalStrut(8));
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if(source == cancelButton)
		{
		    // Null tells the requester that the edit was cancelled.
		    requester.handleLineEffects(null);
		    ControlConsole.goBack();
		}
		
		if(source == okButton)
		{
		    // The requester receives whatever the editor holds at the moment OK is pressed.
		    requester.handleLineEffects(editor.getLineEffects());
		    ControlConsole.goBack();
		}
    }
    
    public void setLineEffects(LineEffects lineEffects)
    {
        // It replaces the editor's content, so it should be called before showPane for each edit.
        editor.initialize(lineEffects);
    }
    
    public void showPane(boolean forward)
    {
        ControlConsole.setCenter(this, null);
    }
    
    public void hidePane() {
        // noop
    }
    
    
    /* (non-Javadoc)
     * @see com.seltanex.util.ControlPane#getJComponent()
     */
    public JComponent getJComponent()
    {
        return this;
    }
    
    /* (non-Javadoc)
     * @see com.seltanex.util.ControlPane#switchTextLanguage()
     */
    public boolean switchTextLanguage()
    {
        // Returns false because nothing is relabelled here.
        return false;
    } 
    
    /* (non-Javadoc)
     * @see com.seltanex.util.ControlPane#dispose()
     */
    public void dispose()
    {
        System.out.println("FIXME: implement "+this.getClass()+".dispose()!");
    }
}
