/*
 * Parses the history once in the constructor into a per-pixel failure count and a count of
 * reports, then show() draws that grid enlarged SCALE times with gray module borders. A parse
 * error keeps the counts gathered so far and is reported when the picture is shown.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Shows the unit's pixel failure detection history: the failure reports it logged one after
 * another, each as the display driver sends it (type byte optional). Each pixel is drawn redder
 * the more reports found it failed; module edges are drawn in gray.
 */
public class PixelFailureVisualizer
{
	private static final int SCALE = 6;

	private final JFrame parent;
	private final int width, height, moduleWidth, moduleHeight;
	private final int[][] failures;
	private int reports;
	private String problem;

	public PixelFailureVisualizer(JFrame parent, int width, int height, int moduleWidth, int moduleHeight, byte[] history)
	{
		this.parent = parent;
		this.width = width;
		this.height = height;
		// At least 1, so the modulo in show() never divides by zero.
		this.moduleWidth = Math.max(1, moduleWidth);
		this.moduleHeight = Math.max(1, moduleHeight);
		failures = new int[height][width];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(history));
		try
		{
			while(in.available() > 0)
			{
				// Peeks at one byte: a leading type byte is consumed, and any other byte is pushed
				// back and read as part of the report.
				in.mark(1);
				if(in.readUnsignedByte() != PixelFailureReportPacket.PACKET_TYPE)
					in.reset();
				for(PixelFailureReportPacket.Report r : new PixelFailureReportPacket(in).reports)
					if(r.x < width && r.y < height)
						failures[r.y][r.x]++;
				// Every parsed report counts, including one with no failures.
				reports++;
			}
		}
		catch(IOException ex)
		{
			problem = TR.get("The history ends in an incomplete report:") + " " + ex;
		}
	}

	public void show(CmsUnitManagementPane pane)
	{
		if(problem != null)
			pane.alert(problem);
		BufferedImage image = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_RGB);
		int failed = 0;
		for(int y = 0; y < height * SCALE; y++)
		{
			for(int x = 0; x < width * SCALE; x++)
			{
				int n = failures[y / SCALE][x / SCALE];
				// Gray lines mark each module edge: with moduleWidth 8 they fall at x 0, 48, 96
				// and so on.
				if(x % (moduleWidth * SCALE) == 0 || y % (moduleHeight * SCALE) == 0)
					image.setRGB(x, y, Color.GRAY.getRGB());
				else if(x % SCALE != 0 && y % SCALE != 0)
					image.setRGB(x, y, n == 0 ? 0x202020 : new Color(128 + 127 * Math.min(n, reports) / reports, 0, 0).getRGB());
			}
		}
		for(int[] row : failures)
			for(int n : row)
				failed += n > 0 ? 1 : 0;
		// failed counts distinct pixels, not failures: a pixel failing in 3 reports adds 1.
		String summary = reports + " " + TR.get("reports;") + " " + failed + " " + TR.get("pixels failed at least once.");
		JOptionPane.showMessageDialog(parent, new Object[] {summary, new JScrollPane(new JLabel(new ImageIcon(image)))}, TR.get("Pixel Failure Detection History") + ": " + pane.unitName, JOptionPane.PLAIN_MESSAGE);
	}
}
