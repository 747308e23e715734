/*
 * encrypt and decrypt share getCipher, which derives the key again on every call from the fixed
 * prefix and the key name, so a value decrypts only under the same key name it was encrypted with.
 */
package com.rensato.player.common;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC under a key made from the key name, so text encrypted on one launch decrypts on the
 * next. The output is Base64 of the random IV followed by the cipher text.
 */
public class Crypto {
	private static final String KEY_SALT = "com.rensato.player.";
	private static final int IV_LENGTH = 16;

	public String encrypt(String keyName, String plainText) throws Exception {
		// 16 bytes is the AES block size, which CBC needs for its IV; a fresh IV on each call
		// makes equal texts encrypt differently.
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] cipherText = getCipher(keyName, Cipher.ENCRYPT_MODE, new IvParameterSpec(iv)).doFinal(plainText.getBytes("UTF-8"));
		// Example: 5 UTF-8 bytes pad to one 16-byte block, so out holds 32 bytes and the Base64
		// text is 44 characters.
		byte[] out = new byte[IV_LENGTH + cipherText.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public String decrypt(String keyName, String cipherText) throws Exception {
		byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
		// The first 16 decoded bytes are the IV and the rest is cipher text; under another key
		// name doFinal usually fails with a padding exception.
		Cipher cipher = getCipher(keyName, Cipher.DECRYPT_MODE, new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
	}

	private Cipher getCipher(String keyName, int mode, IvParameterSpec iv) throws Exception {
		// SHA-256 gives 32 bytes, so the key is AES-256.
		byte[] key = MessageDigest.getInstance("SHA-256").digest((KEY_SALT + keyName).getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), iv);
		return cipher;
	}
}
