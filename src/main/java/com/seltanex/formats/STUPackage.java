/*
 * Checks an update package stored as a zip archive against a player's version, serial, secret and
 * free space. verify reads meta entries under a base directory chosen from the version and
 * requires an entry named by the serial under mutable/system/. It then hashes with MD5 every entry
 * outside the mutable subtree, in sorted name order, followed by the secret's bytes, and compares
 * the lowercase hex result with the text of that serial entry. Progress is reported per hashed
 * entry to an optional listener, and main runs verify from the command line.
 */
package com.seltanex.formats;

import com.seltanex.gui.TR;
import com.seltanex.util.ProgressListener;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class STUPackage {
	private String filename;
	
	private ProgressListener progressListener = null;
	public void setProgressListener(ProgressListener pl) { progressListener = pl; }
	
	public STUPackage(String fn) {
		filename = fn;
	}
	public STUPackage(File f) {
		filename = f.getAbsolutePath();
	}
	
	/**
	 * Listener exceptions are printed and swallowed, so a failing listener does not stop
	 * verification.
	 */
	private void progress(int done, int total) {
		if(progressListener != null) {
			try {
				progressListener.progress(done, total);				
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Sizes the buffer from the entry's declared size and keeps reading until it is full; a
	 * missing entry throws, and verify returns that exception's message.
	 */
	private byte[] readToBytes(ZipFile stu, String name) throws Exception {
		ZipEntry ze = stu.getEntry(name);
		if(ze == null) {
			throw new Exception(name + " not found in STU file.");
		}

	    InputStream is = stu.getInputStream(ze);
       
	    byte[] rv = new byte[(int)ze.getSize()];
	    for(int read = 0; read < rv.length; read += is.read(rv, read, rv.length-read));
	    is.close();
	    
	    return rv;
	}
	
	private String readToString(ZipFile stu, String name) throws Exception {
       // Decodes with the platform default charset.
       return new String(readToBytes(stu, name));  
	}
	
    /**
     * Checks the update file to make sure it is "valid".
     * 
     * @param currentVersion The version of the player's system; it must be listed in the package's meta/from.
     * @param serial The serial number of the player, as it is named under mutable/system/ in the package.
     * @param secret The secret appended to the digest of the package contents.
     * @param freeSpace The space available to unzip the file.
     * @return null if the file is valid, feedback to show for the user otherwise.
     */
    public String verify(String currentVersion, String serial, String secret, long freeSpace) {
	    try {
    		String baseDir;
    		// Versions with these two prefixes look for the package under mutable/v2/; all others
    		// look at the archive root.
    		if(currentVersion.startsWith("TRAFIX-2") || currentVersion.startsWith("Agility-2"))
    		    baseDir = "mutable/v2/";
    		else
    		    baseDir = "";
    		
	        ZipFile stu;
	        try {
	        	stu = new ZipFile(filename);
	        } catch (ZipException ze) {
	        	return TR.get("Package format corrupt.");
	        }
	        
	        
	        if(stu.getEntry(baseDir + "meta/version") == null)
	        	return TR.get("Package is not a Solartech upgrade.");
	        
	        String version = readToString(stu, baseDir + "meta/version");
	        // Only versions 100 to 199 pass: 105 / 100 is 1, while 200 / 100 is 2. Text that is
	        // not an integer throws, and its message is returned.
	        if(Integer.parseInt(version)/100 != 1)
	        	return TR.get("Package version unknown.");
	        
	        if(stu.getEntry(baseDir + "mutable/system/" + serial) == null)
	        	return TR.get("Package does not support this system.");
	        
	        boolean seen_current = false;
	        // The from list is split on single spaces, and the current version must match one
	        // entry exactly.
	        String[] from_versions = readToString(stu, baseDir + "meta/from").split(" ");
	        for(String v : from_versions) {
	            if(v.equals(currentVersion)) {
	                seen_current = true;
	                break;
	            }
            }
	        
	        if(!seen_current) {
	            for(String v : from_versions) {
	                System.out.println("    from " + v);
	            }
	            return String.format(TR.get("Package not intended for a version %s system."), currentVersion);
	        }
	        
	        // Read only so that a missing meta/to entry throws.
	        readToString(stu, baseDir + "meta/to");
	        
	        long space_needed = Long.parseLong(readToString(stu, baseDir + "meta/space_needed"));
	        if(space_needed > freeSpace)
	        	return TR.get("Package needs more free space than is available.");
	        
	        ArrayList<String> files = new ArrayList<String>();
	        
	        Enumeration<? extends ZipEntry> zipEntryEnumeration= stu.entries();
	        // Keeps every entry whose name does not start with baseDir plus mutable, including
	        // entries outside baseDir, so the serial entry holding the expected digest is never
	        // itself hashed.
	        while(zipEntryEnumeration.hasMoreElements()) {
	        	String name = zipEntryEnumeration.nextElement().getName();
	        	if(!name.startsWith(baseDir + "mutable"))
	        		files.add(name);
	        }
	        
	        int total = files.size();
	        int done = 0;
	        progress(done, total);
	        
	        // Sorting makes the digest independent of the order of entries in the archive.
	        Collections.sort(files);
	        
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        
	        for(String name : files) {
	        	digest.update(readToBytes(stu,name));
	        	
	        	done++;
	        	progress(done,total);
	        }

	        // The secret's bytes are the final input to the digest; each digest byte becomes two
	        // lowercase hex digits.
	        byte[] digest_bytes = digest.digest(secret.getBytes());
	        String hex_digest = "";
	        for(byte v : digest_bytes) {
	        	hex_digest += String.format("%02x", v);
	        }
	        
	        if(!hex_digest.equals(readToString(stu, baseDir + "mutable/system/" + serial)))
	        	return TR.get("Package checksum invalid.");
	        
	        stu.close();
	        
		    return null;
	        
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	        return ex.getMessage();
	    }
	}
	

	/**
	 * Arguments are the package path, version, serial, secret and free space; the last is parsed
	 * as an int.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length < 5) {
			System.err.println("usage: command <stu file> <version> <serial> <secret> <free space>");
			return;
		}
		
	    STUPackage stu = new STUPackage(args[0]);

	    
	    ProgressListener pl = new ProgressListener() {
			public void progress(int done,int total) {
				System.out.println("Progress: " + done + " of " + total);
			}
	    };
	    stu.setProgressListener(pl);
	    
	    System.out.println("Result: " + stu.verify(
	    			args[1],
	    			args[2],
	    			args[3],
	    			Integer.parseInt(args[4])));
	    
	}
	
	
}
