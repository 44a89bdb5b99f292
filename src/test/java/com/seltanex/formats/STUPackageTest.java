/*
 * Builds zip update packages and checks STUPackage.verify, which returns null when a package fits
 * the unit and an error message when it does not. The checksum file is named after the unit's
 * serial, and it holds the MD5 of every file's contents, taken in TreeMap key order, followed by
 * the secret. Passing changed content swaps one file after the checksum is taken, which gives a
 * tampered package.
 */
package com.seltanex.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class STUPackageTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private File makePackage(String serial, String secret, String changedContent) throws Exception {
		File f = tmp.newFile();
		// Packages built here upgrade from 3.1 or 3.2 to 3.3.
		makePackage(f, "3.1 3.2", "3.3", serial, secret, changedContent);
		return f;
	}

	/** Writes a package from the versions given to the one given, for the unit's serial and secret. */
	public static void makePackage(File f, String from, String to, String serial, String secret, String changedContent) throws Exception {
		Map<String, String> files = new TreeMap<String, String>();
		files.put("meta/version", "100");
		files.put("meta/from", from);
		files.put("meta/to", to);
		files.put("meta/space_needed", "5000");
		files.put("usr/bin/player", "binary contents");
		// Keys sort as meta/from, meta/space_needed, meta/to, meta/version, usr/bin/player, so
		// their contents are hashed in that order; digest(secret) then adds the secret's bytes
		// before finishing the hash.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (String content : files.values())
			md5.update(content.getBytes());
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest(secret.getBytes()))
			hex.append(String.format("%02x", b));
		// The new content goes in after hashing, so the stored checksum still matches the original
		// content.
		if (changedContent != null)
			files.put("usr/bin/player", changedContent);
		// Added after the digest, so the checksum file is not part of its own checksum.
		files.put("mutable/system/" + serial, hex.toString());

		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			for (Map.Entry<String, String> e : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue().getBytes());
				zip.closeEntry();
			}
		}
	}

	@Test
	public void verifiesPackageForItsSerialOnly() throws Exception {
		File stu = makePackage("SN42", "s3cret", null);
		assertNull(new STUPackage(stu).verify("3.2", "SN42", "s3cret", 10000));
		// No checksum entry is named SN43, so the package is refused for that serial.
		assertEquals("Package does not support this system.", new STUPackage(stu).verify("3.2", "SN43", "s3cret", 10000));
		// 3.0 is not one of the from versions "3.1 3.2".
		assertEquals("Package not intended for a version 3.0 system.", new STUPackage(stu).verify("3.0", "SN42", "s3cret", 10000));
		// The package asks for 5000 of free space; 10000 is enough, 100 is not.
		assertEquals("Package needs more free space than is available.", new STUPackage(stu).verify("3.2", "SN42", "s3cret", 100));
	}

	@Test
	public void changedFileFailsChecksum() throws Exception {
		File stu = makePackage("SN42", "s3cret", "tampered contents");
		assertEquals("Package checksum invalid.", new STUPackage(stu).verify("3.2", "SN42", "s3cret", 10000));
	}
}
