/*
 * Takes a password and shows one filled dot per typed character, never the characters themselves.
 * Characters go into a fixed-size array, and index is both the length and the caret. Typing
 * appends, backspace drops the last character, and getText returns only the first index
 * characters. Key events arrive only once the component is added as a KeyListener, which the
 * constructor does not do.
 */
package com.seltanex.gui;

import com.seltanex.util.TextEditor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

public class StiPasswordField extends JComponent implements TextEditor, KeyListener {

	char[] password;
	int index = 0;
	
	/**
	 * count is the maximum length and also the number of cells the width is split into when
	 * painting.
	 */
	public StiPasswordField(int count) {
		password = new char[count];
	}
	
	@Override
	public String getText() {
		return new String(password,0,index);
	}

	@Override
	public boolean setText(String newText) {
		int newSize = newText.length();
		if(password.length >= newSize) {
			for (int i = 0; i < newSize; i++) {
				password[i] = newText.charAt(i);
			}
			index = newSize;
			repaint(100);
			return true;
		}
		return false;
	}

	@Override
	public int getMaxSize() {
		return password.length;
	}

	@Override
	public int getCaretPosition() {
		return index;
	}

	@Override
	public boolean setCaretPosition(int position) {
		return false;
	}

	@Override
	public boolean insertChar(char c) {
		if(index < password.length) {
			password[index] = c;
			index++;
			repaint();
			return true;
		}
		return false;
	}

	@Override
	public boolean insertChar(char c, int position) {
		return false;
	}

	@Override
	public void deleteChar() {
		if(index > 0) {
			index--;
			repaint();
		}
	}

	@Override
	public boolean deleteChar(int position) {
		return false;
	}

	@Override
	public void keyPressed(KeyEvent ev) {
		if(ev.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
			int code = ev.getKeyCode();
			switch(code) {
			case KeyEvent.VK_BACK_SPACE: deleteChar(); break;
			}
		}		
	}

	@Override
	public void keyReleased(KeyEvent ev) {
		
	}

	@Override
	public void keyTyped(KeyEvent ev) {
		char c = ev.getKeyChar();
		
		if(c != KeyEvent.CHAR_UNDEFINED) {
			switch (c) {
			case '\b':	deleteChar(); repaint(); break;
			default:
				insertChar(c);
				repaint();
				break;
			}
		}
	}
	
	@Override
	public void paintComponent(Graphics g) {

		int width = getWidth();
		int height = getHeight();
		
		// Example: width 100 with capacity 8 gives 12-pixel cells and 9-pixel dots, centred
		// vertically.
		int cellSize = width/password.length;
		int circWidth = 4*cellSize/5;
		int cellStartY = (height-circWidth)/2;
		
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		for(int i=0; i<index; i++) {
			g.fillArc(cellSize*i, cellStartY, circWidth, circWidth, 0, 360);
		}
	}
	
	/**
	 * Returning true matches paintComponent, which fills the whole area white, so Swing need not
	 * paint what lies behind.
	 */
	public boolean isOpaque() {
		return true;
	}
}
