/*
 * Shows one OK/Cancel dialog with a checkbox for the message's signal lights, a checkbox for
 * flashing the page, and a button that opens the page's line effects. Each checkbox starts checked
 * when an annotation of the matching type is already in the given arrays. On OK the requester gets
 * new arrays built only from the two checkboxes, so other annotations passed in are not carried
 * over. Cancel calls no requester.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.PageFlashAnnotation;
import com.seltanex.gui.TR;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The special effects of a message and its page: the signal lights while the message shows, a
 * flashing page, and the page's line effects (null lineEffects: the unit has none).
 */
public class AnnotationEditingDialog
{
	private final JFrame parent;
	private final MediaFetcher mediaFetcher;

	public AnnotationEditingDialog(JFrame parent, MediaFetcher mediaFetcher)
	{
		this.parent = parent;
		this.mediaFetcher = mediaFetcher;
	}

	public void editAnnotations(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, AnnotationRequester requester, LineEffectsRequester lineEffectsRequester)
	{
		// messageAnnotations is streamed without a null check, so it must not be null; a null
		// pageAnnotations just leaves the flash box unchecked.
		JCheckBox beacons = new JCheckBox(TR.get("Activate Signal Lights"), Arrays.stream(messageAnnotations).anyMatch(a -> a instanceof FlashingBeaconsAnnotation));
		JCheckBox flash = new JCheckBox(TR.get("Flash Page"), pageAnnotations != null && Arrays.stream(pageAnnotations).anyMatch(a -> a instanceof PageFlashAnnotation));
		JButton lines = new JButton(TR.get("Line Effects"));
		// A null lineEffects also replaces the button with a notice in the dialog; a lineCount of
		// -1 only disables the button.
		lines.setEnabled(lineEffects != null && lineEffects.lineCount != -1);
		// Line effects go through the MediaFetcher to their own requester as soon as they are
		// edited, whatever OK or Cancel does afterwards.
		lines.addActionListener(ev -> mediaFetcher.getLineEffects(lineEffects, lineEffectsRequester));
		Object[] content = {TR.get("Message Effects"), beacons, TR.get("Page Effects"), flash, lineEffects == null ? TR.get("Line Effects are not supported on this unit.") : lines};
		if(JOptionPane.showConfirmDialog(parent, content, TR.get("Special Effects"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			requester.handleAnnotations(beacons.isSelected() ? new Annotation[] {new FlashingBeaconsAnnotation(0)} : Annotation.NULL_ARRAY,
					flash.isSelected() ? new Annotation[] {new PageFlashAnnotation(PageFlashAnnotation.OFF_FIRST, 400, 300)} : Annotation.NULL_ARRAY);
	}
}
