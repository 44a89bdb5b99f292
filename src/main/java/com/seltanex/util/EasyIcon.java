package com.seltanex.util;

import com.seltanex.info.Log;

import java.net.URL;

import javax.swing.ImageIcon;

/** Icons from images on the classpath (e.g. "images/power.png"). */
public final class EasyIcon
{
	private static final String LOG_ID = "EASY_ICON";

	/** Null if there is no such image. */
	public static ImageIcon getIcon(String resource)
	{
		// Class.getResource reads a name without a leading slash relative to this class's package;
		// the slash makes it start at the classpath root.
		URL url = EasyIcon.class.getResource(resource.startsWith("/") ? resource : "/" + resource);
		if (url == null)
		{
			Log.warn(LOG_ID, "No image %s", resource);
			return null;
		}
		return new ImageIcon(url);
	}
}
