/*
 * Paints an LED board from a row-major int[][] of intensity values, where a pixel is lit when its
 * value is above 127, and grows each pixel into a square on screen. Frames arrive through either
 * draw method, which fill or replace the buffer, pass the frame to registered DrawListeners, and
 * queue run() on the Swing event thread to repaint at once. paintIcon does all drawing for both
 * Swing painting and Icon use, then adds module-grid, pixel-failure and jumpered-region overlays.
 * resizeBoard and setType recompute the screen size from the board size, pixel pitch and
 * character-cell gaps, and resizeBoard also reallocates the buffer.
 */
package com.seltanex.gui;

import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFrame;
import com.seltanex.util.DrawListener;
import com.seltanex.util.ObjectNotifiable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class BufferJPanel extends JComponent implements BoardDisplayPanel, Icon, Runnable {

	private static final long serialVersionUID = 1L;

	/**
	 * Red, green and blue components of the LED colour; foreground is rebuilt from them whenever
	 * they change.
	 */
	protected int rgb[] = new int[3];
	
	/**
	 * Indexed [row][column], sized height by width in resizeBoard; draw(int[][]) replaces it with
	 * the caller's array rather than copying into it.
	 */
	protected volatile int buffer[][];
	protected int boardWidth, boardHeight;
	protected int screenWidth, screenHeight;

	/**
	 * The value -1 means the module size is unknown, which suppresses the module-grid overlay.
	 */
	protected int moduleWidth = -1, moduleHeight = -1;
	
    protected ArrayList<DrawListener> listeners = null;
    protected ArrayList<ObjectNotifiable> clickListeners = null;
	protected Color foreground;
	
	private JComponent nest = null;

	protected volatile PixelFailureReportPacket.Report pixelFailureReports[] = null;
	protected volatile PixelFailureReportPacket.Rectangle jumperedOutRegions[] = null;
	protected boolean alwaysDrawModuleGrid = false;
	
	protected static final Color JUMPERED_MODULE_COLOR = new Color(0xdd, 0x66, 0x00);

	/**
	 * Pixel pitch is pixelOffset; with the defaults 2 + 1 + 1 it is 4 screen units per LED.
	 */
	protected int pixelSize = 2; //the width or height of a pixel
	protected int pixelPadding = 1; // the left and top side of a single square pixel
	protected int pixelOffset = 4; // pixelSize + pixelPadding + (extra pixelPadding on the right and bottom)
	protected int intensity = 255;
	
	protected String type = "fullmatrix";
	
	Dimension knownSize;
	
	Dimension dim = new Dimension();
	
	protected int interLineSpacing = 0;
	protected int interCharacterSpacing = 0;
	
	/**
	 * Cell size that decides where gaps go: a gap follows every charWidth columns and every
	 * lineHeight rows.
	 */
	protected final int lineHeight = 7;
	protected final int charWidth = 5;
	
	/**
	 * resizeBoard allocates a buffer of w by h, and the caller's array then replaces it; painting
	 * bounds its loops by the array's own lengths, so a smaller array is not overrun.
	 */
	public BufferJPanel (int w, int h, int pixels[][]) {
		resizeBoard(w, h);
		buffer = pixels;

		rgb[0] = 0xff; // default to bright yellow
		rgb[1] = 0xcc;
		rgb[2] = 0x00;

		foreground = new Color (rgb[0], rgb[1], rgb[2]);
	}
	
	public BufferJPanel (int w, int h,int suggestedPixelSize,int leftPixelPadding,int rightPixelPadding) {
		this.pixelSize = suggestedPixelSize;
		this.pixelPadding = leftPixelPadding;
		// resizeBoard recovers the right padding from this sum, so it must be stored before that
		// call.
		this.pixelOffset = suggestedPixelSize + leftPixelPadding + rightPixelPadding; // we add padding on the right for this one
		resizeBoard(w,h);
		rgb[0] = 0xff; // default to bright yellow
		rgb[1] = 0xcc;
		rgb[2] = 0x00;

		foreground = new Color (rgb[0], rgb[1], rgb[2]);
	}

	public BufferJPanel (int w, int h) {
		resizeBoard(w, h);
		rgb[0] = 0xff; // default to bright red
		rgb[1] = 0;
		rgb[2] = 0;

		foreground = new Color (rgb[0], rgb[1], rgb[2]);	
	}
	
	public void resizeBoard (int width, int height) {
		// Right padding is derived back from the stored sum, for example 4 - (2 + 1) = 1.
		resizeBoard(width,height,pixelSize,pixelPadding,(pixelOffset-(pixelSize+pixelPadding))); // use current pixelPadding and right-padding
	}

	
	public void resizeBoard (int width, int height,int suggestedPixelSize,int leftPixelPadding,int rightPixelPadding) {
		// Any pixels already shown are discarded here, including when setBorder or setType
		// triggers a resize.
		buffer = new int[height][width];
		Border border = getBorder();
		Insets insets = NULL_INSETS;
		if (border != null) {
			insets = border.getBorderInsets(this);
		}
		boardWidth = width;
		boardHeight = height;

		pixelSize = suggestedPixelSize;
		pixelPadding = leftPixelPadding;
		pixelOffset = suggestedPixelSize + leftPixelPadding + rightPixelPadding;
		
		// Gaps fall only between groups, as painting adds them; the extra 2 is for the board border.
		// For charcell, 48 wide and offset 4: (48 + 2*9) * 4 + 2 = 266.
		screenWidth = (width + Math.max(0, interCharacterSpacing * ((width - 1) / charWidth))) * pixelOffset + 2; // for board borders
		// With a line matrix of 27 rows, spacing 3 and pitch 4: (27 + 3 * (26 / 7)) * 4 + 2 = (27
		// + 9) * 4 + 2 = 146.
		screenHeight = (height + Math.max(0, interLineSpacing * ((height - 1) / lineHeight))) * pixelOffset + 2;
		
		Dimension d = new Dimension(insets.left + screenWidth + insets.right,
									insets.top + screenHeight + insets.bottom);
		setPreferredSize(d);
		resizedScreen();
		invalidate();
	}

	private static final Insets NULL_INSETS = new Insets (0,0,0,0);
	
	Dimension oldMinimumSize, oldPreferredSize;
	
	/**
	 * The resize makes the preferred size include the new border's insets.
	 */
	public void setBorder(Border border) {
		super.setBorder(border);
		resizeBoard (boardWidth, boardHeight);
	}
	
	
	
	/**
	 * Board pixels divided by 1024, for example 48 * 27 = 1296 gives 1.
	 */
	public int getDrawTime() {
		return ((boardWidth*boardHeight)>>10);
	}

	/**
	 * In the plain Swing path paintIcon fills its whole area black before drawing.
	 */
	public boolean isOpaque () {
		return true;
	}

	public int getIconWidth () {
		return screenWidth;
	}

	public int getIconHeight () {
		return screenHeight;
	}


	public int boardWidth () {
		return boardWidth;
	}

	public int boardHeight () {
		return boardHeight;
	}


	public void setLedColor (int red, int green, int blue) {
		rgb[0] = red;
		rgb[1] = green;
		rgb[2] = blue;

		foreground = new Color (rgb[0], rgb[1], rgb[2]);
	}


	public int[][] getBuffer () {
		return buffer;
	}


	protected void resizedScreen () {
		Border border = getBorder();
		Dimension	d = null;
		
		if (border != null) {
			Insets i = border.getBorderInsets(this);
			d = new Dimension(screenWidth + i.left + i.right,
								screenHeight + i.top + i.bottom);
		} else {
			d = new Dimension(screenWidth,screenHeight);
		}

		setMinimumSize(d);
		setPreferredSize(d);
		setMaximumSize(d);
	}

	/**
	 * Queued through invokeLater by draw and clearBoard, so painting happens on the event thread
	 * and synchronously there.
	 */
	@Override
	public void run() {
		paintImmediately(0,0,getWidth(),getHeight());
	}

	/**
	 * Listeners are called on the caller's thread, each receiving one DisplayFrame built around
	 * the same pixels.
	 */
	public void draw (int pixels[][], int millis) {
		buffer = pixels;
		SwingUtilities.invokeLater(this);

		synchronized (this) {
			if (listeners != null) {
				DisplayFrame displayFrame = new DisplayFrame(pixels);
				int count = listeners.size();
				for (int i = 0; i < count; ++i) {
					listeners.get(i).draw(displayFrame);
				}
			}
		}
	}

	@Override
	public void draw (DisplayFrame frame, int millis) {
		// The lock is whichever array buffer refers to at this moment; resizeBoard can swap in a
		// new one.
		synchronized (buffer) {
			frame.toIntensityArray(buffer);
		}
		
		SwingUtilities.invokeLater(this);

		// Iterates under the same lock as addListener and removeListener, so the list cannot
		// change mid-loop.
		synchronized (this) {
			if (listeners != null) {
				int count = listeners.size();
				for (int i = 0; i < count; ++i) {
					listeners.get(i).draw(frame);
				}
			}
		}
		// We have just drawn a full frame from
		// the actual LED source buffer, so
		// implicitly the frame's cache is valid.
		frame.cacheValid = true;
	}

	public void clearBoard(){
		// Local copy, because buffer is volatile and may be replaced while clearing.
		int b[][] = buffer;
		if(b!= null){
			for(int i = 0; i < Math.min(boardHeight, b.length); i++){
				for(int j = 0; j < Math.min(boardWidth, b[i].length); j++){
					b[i][j] = 0;
				}
			}
		}
		SwingUtilities.invokeLater(this);
	}
	
	public void setFailedPixels (PixelFailureReportPacket.Report[] reports) {
		pixelFailureReports = reports;
		repaint();
	}
	
	public void setJumperedRegions (PixelFailureReportPacket.Rectangle[] jumpered_out_regions) {
		jumperedOutRegions = jumpered_out_regions;
		repaint();
	}


	/**
	 * No repaint here; the new dimensions take effect on the next paint.
	 */
	public void setModuleDimensions (int width, int height) {
		moduleWidth = width;
		moduleHeight = height;
	}


	public void setAlwaysDrawModuleGrid (boolean always) {
		alwaysDrawModuleGrid = always;
	}
	
	public void setNest (JComponent nest) {
		this.nest = nest;
	}

	/**
	 * Only the nest component is repainted, and only when one has been set.
	 */
	public void selectPanel (boolean select) {

		if (nest != null)
			nest.repaint ();

	}


	/**
	 * Returns the smaller of a and b
	 * @param a the first number to compare
	 * @param b the second number to compare
	 * @return a if a < b or b otherwise
	 */
	private static final int min (int a, int b) {
		return a < b ? a : b;
	}
	
	public void paintIcon (Component parent, Graphics g_, int x, int y) {
		
		// LowLevelGraphics draws the whole pixel image in one call; otherwise each lit pixel is
		// filled separately.
		if (g_ instanceof LowLevelGraphics) {
			
			// Low-Level Graphics support.
			if (buffer == null) {
				// I will assume a black background...
				g_.setColor( Color.BLACK );
				g_.fillRect( x, y, screenWidth, screenHeight );
				return;
			}
			
			// Colour scaled by intensity, for example intensity 128 and component 255 gives 128;
			// min caps each component at 255.
			g_.setColor (new Color (min(((intensity*rgb[0])/255),255), (min(((intensity*rgb[1])/255),255)), min((intensity*rgb[2])/255,255)));
			((LowLevelGraphics)g_).drawMonochromePixelImage(x, y, buffer, boardWidth,boardHeight,pixelSize,pixelOffset,pixelPadding);
		
		} else {
			
			// Untutored Swing Graphics...
			g_.setPaintMode();
			g_.setColor( Color.BLACK );
			g_.fillRect( x, y, screenWidth, screenHeight );

			if (buffer == null) {
				// I will assume a black background...
				return;
			}

			int v_offset = 0;
			int h_offset = 0;
			
			// Adds 30 to intensity, for example intensity 255 with component 204 gives 285 * 204 /
			// 255 = 228, and component 255 is capped at 255.
			g_.setColor (new Color (min(((((intensity+30)*rgb[0])/255)),255), (min(((((intensity+30)*rgb[1])/255)),255)), min(((((intensity+30)*rgb[2])/255)),255)));
		
			for (int i = 0; i < Math.min(boardHeight, buffer.length); ++i) {
		
				int row[] = buffer[i];
		
				h_offset = 0;
		
				// v_Offset is now counting most recent row that was at
				// the beginning of a line. 
				if (i > 0 && i % lineHeight == 0) {
					v_offset += (pixelOffset * interLineSpacing);
				}
		
				for (int j = 0; j < Math.min(boardWidth, row.length); ++j) {
		
					// Mirrors the row gap: a horizontal gap follows each block of charWidth
					// columns.
					if (j > 0 && j % charWidth == 0) {
						h_offset += (pixelOffset * interCharacterSpacing);
					}
		
					if (row[j] > 127) {
				
						g_.fillRect(x + (pixelOffset * j) + pixelPadding + h_offset, y + (pixelOffset * i) + pixelPadding + v_offset, pixelSize, pixelSize);
				
					}
				}
			}
		}

		// If there are bricked pixels, or if the developer requests the
		// module grid, mark the module boundaries.
		if ((pixelFailureReports != null || jumperedOutRegions != null || alwaysDrawModuleGrid)
			&& (pixelFailureReports != null && pixelFailureReports.length > 0 || alwaysDrawModuleGrid || jumperedOutRegions != null && jumperedOutRegions.length > 0)
			&& moduleWidth != -1) {
			
			g_.setColor(Color.DARK_GRAY);
			
			// One line between each pair of adjacent modules, so count - 1 lines.
			int count = boardHeight / moduleHeight;
			for (int i = 1; i < count; ++i) {
				
				g_.drawLine(0,    y - (pixelPadding/2) + (i * moduleHeight * pixelOffset),
							screenWidth + pixelPadding, y - (pixelPadding/2) + (i * moduleHeight * pixelOffset));
			}

			count = boardWidth / moduleWidth;			
			for (int i = 1; i < count; ++i) {
			
				g_.drawLine(x - pixelPadding + (i * moduleWidth * pixelOffset) + (pixelSize/2), 0,
							x - pixelPadding + (i * moduleWidth * pixelOffset) + (pixelSize/2), screenHeight + pixelPadding);
			}
		}

		// Sites of pixel failures are marked with a red-bordered dot.
		if (pixelFailureReports != null) {
		
			// Each failed pixel is blanked black and then outlined in red at its board position.
			for (PixelFailureReportPacket.Report report : pixelFailureReports) {
		
				g_.setColor(Color.BLACK);
				g_.fillRect(x + (pixelOffset * report.x) + pixelPadding, y + (pixelOffset * report.y) + pixelPadding, pixelSize, pixelSize);
				g_.setColor(Color.RED);
				g_.drawRect(x + (pixelOffset * report.x) + pixelPadding, y + (pixelOffset * report.y) + pixelPadding, pixelSize, pixelSize);
			}
		}
		
		if (jumperedOutRegions != null) {
		
			for (PixelFailureReportPacket.Rectangle r : jumperedOutRegions) {
		
				g_.setColor(Color.DARK_GRAY);
				// The rectangle spans width and height in pixel pitches, less one padding so it
				// sits inside the cell edges.
				g_.fillRect(x + (pixelOffset * r.x) + pixelPadding, y + (pixelOffset * r.y) + pixelPadding,
							(pixelOffset*r.width) - pixelPadding, (pixelOffset*r.height) - pixelPadding);
				g_.setColor(JUMPERED_MODULE_COLOR);
				g_.drawRect(x + (pixelOffset * r.x) + pixelPadding, y + (pixelOffset * r.y) + pixelPadding,
							(pixelOffset*r.width) - pixelPadding, (pixelOffset*r.height) - pixelPadding);
			}
		}
	}


	public void setDisplayIntensity (int level) {
		// Floors the intensity at 30 so the scaled colour never drops below that level.
		intensity = Math.max(30, level);
	}
	
	/**
	 * The icon is painted inside the border insets.
	 */
	public void paintComponent (Graphics g) {
		Border border = getBorder();
		if (border != null) {
			Insets i = border.getBorderInsets(this);
			paintIcon(null, g, i.left, i.top);
		} else {
			paintIcon(null, g, 0, 0);
		}
	}

    
    public synchronized void addListener (DrawListener listener) {
	// Created on first registration.
	if (listeners == null) {
	    listeners = new ArrayList<DrawListener> ();
	} 
	listeners.add (listener);
    }

	public synchronized void removeListener (DrawListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Prints rows 0 to 26 and columns 0 to 47 as text, a star for each positive value, and then a
	 * dashed line.
	 */
	public static void printImage(int image[][]) {
		int height = image.length;

		if (height > 0) {
			for (int i = 0 ; i < 27 ; i++) {
				for (int j = 0 ; j < 48 ; j++) {
					if (image[i][j] > 0) System.out.print("*");
					else System.out.print(" ");
				}

				System.out.println("|");
			}

			System.out.println("------------------------------------------------");
		}
	}
	
	public void setType(String mbType) {
		if ("charcell".equals(mbType)) {
			interLineSpacing = 3;
			interCharacterSpacing = 2;
		} else if ("linematrix".equals(mbType)) {
			interLineSpacing = 3;
		} else {
			interLineSpacing = 0;
			interCharacterSpacing = 0;
		}

		// Recomputes the screen size for the new gaps, which also reallocates and so clears the
		// buffer.
		resizeBoard(boardWidth, boardHeight);
	}
		
}
