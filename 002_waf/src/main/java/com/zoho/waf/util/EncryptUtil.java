package com.zoho.waf.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class EncryptUtil {
	public enum EncryptionAlgorithm {
		MD5
	}

	/**
	 * Lower-case hexadecimal, two characters a byte.
	 */
	public static String BASE16_ENCODE(byte[] data) {
		return Hex.encodeHexString(data);
	}

	/**
	 * Null for text that is not hexadecimal.
	 */
	public static byte[] BASE16_DECODE(String data) {
		try {
			return Hex.decodeHex(data);
		}
		catch(DecoderException e) {
			return null;
		}
	}

	/**
	 * One-way: the SHA-256 digest of the salted value, in hexadecimal. The same value and salt
	 * always give the same text, so callers compare digests.
	 */
	public static String encrypt(String value, String salt) {
		return DigestUtils.sha256Hex(salt + ":" + value);
	}
}
