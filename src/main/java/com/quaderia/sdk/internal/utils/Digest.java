/*
 * Every string and byte path funnels into digest, which looks up the algorithm by name and
 * hex-encodes the result. Each output byte becomes two characters, so a SHA-1 hash is always 40
 * characters long.
 */
package com.quaderia.sdk.internal.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests rendered as lowercase hex strings. Strings are hashed as their UTF-8 bytes; the
 * hash methods use plain SHA-1.
 */
public final class Digest {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Digest of data with the named algorithm ("md5", "sha-1", ...), as lowercase hex.
	 */
	public static String digest(byte[] data, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			return toHex(md.digest(data));
		} catch (NoSuchAlgorithmException e) {
			// An unknown name becomes an unchecked IllegalArgumentException, so callers need no
			// checked handling.
			throw new IllegalArgumentException("Unknown digest algorithm: " + algorithm, e);
		}
	}

	public static String hash(byte[] data) {
		return digest(data, "SHA-1");
	}

	public static String hash(String text) {
		return hash(utf8(text));
	}

	/**
	 * Hash of the canonical request string that goes into the request signature.
	 */
	public static String hashPayload(String payload) {
		return hash(payload);
	}

	/**
	 * Hash of the salted string that is sent as the request signature.
	 */
	public static String hashSignature(String text) {
		return hash(text);
	}

	private static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this wrapper only satisfies the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking to 0..255 stops sign extension: byte -1 becomes 255, which is written as
			// "ff".
			int v = bytes[i] & 0xff;
			out[i * 2] = HEX[v >>> 4];
			out[i * 2 + 1] = HEX[v & 0x0f];
		}
		return new String(out);
	}
}
