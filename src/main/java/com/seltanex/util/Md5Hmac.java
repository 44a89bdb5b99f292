/*
 * Computes HMAC-MD5 tags. The key is reduced to one 64-byte MD5 block and XORed with 0x36 for the
 * inner pad and 0x5c for the outer pad. The 16-byte result is MD5(outer pad + MD5(inner pad +
 * data)). The keyed constructor precomputes both pads for the two get methods, while getHmac
 * builds them from a key passed on each call. All methods share one MessageDigest and rely on
 * digest() resetting it between the inner and outer passes.
 */
package com.seltanex.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hmac {
	private static final String LOG_ID = "MD5 HMAC";
	
	private final MessageDigest md5 = MessageDigest.getInstance("MD5");
	
	private final byte[] i_key;
	private final byte[] o_key;
	
	public Md5Hmac() throws NoSuchAlgorithmException {
		this.o_key = null;
		this.i_key = null;
	}

	public Md5Hmac(byte[] key) throws NoSuchAlgorithmException {
		// Keys longer than the block are hashed first, so a 100-byte key becomes a 16-byte digest
		// that the next step pads with 48 zero bytes.
		if(key.length > 64)
			key = md5.digest(key);
		
		if(key.length < 64) {
			byte[] tmp = new byte[64];
			System.arraycopy(key, 0, tmp, 0, key.length);
			
			for(int i = key.length; i < 64; i++)
				tmp[i] = 0;
			
			key = tmp;
		}
		
		// The pads are built once here, so each get call only runs the two hash passes.
		i_key = new byte[64];
		for(int i = 0; i < 64; i++)
			i_key[i] = (byte) (key[i] ^ (byte) 0x36);
		
		o_key = new byte[64];
		for(int i = 0; i < 64; i++)
			o_key[i] = (byte) (key[i] ^ (byte) 0x5c);
	}
	
	public byte[] get(byte[] data) {
		md5.update(i_key);
		
		// digest(data) hashes i_key followed by data and leaves md5 reset for the outer pass.
		byte[] inner = md5.digest(data);
		
		md5.update(o_key);
		
		return md5.digest(inner);
	}
	
	public byte[] get(byte[] data, int offset, int len) {
		md5.update(i_key);
		
		md5.update(data, offset, len);
		
		byte[] inner = md5.digest();
		
		md5.update(o_key);
		
		return md5.digest(inner);
	}
	
	public byte[] getHmac(byte[] data, byte[] key) {
		md5.reset();
		
		// This follows the same key reduction as the constructor, but it is repeated on every call
		// because the pads are not kept.
		if(key.length > 64)
			key = md5.digest(key);
		
		if(key.length < 64) {
			byte[] tmp = new byte[64];
			System.arraycopy(key, 0, tmp, 0, key.length);
			
			for(int i = key.length; i < 64; i++)
				tmp[i] = 0;
			
			key = tmp;
		}
		
		byte[] mkey = new byte[key.length];
		
		for(int i = 0; i < key.length ; i++)
			mkey[i] = (byte) (key[i] ^ (byte) 0x36);
		
		md5.update(mkey);
		
		byte[] inner = md5.digest(data);
		
		md5.reset();
		
		for(int i = 0; i < key.length ; i++)
			mkey[i] = (byte) (key[i] ^ (byte) 0x5c);
		
		md5.update(mkey);
		
		return md5.digest(inner);
	}
}
