package com.seltanex.controlcenter;

import com.seltanex.info.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The units the program manages, by id. Given a folder, every change is written to the units file
 * there, the records of UnitData.getAsHashMap; with a password the file is encrypted with a key
 * derived from it (AES-GCM, so a wrong password fails to open it). Without a folder (command-center
 * mode, where the server holds the units) nothing is stored.
 */
public class CmsUnitsData
{
	private static final String LOG_ID = "UNITS";
	private static final String FILE_NAME = "cms_units.dat";
	/**
	 * The first byte of the units file.
	 */
	private static final int PLAIN = 0, ENCRYPTED = 1;

	/**
	 * Sorted by id, so getCmsUnits lists the units in id order.
	 */
	private final TreeMap<String, UnitData> units = new TreeMap<>();
	private final File file;
	/**
	 * Empty means stored unencrypted; a store without a folder keeps it empty.
	 */
	private String password = "";

	public CmsUnitsData()
	{
		file = null;
	}

	/**
	 * Reads the units stored in the folder; an empty password opens a file stored without one.
	 * Throws IOException "Incorrect password!" when the password does not open it.
	 */
	public CmsUnitsData(String directory, String password) throws IOException
	{
		file = new File(directory, FILE_NAME);
		this.password = password;
		if(!file.exists())
			return;
		// Layout, mirroring writeUnitsData: unit count, then per unit its entry count and, per
		// entry, key, present flag and value when present.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(open(Files.readAllBytes(file.toPath()), password)));
		for(int n = in.readInt(); n > 0; n--)
		{
			HashMap<String, String> record = new HashMap<>();
			for(int k = in.readInt(); k > 0; k--)
				record.put(in.readUTF(), in.readBoolean() ? in.readUTF() : null);
			add(new UnitData(record));
		}
	}

	/**
	 * True when the units file in the folder is stored with a password.
	 */
	public static boolean needPassword(String directory)
	{
		File f = new File(directory, FILE_NAME);
		try
		{
			// An empty file throws ArrayIndexOutOfBoundsException and counts as having no
			// password.
			return f.exists() && Files.readAllBytes(f.toPath())[0] == ENCRYPTED;
		}
		catch(IOException | ArrayIndexOutOfBoundsException ex)
		{
			return false;
		}
	}

	/**
	 * Stores the units again under the new password; an empty one stores them unencrypted.
	 */
	public synchronized void setPassword(String password)
	{
		this.password = password;
		writeUnitsData();
	}

	public synchronized UnitData[] getCmsUnits()
	{
		return units.values().toArray(new UnitData[units.size()]);
	}

	public synchronized UnitData getCmsUnit(String id)
	{
		return units.get(id);
	}

	/**
	 * A null id matches no unit; with several matches the first in id order wins.
	 */
	public synchronized UnitData getCmsUnitBySolarnetID(String solarnetID)
	{
		for(UnitData u : units.values())
			if(solarnetID != null && solarnetID.equals(u.solarnetID))
				return u;
		return null;
	}

	public synchronized boolean containsUnit(String id)
	{
		return units.containsKey(id);
	}

	public synchronized void addCmsUnit(UnitData unit)
	{
		add(unit);
		writeUnitsData();
	}

	/**
	 * Stores the unit under its id, replacing any unit with that id.
	 */
	public void setCmsUnit(UnitData unit)
	{
		// Units are keyed by id, so storing replaces any unit with that id and rewrites the file.
		addCmsUnit(unit);
	}

	public synchronized void deleteCmsUnit(String id)
	{
		units.remove(id);
		writeUnitsData();
	}

	/**
	 * The file is not rewritten; the stored units remain until the next write.
	 */
	public synchronized void clear()
	{
		units.clear();
	}

	private void add(UnitData unit)
	{
		// Used both when reading the file, which must not write, and by addCmsUnit, which writes
		// after.
		unit.setParent(this);
		if(unit.properties == null)
			unit.loadProperties();
		units.put(unit.id, unit);
	}

	/**
	 * Writes every unit to the units file; a failure is logged and the units stay in memory.
	 */
	public synchronized void writeUnitsData()
	{
		if(file == null)
			return;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(units.size());
			for(UnitData u : units.values())
			{
				HashMap<String, String> record = u.getAsHashMap();
				out.writeInt(record.size());
				for(Map.Entry<String, String> e : record.entrySet())
				{
					out.writeUTF(e.getKey());
					out.writeBoolean(e.getValue() != null);
					if(e.getValue() != null)
						out.writeUTF(e.getValue());
				}
			}
			// The records are built completely before the file is touched. A string over 65535
			// encoded bytes makes writeUTF throw, and the old file stays as it was.
			Files.write(file.toPath(), seal(bytes.toByteArray(), password));
		}
		catch(IOException | GeneralSecurityException ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException
	{
		// PBKDF2, 65536 iterations, 128-bit key: AES-128. The same password and salt always give
		// the same key, which is why the salt is stored.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 128)).getEncoded();
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// 128-bit tag; a wrong key or altered bytes make doFinal throw.
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}

	/**
	 * The file's bytes: a kind byte, then the records, or for a password the salt, the IV and
	 * the encrypted records.
	 */
	private static byte[] seal(byte[] data, String password) throws GeneralSecurityException
	{
		// The new array's first byte is left 0, which is PLAIN.
		if("".equals(password))
		{
			byte[] plain = new byte[data.length + 1];
			System.arraycopy(data, 0, plain, 1, data.length);
			return plain;
		}
		// Byte 0 is the kind, bytes 1-16 the salt and bytes 17-28 the 12-byte IV. Both are new at
		// every write.
		byte[] head = new byte[29];
		new SecureRandom().nextBytes(head);
		head[0] = ENCRYPTED;
		// The output is the data plus the 16-byte tag.
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, Arrays.copyOfRange(head, 1, 17), Arrays.copyOfRange(head, 17, 29)).doFinal(data);
		byte[] all = Arrays.copyOf(head, head.length + sealed.length);
		System.arraycopy(sealed, 0, all, head.length, sealed.length);
		return all;
	}

	private static byte[] open(byte[] all, String password) throws IOException
	{
		// Any first byte other than PLAIN is read as encrypted.
		if(all.length > 0 && all[0] == PLAIN)
			return Arrays.copyOfRange(all, 1, all.length);
		try
		{
			return cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOfRange(all, 1, 17), Arrays.copyOfRange(all, 17, 29)).doFinal(all, 29, all.length - 29);
		}
		catch(GeneralSecurityException | IllegalArgumentException ex)
		{
			// A wrong password and altered contents give the same message.
			throw new IOException("Incorrect password!");
		}
	}
}
