/*
 * Queues notices from any caller and posts them from run, one at a time in queue order. notify
 * only builds a map and adds it to a static queue shared by every instance. run takes each entry,
 * rereads the push URL, and posts the map as JSON through Gson. Nothing is sent until a notifier
 * thread has been started.
 */
package com.seltanex.solarnet;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends notices to the users' mobile devices: each is posted as JSON ({"to", "type", "message"})
 * to the push service whose URL is in mobile_push_url.txt. Without that file notices are only
 * logged.
 */
public class SolarNetMobileNotifier extends Thread {
	private static final String LOG_ID = "MOBILE_NOTIFIER";
	private static final File PUSH_URL_FILE = new File("mobile_push_url.txt");
	/**
	 * The queue is unbounded, so add in notify never blocks, and take in run waits until a notice
	 * arrives.
	 */
	private static final LinkedBlockingQueue<HashMap<String, String>> queue = new LinkedBlockingQueue<HashMap<String, String>>();

	public SolarNetMobileNotifier() {
		super("SolarNetMobileNotifier");
	}

	public static void notify(String notificationTypeID, String clientMobileId, String message) {
		HashMap<String, String> n = new HashMap<String, String>();
		n.put("to", clientMobileId);
		n.put("type", notificationTypeID);
		n.put("message", message);
		queue.add(n);
	}

	@Override
	public void run() {
		Gson gson = new Gson();
		while (true) {
			try {
				HashMap<String, String> n = queue.take();
				// The file is read again for every notice, so a change to the URL applies to the
				// next notice without a restart.
				String url = FileUtils.slurpAnyway(PUSH_URL_FILE).trim();
				if (url.isEmpty()) {
					Log.info(LOG_ID, "No push service for %s: %s", n.get("to"), n.get("message"));
					continue;
				}
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = c.getOutputStream()) {
					out.write(gson.toJson(n).getBytes(StandardCharsets.UTF_8));
				}
				// Integer division by 100 picks out the status class; for example, 404 gives 4,
				// which is logged. The notice is not retried.
				if (c.getResponseCode() / 100 != 2)
					Log.warn(LOG_ID, "The push service answered %d for %s", c.getResponseCode(), n.get("to"));
				c.disconnect();
			} catch (InterruptedException ex) {
				// An interrupt during take is the only way the loop ends. Any other exception is
				// logged, and the thread moves on to the next notice.
				return;
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}
}
