/*
 * Checks that a DynamicString draws the default text of its placeholder until the events source
 * supplies a value, and then draws that value. Each frame is compared pixel by pixel with plain
 * text drawn by drawAutomaticText on a 48x27 NullDisplayPanel, with the same font manager, so the
 * check does not depend on any particular font. A proxy OperatingEnvironment links the string to a
 * SourceProtocol.
 */
package com.seltanex.formats;

import static org.junit.Assert.assertArrayEquals;

import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.PictureElement;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class DynamicStringTest {
	private final DisplayFontManager fonts = new DisplayFontManager();

	private static int[][] intensities(PictureElement[][] px) {
		// Assumes a non-empty, rectangular grid, sizing every row by the first one.
		int[][] i = new int[px.length][px[0].length];
		for (int y = 0; y < px.length; y++)
			for (int x = 0; x < px[y].length; x++)
				i[y][x] = px[y][x].getIntensity();
		return i;
	}

	private int[][] drawn(String text) {
		DisplayBuffer buffer = new DisplayBuffer(new NullDisplayPanel(48, 27), fonts);
		buffer.drawAutomaticText(text);
		return intensities(buffer.getBuffer());
	}

	@Test
	public void drawsTheTextItsSourceDelivers() {
		// The environment hands the string's listener to the unit's source protocol, as the unit pane does.
		SourceProtocol daemon = new SourceProtocol(null, null, false, false, false);
		// The proxy forwards addListener calls to the daemon and returns null from every call.
		OperatingEnvironment env = (OperatingEnvironment) Proxy.newProxyInstance(OperatingEnvironment.class.getClassLoader(),
			new Class<?>[] {OperatingEnvironment.class}, (proxy, method, args) -> {
				if (method.getName().equals("addListener"))
					daemon.addListener((EventsPacketHandler) args[0]);
				return null;
			});
		DynamicString s = new DynamicString("V<Battery Voltage[\"nd\"]>");
		DisplayBuffer buffer = new DisplayBuffer(new NullDisplayPanel(48, 27), fonts);

		// Before any packet arrives, the placeholder draws as its default text "nd", so the frame
		// matches "Vnd".
		assertArrayEquals(drawn("Vnd"), intensities(s.frameIterator(48, 27, 3000, buffer, fonts, env, 20).next().getPixels()));
		daemon.dispatchPacket(new EventsTextDataPacket("Battery Voltage", "12.80"));
		// A new frame iterator is taken after the packet, so its first frame shows the value
		// "12.80" that the listener received.
		assertArrayEquals(drawn("V12.80"), intensities(s.frameIterator(48, 27, 3000, buffer, fonts, env, 20).next().getPixels()));
	}
}
