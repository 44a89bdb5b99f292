/*
 * A Swing button that paints an icon on a translucent rounded rectangle, with optional text either
 * centred under the icon (vertical) or beside it (horizontal). The rectangle lightens while the
 * pointer is over it, and a white overlay covers it while the model is armed. Sizing happens at
 * addNotify: layoutText wraps the text into lines, then calculateSizeInfo fixes the minimum,
 * preferred and maximum size to one computed dimension. The button listens to its own mouse events
 * to drive the highlight flag and the model's armed and pressed state. setText repeats the layout
 * and sizing once the button has been added.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;

public class IconButton extends AbstractButton implements MouseListener {
	private static final long serialVersionUID = 1L;

	Icon icon;
	final int iconHeight;
	final int iconWidth;
	String text;
	boolean highlight = false;
	int gap = 4;
	/**
	 * Set by addNotify. layoutText and setText only measure text after this, because they need
	 * getGraphics() to get font metrics.
	 */
	boolean haveBeenNotified = false;
	/**
	 * Wrapped lines built by layoutText. calculateSizeInfo and the vertical branch of
	 * paintComponent read them.
	 */
	String[] lines;
	final boolean vertical;
	boolean wrapText = true;

	public IconButton(String text, Icon icon, boolean horizontal) {
		this.text = text;
		this.icon = icon;

		vertical = !horizontal;

		iconHeight = icon.getIconHeight();
		iconWidth = icon.getIconWidth();
		
		// The margin is the padding around the icon, used both in sizing and in painting.
		setMargin(new Insets(4,4,4,4));

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		// The model holds the armed and pressed state that the mouse handlers set and
		// paintComponent reads.
		setModel(new DefaultButtonModel());

		addMouseListener(this);
	}

	public IconButton(Icon icon) {
		this.text = null;
		this.icon = icon;
		
		// Icon-only buttons take the vertical path so that paintComponent centres the icon
		// horizontally.
		vertical = true;

		iconHeight = icon.getIconHeight();
		iconWidth = icon.getIconWidth();
		setMargin(new Insets(4,4,4,4));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		setModel(new DefaultButtonModel());

		addMouseListener(this);
	}
	
	/**
	 * Only layoutText reads this, so a change takes effect at the next addNotify or setText.
	 */
	public void setWrapText(boolean wrap) {
		wrapText = wrap;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		haveBeenNotified = true;
		// The lines must exist before sizing, because calculateSizeInfo measures each of them.
		layoutText();
		calculateSizeInfo();
	}

	private void calculateSizeInfo() {
		int height,width;
		
		Insets in = getMargin();
		
		if(text != null) {
			if(vertical) {
				FontMetrics fm = getGraphics().getFontMetrics();
				int tw = 0;
				for(String line : lines) {
					tw = Math.max(tw,fm.stringWidth(line));
				}
				// For example, with margins of 4, a 32-pixel icon, a gap of 4 and two lines of
				// font height 15, the height is 4+32+4+30+4 = 74.
				height = in.top + iconHeight + gap + lines.length * fm.getHeight() + in.bottom;
				width  = Math.max(iconWidth + in.left + in.right,tw + in.left + in.right);
			} else {
				FontMetrics fm = getGraphics().getFontMetrics();
				height = in.top + iconHeight + in.bottom;
				// The fixed 4 pixels between icon and text match the iconWidth + 4 that
				// paintComponent uses to draw the text.
				width  = in.left + iconWidth + 4 + fm.stringWidth(text) + in.right;
			}
		} else {
			height = in.top + iconHeight + in.bottom;
			width  = in.left + iconWidth + in.right;
		}
		
		Dimension d = new Dimension(width, height);
		
		// All three sizes are equal, so layout managers neither stretch nor shrink the button.
		setMinimumSize(d);
		setPreferredSize(d);
		setMaximumSize(d);

	}

	private void layoutText() {
		if(text == null || haveBeenNotified == false) return;

		// Lines wrap at twice the icon width; a 32-pixel icon gives 64-pixel lines.
		int targetWidth = 2 * iconWidth;

		FontMetrics fm = getGraphics().getFontMetrics();

		int sw = fm.stringWidth(text);

		// Text that already fits, or text with wrapping turned off, stays one line.
		if(sw > targetWidth && wrapText) {
			ArrayList<String> l = new ArrayList<String>();
			int index = 0;
			int textLength = text.length();
			while(index < textLength) {
				int i = index+1;
				// Grows the candidate end i one word at a time, jumping past the next space while
				// the text up to that space is still narrower than the target.
				while(i < textLength && fm.stringWidth(text.substring(index, i)) < targetWidth) {
					int nextSpace = text.indexOf(' ',i+1);
					// With no space left, i is pushed to the last character if the rest fits, or
					// if the first word alone is too long, so it is kept whole.
					if(nextSpace <= -1) {
						if(fm.stringWidth(text.substring(index, textLength)) < targetWidth) {
							i = textLength - 1;
						}
						else if(i == index+1) {
							// The text doesn't have any spaces and is too long
							i = textLength - 1;
						}
						break;

					}
					if(fm.stringWidth(text.substring(index, nextSpace)) >= targetWidth) {
						break;		
					}
					i = nextSpace + 1;
				}
				// Cuts just before the word that would overflow; the minimum of index+1 makes
				// every pass advance, so the outer loop ends.
				int endIndex = Math.max(index+1, i - 1);
				// When i was pushed to the last character and the rest fits, the line runs to the
				// end of the text so the final character is kept.
				if(i == (textLength - 1) && fm.stringWidth(text.substring(index, i)) <= targetWidth) {
					endIndex = textLength;
				}
				// Trimming drops the spaces left at the cut points.
				l.add(text.substring(index,endIndex).trim());

				index = endIndex;
			}

			lines = l.toArray(new String[0]);
		} else {
			lines = new String[] {text};
		}
	}

	public void mouseEntered(MouseEvent ev) {
		highlight = true;
		repaint();
	}

	public void mouseExited(MouseEvent ev) {
		highlight = false;
		repaint();
	}

	public void mouseClicked(MouseEvent ev) {
	}

	public void mousePressed(MouseEvent ev) {
		ButtonModel model = getModel();
		// The armed overlay is painted synchronously, so it shows before pressed is set.
		model.setArmed(true);
		paintImmediately(0,0,getWidth(),getHeight());
		model.setPressed(true);
		repaint();
	}

	public void mouseReleased(MouseEvent ev) {
		ButtonModel model = getModel();
		// Clearing pressed while the model is still armed is what makes DefaultButtonModel fire
		// its action event, so this order must stay.
		model.setPressed(false);
		model.setArmed(false);
		paintImmediately(0,0,getWidth(),getHeight());
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;

		if(haveBeenNotified) {
			layoutText();
			calculateSizeInfo();
			revalidate();
		}
	}

	public int getIconHeight() {
		return iconHeight;
	}

	public int getIconWidth() {
		return iconWidth;
	}

	final Color bgNormalColor = new Color(32,32,32,128);
	final Color fgNormalColor = new Color(208,208,208);
	final Color bgHighlightColor = new Color(160,160,160,128);
	final Color fgHighlightColor = Color.WHITE;
	final Color pressingColor = new Color(255,255,255,96);

	public void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D)g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Insets in = getMargin();
		int width = getWidth();
		int height = getHeight();
		int x_offset,y_offset;

		if(highlight) {
			g2d.setColor(bgHighlightColor);
		}
		else {
			g2d.setColor(bgNormalColor);
		}
		// The rectangle covers the whole button with corner arcs of 12 pixels.
		g2d.fillRoundRect(0,0,width,height,12,12);

		// Centres the icon in vertical mode: a width of 80 and an icon width of 32 give an x of
		// 24.
		x_offset = vertical ? (width - iconWidth) >> 1 : 0;

		icon.paintIcon(this,g,x_offset,in.top);

		if(text != null) {
			if(highlight) {
				g2d.setColor(fgHighlightColor);
			}
			else {
				g2d.setColor(fgNormalColor);
			}

			if(vertical) {
				y_offset = in.top + iconHeight + gap;
				FontMetrics fm = g2d.getFontMetrics();
				// drawString positions text by its baseline, so the ascent is added to start the
				// first line below the icon.
				y_offset += fm.getAscent();

				for(String line : lines) {
					int sw = fm.stringWidth(line);
					x_offset = (width - sw) >> 1;
					g2d.drawString(line,x_offset,y_offset);
					y_offset += fm.getHeight();
				}
			} else {
				g2d.drawString(text,iconWidth + 4,iconHeight);
			}
		}
		
		ButtonModel model = getModel();
		
		// The overlay is painted last, so it tints both the icon and the text.
		if(model.isArmed()) {
			g2d.setColor(pressingColor);
			g2d.fillRoundRect(0,0,width,height,12,12);
		}
	}
}
