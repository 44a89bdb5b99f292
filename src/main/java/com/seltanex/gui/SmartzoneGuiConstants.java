/*
 * Holds a shared palette, font sizes and three button styles for the GUI. Each button subclass
 * sets a bold SansSerif font at the given point size and a fixed background and text colour, and
 * turns off the focus outline. The two action buttons also swap their text colour when enabled or
 * disabled.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;

public class SmartzoneGuiConstants {

	/**
	 * These are mutable statics read when each button is built, so changing one affects only
	 * buttons created afterwards, or disabled-state colours on the next setEnabled call.
	 */
	public static Color vermillion = new Color(0x33, 0x3a, 0x56);
	public static Color sunshine = new Color(0x52, 0x65, 0x8f);
	
	public static Color clean = new Color(0xe8, 0xe8, 0xe8);
	
	public static Color negative_red = new Color(0x57, 0x33, 0x33);
	/**
	 * Same RGB as the opaque variant with alpha 127, about half opacity; used as the text colour
	 * of a disabled button.
	 */
	public static Color negative_red_50 = new Color(0x57, 0x33, 0x33, 127);
	public static Color positive_green = new Color(0x3c, 0x57, 0x33);
	public static Color positive_green_50 = new Color(0x3c, 0x57, 0x33, 127);
	
	public static Color attention_yellow = new Color(255, 255, 0);
	
	/**
	 * Point sizes that can be passed as the size argument of the button constructors.
	 */
	public static int buttonLarge = 18;
	public static int buttonMedium = 14;
	public static int buttonSmall = 12;
	
	public static class JButtonNormal extends JButton {
		private static final long serialVersionUID = 1L;
		
		int size;
		int margin;
	
		/**
		 * Unlike the action buttons, this one keeps the same text colour whatever its enabled
		 * state.
		 */
		public JButtonNormal(String text, int size) {
	
			super(text);

			this.size = size;
			this.setBackground(sunshine);
			this.setFocusPainted(false);
			this.setFont(new  Font( "SansSerif", Font.BOLD, size));
			this.setForeground(vermillion);
		}
	}

	public static class JButtonNegativeAction extends JButton {
		private static final long serialVersionUID = 1L;
		
		int size;
		int margin;
	
		public JButtonNegativeAction(String text, int size) {
	
			super(text);

			this.size = size;
			this.setBackground(negative_red);
			this.setFocusPainted(false);
			this.setFont(new  Font( "SansSerif", Font.BOLD, size));
			this.setForeground(clean);
		}
		
		/**
		 * Calls super first so the normal enabled handling runs, then swaps the text colour: light
		 * when enabled, half-transparent red when disabled.
		 */
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			if(b) {
				this.setForeground(clean);
			} else {
				this.setForeground(negative_red_50);
			}
		}
	}

	public static class JButtonPositiveAction extends JButton {
		private static final long serialVersionUID = 1L;
		
		int size;
		int margin;
	
		public JButtonPositiveAction(String text, int size) {
	
			super(text);

			this.size = size;
			this.setBackground(positive_green);
			this.setFocusPainted(false);
			this.setFont(new  Font( "SansSerif", Font.BOLD, size));
			this.setForeground(clean);
		}
		
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			if(b) {
				this.setForeground(clean);
			} else {
				this.setForeground(positive_green_50);
			}
		}
	}


}
