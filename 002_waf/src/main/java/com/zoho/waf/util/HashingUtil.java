/*
 * Hashes a string's bytes with 128-bit xxHash and returns the result as 16 bytes or as base-16
 * text.
 */
package com.zoho.waf.util;

import java.nio.ByteBuffer;

import net.openhft.hashing.LongTupleHashFunction;

public class HashingUtil {
	public static byte[] getXXHashAsByteArray(String identifier) {
		if (identifier == null) {
			return null;
		}
		
		// getBytes uses the platform default charset, so non-ASCII input gives the same hash only
		// under the same default.
		long[] hashOutputs = LongTupleHashFunction.xx128().hashBytes(identifier.getBytes());
		long msb = hashOutputs[1];
		long lsb = hashOutputs[0];
		// ByteBuffer writes big-endian, and the second long goes first, filling bytes 0 to 7.
		ByteBuffer byteBuffer = ByteBuffer.allocate(16);
		byteBuffer.putLong(msb);
		byteBuffer.putLong(lsb);
		
		return byteBuffer.array();
	}
	
	public static String getXXHash(String identifier) {
		if (identifier == null) {
			return null;
		}
		
		byte[] hashValue = getXXHashAsByteArray(identifier);
		
		return EncryptUtil.BASE16_ENCODE(hashValue);
	}
}
