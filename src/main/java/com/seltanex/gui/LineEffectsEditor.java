/*
 * Edits the per-line settings of a LineEffects object: one section per line, each with a flash
 * checkbox and a group of seven radio buttons that choose a graphic. initialize must be called
 * first. It stores the object, grows or shrinks the sections and the three parallel lists to the
 * object's lineCount, and loads its values into the controls. getLineEffects later writes the
 * controls back into that same object and returns it.
 */
package com.seltanex.gui;

import com.seltanex.formats.LineEffects;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

public final class LineEffectsEditor extends JPanel implements ActionListener {
	LineEffects lineEffects;

	JPanel messageSection;
	JPanel pageSection, lineSection;
	JPanel flashingLine;
	JCheckBox beacons, flashPage;
	JSpinner pageFlashRate;

	MediaFetcher mediaFetcher;
	/**
	 * panels, flashing and graphics are parallel: entry i of each belongs to line i, and
	 * createLineGUI appends one entry to all three.
	 */
	ArrayList<JPanel> panels = new ArrayList<>();
	ArrayList<JCheckBox> flashing = new ArrayList<>();
	ArrayList<JRadioButton[]> graphics = new ArrayList<>();
	
	public LineEffectsEditor(MediaFetcher m) {
		mediaFetcher = m;

		createGui();
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		ev.getSource();
	}
	
	public void initialize(LineEffects le) {
		lineEffects = le;

		int line_count = lineEffects.lineCount;
		for(int i = line_count; i < panels.size(); i++)
			lineSection.remove(panels.get(i));
		// Trailing entries are dropped from the end backwards so the remaining indices stay valid;
		// going from 4 lines to 2 removes index 3, then index 2.
		for(int i = panels.size() - 1; i >= line_count; i--) {
			panels.remove(i);
			flashing.remove(i);
			graphics.remove(i);
		}
		for(int i = panels.size(); i < line_count; i++) {
			lineSection.add(createLineGUI(i));
			if(i < line_count - 1)
				lineSection.add(Box.createVerticalStrut(16));
		}
		for(int i = 0; i < line_count; i++) {
			flashing.get(i).setSelected(lineEffects.flashing[i]);
			// Stored graphics run from -1 to 5, and the +1 turns one into a button index, so -1
			// selects Text; both arrays of the LineEffects must hold at least lineCount entries.
			graphics.get(i)[lineEffects.graphics[i] + 1].setSelected(true);
		}
	}
	
	/**
	 * Must be called with line_number equal to the current list size, so that its new entries land
	 * at that line's index.
	 */
	public JPanel createLineGUI(int line_number) {
		JPanel section = new JPanel();
		section.setLayout(new BoxLayout(section, BoxLayout.PAGE_AXIS));
		panels.add(section);
		JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
		section.add(line);
		line.add(new JLabel(TR.get("Line")+" "+(line_number + 1)+". "));
		JCheckBox flash = new JCheckBox(TR.get("Flash"));
		flashing.add(flash);
		line.add(flash);
		line.add(Box.createHorizontalGlue());
		line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
		section.add(line);
		JRadioButton[] buttons =
				{ new JRadioButton(TR.get("Text")), new JRadioButton(TR.get("<-")), new JRadioButton(TR.get("->")),
						new JRadioButton(TR.get("<-- <-")), new JRadioButton(TR.get("-> -->")), new JRadioButton(TR.get("<<<<")),
						new JRadioButton(TR.get(">>>>")) };
		ButtonGroup bg = new ButtonGroup();
		for(JRadioButton b : buttons) {
			bg.add(b);
			line.add(b);
			line.add(Box.createHorizontalStrut(12));
		}
		graphics.add(buttons);
		line.add(Box.createHorizontalGlue());

		return section;
	}
	
	private void createGui() {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		lineSection = new JPanel();
		lineSection.setBorder(BorderFactory.createTitledBorder(TR.get("Line Effects")));
		lineSection.setLayout(new BoxLayout(lineSection, BoxLayout.PAGE_AXIS));
		add(lineSection);
		lineSection.setPreferredSize(new Dimension(2000, 2000));
	}

	public LineEffects getLineEffects() {
		int line_count = lineEffects.lineCount;
		for(int i = 0; i < line_count; i++) {
			lineEffects.flashing[i] = flashing.get(i).isSelected();
			// index of the selected button minus one, so "Text" maps to -1
			int gid = -1;
			for(JRadioButton b : graphics.get(i)) {
				if(b.isSelected())
					break;
				// Counts the buttons before the selected one; choosing "->", the third button,
				// gives 1, the inverse of the +1 used in initialize.
				gid++;
			}
			lineEffects.graphics[i] = gid;
		}
		return lineEffects;
	}
}
