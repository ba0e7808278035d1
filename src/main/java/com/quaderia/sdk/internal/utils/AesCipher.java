/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using the UTF-8 bytes of a string
 * as the key. encrypt emits a random 16-byte IV followed by the ciphertext, and decrypt expects
 * that same layout, so the output of one feeds straight into the other. Both return null on the
 * failures they catch instead of throwing.
 */
package com.quaderia.sdk.internal.utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher
{

	public static byte[] decrypt(byte[] data, String key) {
		try {
			// The key's UTF-8 byte length must be a valid AES key size such as 16 bytes. Other
			// lengths fail at cipher init and return null.
			byte[] bkey = key.getBytes("UTF-8");
			SecretKeySpec skeySpec = new SecretKeySpec(bkey, "AES");

			// the first 16 bytes hold the IV
			byte[] ivBytes = new byte[16];
			// data must hold at least 16 bytes. A shorter array throws
			// ArrayIndexOutOfBoundsException here, which is not caught.
			for (int i = 0; i < 16; i++) {
				ivBytes[i] = data[i];
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(data, 16, data.length - 16);

			IvParameterSpec iv = new IvParameterSpec(ivBytes);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			return cipher.doFinal(out.toByteArray());
		} catch (GeneralSecurityException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static byte[] encrypt(String plaintext, String encryptionKey) {
		try {
			byte[] key = encryptionKey.getBytes("UTF-8");
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

			SecureRandom random = new SecureRandom();
			byte[] ivBytes = new byte[16];
			random.nextBytes(ivBytes);

			IvParameterSpec iv = new IvParameterSpec(ivBytes);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

			// Padding rounds up to the next 16-byte block. A 5-byte plaintext gives 16 bytes of
			// ciphertext and 32 bytes of output with the IV, and a 16-byte plaintext gains a whole
			// extra padding block.
			byte[] encryptedData = cipher.doFinal(plaintext.getBytes("UTF-8"));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(ivBytes);
			out.write(encryptedData);
			out.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.toString();
		}
		return null;
	}
}
