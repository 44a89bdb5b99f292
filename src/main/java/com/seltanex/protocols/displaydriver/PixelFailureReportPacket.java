/*
 * Carries a pixel failure report in two forms: single failed pixels and rectangles of wholly
 * failed regions, each tagged with a cause bitfield built from the FLAG_ values. Both constructors
 * keep the raw arrays and immediately expand them into reports, with one Report per pixel, so
 * callers can walk every failed pixel in one list. write sends only the raw arrays, so the
 * expansion is rebuilt from them on every read.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class PixelFailureReportPacket extends DisplayDriverPacket
{
	public static final int PACKET_TYPE = 12;
	/**
	 * Flags are bits and a cause may combine several: FLAG_COLOR_ERROR | FLAG_PARTIAL_FAILURE
	 * gives 34.
	 */
	public static final int FLAG_STUCK_ON = 1;
	public static final int FLAG_COLOR_ERROR = 2;
	public static final int FLAG_UNKNOWN = 4;
	public static final int FLAG_MECHANICAL = 8;
	public static final int FLAG_STUCK_OFF = 16;
	public static final int FLAG_PARTIAL_FAILURE = 32;
	
	/**
	 * True only when the byte read is exactly 1; any other value reads as false.
	 */
	public final boolean initiatedTest;

	/**
	 * The raw single-pixel reports followed by one Report per pixel of each rectangle. When there
	 * are no rectangles, this is the same array as raw_reports.
	 */
	public final Report[] reports;
	private final Report[] raw_reports;
	private final Rectangle[] raw_rectangles;
	
	/**
	 * Reading starts after the packet type byte, which writePacket writes but this constructor
	 * does not consume. The order must match writePacket: flag byte, unsigned 16-bit report count,
	 * the reports, unsigned 8-bit rectangle count, then the rectangles.
	 */
	public PixelFailureReportPacket(DataInputStream in) throws IOException {
		initiatedTest = in.readByte() == 1;
		int count = in.readUnsignedShort();
		raw_reports = new Report[count];
		for (int i = 0; i < count; i++) {
			raw_reports[i] = new Report(in);
		}
		int r_count = in.readUnsignedByte();
		raw_rectangles = new Rectangle[r_count];
		for (int i = 0; i < r_count; i++) {
			raw_rectangles[i] = new Rectangle(in);
		}
		reports = generate_full_report(raw_reports, raw_rectangles);
	}

	/**
	 * The arrays are stored as passed, not copied, and both must be non-null because their lengths
	 * are read.
	 */
	public PixelFailureReportPacket(boolean initiatedTest, Report[] reports, Rectangle[] rectangles) {
		this.initiatedTest = initiatedTest;
		raw_reports = reports;
		raw_rectangles = rectangles;
		this.reports = generate_full_report(raw_reports, raw_rectangles);
	}	

	public Report[] getFailedPixels() {
		return raw_reports;
	}

	public Rectangle[] getJumperedOutRegions() {
		return raw_rectangles;
	}

	/**
	 * Maps each rectangle's top-left corner to a module index counted row by row. For 16x8 modules
	 * with 4 per row, a rectangle at (35,17) gives row 2, column 2, index 10. There is one entry
	 * per rectangle and duplicates are kept.
	 */
	public int[] getJumperedModules(int moduleWidth, int moduleHeight, int modulesPerRow) {
		if (raw_rectangles.length == 0)
			return new int[]{};
		ArrayList<Integer> failed_modules = new ArrayList<Integer>();
		for (Rectangle r : raw_rectangles) {
			int row = r.y / moduleHeight;
			int col = r.x / moduleWidth;
			failed_modules.add(row * modulesPerRow + col);
		}
		int ret[] = new int[failed_modules.size()];
		for (int i=0; i< ret.length; i++) {
			ret[i] = failed_modules.get(i);
		}
		return ret;
	}

	/**
	 * Sizes the result as the single reports plus width*height for each rectangle, copies the
	 * single reports first, then walks each rectangle row by row. Two reports plus a 3x2 rectangle
	 * at (10,5) give 8 entries, the last six being (10,5),(11,5),(12,5),(10,6),(11,6),(12,6).
	 */
	private static Report[] generate_full_report(Report[] reports, Rectangle[] rectangles) {
		if (rectangles.length == 0) return reports;
		int total_count = reports.length;
		for (Rectangle r : rectangles) {
			total_count += r.width * r.height;
		}
		Report[] report = new Report[total_count];
		int pos = 0;
		for (Report r : reports) {
			report[pos++] = r;
		}
		
		for (Rectangle r : rectangles) {
			for (int y = 0; y < r.height; y++) {
				for (int x = 0; x < r.width; x++) {
					report[pos++] = new Report(r.x + x, r.y + y, r.causeBitfield);
				}
			}
			
		}
		return report;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		PixelFailureReportPacket.writePacket(out, version, initiatedTest, raw_reports, raw_rectangles);
	}

	/**
	 * Wire layout: type byte, flag byte, 16-bit report count, 5 bytes per report, 8-bit rectangle
	 * count, 7 bytes per rectangle. Counts must stay within 65535 reports and 255 rectangles,
	 * since writeShort and writeByte keep only the low bits.
	 */
	public static void writePacket(DataOutputStream out, int version, boolean initiatedTest, Report[] reports, Rectangle[] rectangles) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeByte(initiatedTest ? 1 : 0);
		out.writeShort(reports.length);
		for (Report r : reports) {
			r.write(out);
		}
		out.writeByte(rectangles.length);
		for (Rectangle r : rectangles) {
			r.write(out);
		}
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.pixelFailureReportPacket(this);
	}
	

	public static class Report {
		public int x;
		public int y;
		/**
		 * Stored as a signed byte, so a read value of 200 is held as -56. writeByte still sends
		 * the same 8 bits back.
		 */
		public byte causeBitfield;
		
		public Report(int x, int y, int bitfield) {
			this.x = x;
			this.y = y;
			this.causeBitfield = (byte) bitfield;
		}
		
		public Report(DataInput in) throws IOException {
			x = in.readUnsignedShort();
			y = in.readUnsignedShort();
			causeBitfield = (byte) in.readUnsignedByte();
		}
		
		public void write(DataOutput out) throws IOException {
			out.writeShort(x);
			out.writeShort(y);
			out.writeByte(causeBitfield);
		}
		
		/**
		 * Shows only the coordinates, not the cause.
		 */
		@Override
		public String toString() {
			return "(" + x + "," + y + ")";
		}
		
		@Override
		public boolean equals(Object o1) {
			if (!(o1 instanceof Report))
				return false;
			Report o = (Report) o1;
			return o.x == x && o.y == y && o.causeBitfield == causeBitfield;
		}
	}
	public static final Report[] NULL_REPORT_ARRAY = new Report[0];



	
	public static class Rectangle {
		public int x;
		public int y;
		public int width;
		public int height;
		public byte causeBitfield;
		
		public Rectangle(int x, int y, int width, int height, int bitfield) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.causeBitfield = (byte) bitfield;
		}
		
		public Rectangle(DataInput in) throws IOException {
			x = in.readUnsignedShort();
			y = in.readUnsignedShort();
			// Width and height take one unsigned byte each, so one rectangle covers at most 255 by
			// 255 pixels.
			width = in.readUnsignedByte();
			height = in.readUnsignedByte();
			causeBitfield = (byte) in.readUnsignedByte();
		}
		
		public void write(DataOutput out) throws IOException {
			out.writeShort(x);
			out.writeShort(y);
			out.writeByte(width);
			out.writeByte(height);
			out.writeByte(causeBitfield);
		}
		
		@Override
		public boolean equals(Object o1) {
			if (!(o1 instanceof Rectangle))
				return false;
			Rectangle o = (Rectangle) o1;
			return o.x == x && o.y == y && o.causeBitfield == causeBitfield
					&& o.height == height && o.width == width;
		}
		
		@Override
		public String toString() {
			return "(" + x + "," + y + "," + width + "," + height + ")";
		}
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof PixelFailureReportPacket))
			return false;
		PixelFailureReportPacket o = (PixelFailureReportPacket) o1;
		// Reports match on coordinates and cause, and rectangles on all five fields, compared
		// position by position within each array.
		return initiatedTest == o.initiatedTest 
				&& Arrays.equals(o.reports, reports)
				&& Arrays.equals(raw_reports, o.raw_reports)
				&& Arrays.equals(raw_rectangles, o.raw_rectangles);
	}
	
	public String debug() {
		StringBuilder sb = new StringBuilder();
		System.out.println("Individual pixel failures: " + raw_reports.length);
		for (Rectangle r : raw_rectangles) {
			System.out.println("Failed module: " + r);
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return "{PixelFailureReportPacket}";
	}
}
