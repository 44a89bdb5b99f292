package com.seltanex.gui;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.PageFlashAnnotation;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * Annotation Editor provides a gui interface
 * for editing the annotations associated with a message.
 */
public final class AnnotationEditor
    extends   JPanel
    implements ActionListener,
	       LineEffectsRequester {

    /**
     * Scratch list shared by getMessageAnnotations and getPageAnnotations; each clears it first,
     * so the two calls must not run at once.
     */
    ArrayList<Annotation> annotations = new ArrayList<Annotation> ();
    /**
     * Every check box registered here is cleared by initialize before the annotations are
     * re-applied.
     */
    ArrayList<JCheckBox>  check_boxes = new ArrayList<JCheckBox> ();

    JPanel     messageSection;
    JPanel     pageSection;
    JPanel     lineSection;
    JPanel	   flashingLine;

    // Buttons
    JCheckBox    beacons;
    JCheckBox    flashPage;
    
    JSpinner pageFlashRate;
    JButton      lineEffectsButton;

    // The MediaFetcher used to request line effects and to
    // decide whether tooltips are in use.
    MediaFetcher mediaFetcher;
    
    LineEffects lineEffects;

    private JLabel noLineEffectsLabel;
    
    private JLabel lineEffectsUnsupportedLabel;

    /**
     * The fetcher must be set before createGui runs, because building the GUI asks it whether
     * tooltips are in use.
     */
    public AnnotationEditor (MediaFetcher fetcher) {
	this.mediaFetcher = fetcher;
        createGui ();
    }


    /**
     * Receive an action event and respond.
     *
     * @param event the action event that has occurred.
     */
    public void actionPerformed (ActionEvent event) {

	Object source = event.getSource ();

	if (source == lineEffectsButton) {
	
	    // The current effects are handed over as the starting point; the result arrives later
	    // through handleLineEffects.
	    mediaFetcher.getLineEffects (lineEffects, this);

	}
	
    }


    /**
     * A null result leaves the previous line effects in place.
     */
    public void handleLineEffects (LineEffects effects) {
	
	if (effects == null)
	    return;

	this.lineEffects = effects;
	
    }
	

    /**
     * Initialize the annotation editor with a set of
     * message-annotations and page-annotations.
     *
     * @param message the message annotations to show.
     * @param page the page annotations to show, or null.
     * @param lineEffects the line effects, or null if the unit
     *        does not support them.
     */
    public void initialize (Annotation message[], Annotation page[], LineEffects lineEffects) {

	for (JCheckBox box : check_boxes)
	    box.setSelected (false);
	
	for (Annotation annotation : message) {

	    if (annotation instanceof FlashingBeaconsAnnotation) {

		beacons.setSelected (true);

	    }
	}

	if (page != null) {
	    
	    for (Annotation annotation : page) {

		if (annotation instanceof PageFlashAnnotation) {

		    flashPage.setSelected (true);
		}
	    }
	}
	
	this.lineEffects = lineEffects;
	if (lineEffects != null) {
	    // A line count of -1 disables the button and shows the Adaptive Text notice.
	    boolean have_line_effects = lineEffects.lineCount != -1;
	    lineEffectsButton.setEnabled (have_line_effects);
	    noLineEffectsLabel.setVisible (!have_line_effects);
	    lineEffectsUnsupportedLabel.setVisible (false);
	}
	else {
	    lineEffectsButton.setEnabled (false);
	    lineEffectsUnsupportedLabel.setVisible (true);
	    noLineEffectsLabel.setVisible (false);
	}
    }


    /**
     * Retreive the message effects presently selected by the user,
     * packed into an array of Annotations.
     *
     * @return the presently-selected message-annotations.
     */
    public Annotation[] getMessageAnnotations () {

	this.annotations.clear();

	if (beacons.isSelected())
	    annotations.add( new FlashingBeaconsAnnotation( 0 ) );
	
	return result (annotations);
    }


    /**
     * Retreive the page-effects (or animations) presently selected by
     * the user, packed into an array of Annotations.
     *
     * @return the currently-selected page-annotations.
     */
    public Annotation[] getPageAnnotations () {
	
	this.annotations.clear();
	
	if( flashPage.isSelected() )
		annotations.add(new PageFlashAnnotation(1,400,300));
	
	return result (annotations);
    }


    public LineEffects getLineEffects () {
    
    	return this.lineEffects;
    }

    
    /**
     * Put together a set of annotations for returning to the caller.
     *
     * @param list the ArrayList of annotations to be returned.
     *
     * @return an array of Annotations containing elements from the
     *         list.
     */
    private Annotation[] result (ArrayList<Annotation> list) {

	int size = list.size();
	if ( size == 0 )
	    return Annotation.NULL_ARRAY;

	Annotation array[] = new Annotation[size];
	
	for (int i=0; i<size; i++)
	    array[i] = list.get(i);

	return array;

    }


    /**
     * Create the gui for this annotation editor.
     */
    private void createGui() {
        
    	setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// Message Characteristics section
		{
			messageSection = new JPanel();
			messageSection.setBorder(BorderFactory.createTitledBorder(TR.get("Message Effects")));
			messageSection.setLayout(new BoxLayout(messageSection, BoxLayout.PAGE_AXIS));
			add(messageSection);
	
			JPanel line = new JPanel();
			line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
			messageSection.add(line);
			beacons = new JCheckBox (TR.get ("Activate Signal Lights"));
			line.add(beacons);
			check_boxes.add(beacons);
			line.add (Box.createHorizontalGlue());			
	
			messageSection.add(Box.createVerticalGlue());
			
			// The extra 16-pixel gap between sections is added only when tooltips are off.
			if (!mediaFetcher.useTooltips()) {
			    add(Box.createVerticalStrut(16));
			}
		}
	
		// Page Flashing section
		{
			pageSection = new JPanel();
			pageSection.setBorder(BorderFactory.createTitledBorder(TR.get("Page Effects")));
			pageSection.setLayout(new BoxLayout(pageSection, BoxLayout.PAGE_AXIS));
			add(pageSection);
			
			JPanel line = new JPanel();
			pageSection.add(line);
			line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
			flashPage = new JCheckBox (TR.get ("Flash Page"));
			line.add(flashPage);
			check_boxes.add(flashPage);
			line.add (Box.createHorizontalGlue());
			
			if (!mediaFetcher.useTooltips()) {
			    add(Box.createVerticalStrut(16));
			}
		}


        // Line Flashing section
        {
		    lineSection = new JPanel();
		    lineSection.setBorder(BorderFactory.createTitledBorder(TR.get("Line Effects")));
		    lineSection.setLayout(new BoxLayout(lineSection, BoxLayout.PAGE_AXIS));
		    add(lineSection);
			flashingLine = new JPanel();
			lineSection.add(flashingLine);
			flashingLine.setLayout(new BoxLayout(flashingLine, BoxLayout.LINE_AXIS));
	
		    // The button is kept in lineEffectsButton so actionPerformed can recognise it as the
		    // event source.
		    JButton button = lineEffectsButton = new JButton(TR.get( "Line Effects" ));
			if ( !mediaFetcher.useTooltips() )
	            button.setMargin( ControlConsole.buttonMargins );

			flashingLine.add( button );

            flashingLine.add(Box.createHorizontalStrut( 12 ));

		    noLineEffectsLabel = new JLabel(TR.get("Line Effects are not available with Adaptive Text"));
            flashingLine.add(noLineEffectsLabel);

		    lineEffectsUnsupportedLabel = new JLabel(TR.get("Line Effects are not supported on this unit."));
            flashingLine.add(lineEffectsUnsupportedLabel);
            // Hidden until initialize finds the unit has no line effects.
            lineEffectsUnsupportedLabel.setVisible(false);
            
		    flashingLine.add (Box.createHorizontalGlue());

		    button.addActionListener(this);
	
		    // This glue is added to pageSection rather than lineSection.
		    pageSection.add(Box.createVerticalGlue());
        }

    }
}
