/*
 * Derives one AES key and one IV from the shared key string in the constructor and reuses both for
 * every call. Each call builds its own Cipher from them, so encrypting and decrypting need no
 * particular order, and an instance carries no state between calls beyond the key and IV.
 */
package com.lorrotia.deal.common;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) keyed by the SHA-256 of the key string, its IV the MD5 of the key
 * string, so that equal keys on both ends give equal texts. Texts travel as Base64.
 */
public class Crypto {
	private SecretKeySpec key;
	private IvParameterSpec iv;

	public Crypto(String keyString) {
		try {
			byte[] keyBytes = keyString.getBytes("UTF-8");
			// SHA-256 yields 32 bytes, an AES-256 key; MD5 yields 16, the AES block size that a
			// CBC IV must have.
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyBytes), "AES");
			iv = new IvParameterSpec(MessageDigest.getInstance("MD5").digest(keyBytes));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, iv);
		return cipher;
	}

	/** A null text (a device without an id) is sent as "null", as the signature writes it. */
	public String encryptAsBase64(String text) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(String.valueOf(text).getBytes("UTF-8"));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String decryptFromBase64(String text) {
		try {
			// A wrong key, bad Base64 or broken padding all end in IllegalStateException; the
			// method never returns null.
			byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(data, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
