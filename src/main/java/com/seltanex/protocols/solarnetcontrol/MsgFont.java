/*
 * Carries a display font as a binary blob alongside a request flag and an md5 byte field.
 * getBinaryBlob serializes the font into bytes, and binaryBlob rebuilds the font from bytes read
 * through an MD5 digest wrapper. invoke routes the message to the handler's font method.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayFont;
import com.seltanex.util.DataInputStreamDigestWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.security.MessageDigest;

public class MsgFont extends SolarNetControlMessage
{
	public static final int ID = 25;

	private static final String LOG_ID = "MSG_FONT";

	public boolean request;
	public byte[] md5;

	/**
	 * Marked transient, so serializers that honor the keyword skip it; the font travels through
	 * the blob methods instead.
	 */
	public transient DisplayFont font;

	@Override
	public byte[] getBinaryBlob()
	{
		if (font != null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
				font.write(out);
				return out.toByteArray();
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}

		// Null is returned both when there is no font and when writing fails; a failure is also
		// logged.
		return null;
	}

	@Override
	public void binaryBlob(byte[] array)
	{
		try {
			DataInputStreamDigestWrapper digestWrapper = new DataInputStreamDigestWrapper(MessageDigest.getInstance("MD5"));
			ByteArrayInputStream in = new ByteArrayInputStream(array);
			digestWrapper.setDataInputStream(new DataInputStream(in));
			this.font = new DisplayFont(digestWrapper, "");
			in.close();
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		}
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.font(this);
	}
}
