/*
 * Folds strings and numbers into an int hash the way List.hashCode does: start from 1, and for
 * each argument in order take 31 times the running value plus that argument's hash. The typed
 * overloads fix the arity and order. The private chain methods choose each argument's hash:
 * String.hashCode or 0 for null, a long folded to 32 bits, an int as itself, and the Boolean or
 * Double hash codes. Argument order matters, so hash(a, b) and hash(b, a) usually differ.
 */
package com.zoho.waf.util;

public class HashUtil {
	
	public static int hash(long value1, long value2) {
		// Seeds with the first value's own hash instead of chaining it onto 1, so hash(1L, 2L) is
		// 31 + 2 = 33 while hash(new long[] {1, 2}) is 32 * 31 + 2 = 994.
		return chain(hashCode(value1), value2);
	}
	
	public static int hash(long value1, long value2, long value3) {
		return chain(chain(chain(1, value1), value2), value3);
	}
	
	public static int hash(String value1, long value2) {
		return chain(chain(1, value1), value2);
	}
	
	public static int hash(String value1) {
		return chain(1, value1);
	}
	
	public static int hash(String value1, String value2) {
		return chain(chain(1, value1), value2);
	}
	
	public static int hash(String value1, long value2, long value3) {
		return chain(chain(chain(1, value1), value2), value3);
	}
	
	public static int hash(String value1, long value2, long value3, long value4) {
		return chain(chain(chain(chain(1, value1), value2), value3), value4);
	}

	public static int hash(String value1, long value2, String value3) {
		return chain(chain(chain(1, value1), value2), value3);
	}
	
	public static int hash(long value1, String value2, String value3) {
		return chain(chain(chain(1, value1), value2), value3);
	}
	
	public static int hash(String value1, String value2, String value3) {
		return chain(chain(chain(1, value1), value2), value3);
	}
	
	public static int hash(String value1, String value2, String value3, String value4) {
		return chain(chain(chain(chain(1, value1), value2), value3), value4);
	}
	
	public static int hash(String value1, String value2, String value3, String value4, String value5) {
		return chain(chain(chain(chain(chain(1, value1), value2), value3), value4), value5);
	}
	
	public static int hash(String value1, String value2, int value3) {
		return chain(chain(chain(1, value1), value2), value3);
	}
	
	public static int hash(String value1, String value2, long value3) {
		return chain(chain(chain(1, value1), value2), value3);
	}
	
	public static int hash(String value1, String value2, String value3, long value4) {
		return chain(chain(chain(chain(1, value1), value2), value3), value4);
	}
	
	public static int hash(String value1, String value2, String value3, int value4) {
		return chain(chain(chain(chain(1, value1), value2), value3), value4);
	}
	
	public static int hash(String value1, long value2, long value3, int value4) {
		return chain(chain(chain(chain(1, value1), value2), value3), value4);
	}
	
	public static int hash(String value1, long value2, long value3, String value4) {
		return chain(chain(chain(chain(1, value1), value2), value3), value4);
	}
	
	public static int hash(String value1, long value2, String value3, String value4) {
		return chain(chain(chain(chain(1, value1), value2), value3), value4);
	}

	public static int hash(String value1, String value2, String value3, int value4, long value5) {
		return chain(chain(chain(chain(chain(1, value1), value2), value3), value4), value5);
	}
	
	public static int hash(String value1, long value2, long value3, String value4, int value5) {
		return chain(chain(chain(chain(chain(1, value1), value2), value3), value4), value5);
	}
	
	public static int hash(String value1, long value2, String value3, String value4, String value5) {
		return chain(chain(chain(chain(chain(1, value1), value2), value3), value4), value5);
	}

	public static int hash(String value1, long value2, String value3, String value4, String value5, String value6) {
		return chain(chain(chain(chain(chain(chain(1, value1), value2), value3), value4), value5), value6);
	}
	
	public static int hash(String value1, long value2, String value3, int value4, String value5, String value6) {
		return chain(chain(chain(chain(chain(chain(1, value1), value2), value3), value4), value5), value6);
	}
	
	public static int hash(String value1, long value2, long value3, String value4, int value5, String value6) {
		return chain(chain(chain(chain(chain(chain(1, value1), value2), value3), value4), value5), value6);
	}
	
	/**
	 * Three ints chained from 1: hash(1, 2, 3) is ((31 + 1) * 31 + 2) * 31 + 3 = 30817.
	 */
	public static int hash(int value1, int value2, int value3) {
		return chain(chain(chain(1, value1), value2), value3);
	}

	public static int hash(long value1, long value2, long value3, long value4, int value5, int value6) {
		return chain(chain(chain(chain(chain(chain(1, value1), value2), value3), value4), value5), value6);
	}
	public static int hash(String value1, long value2, long value3, long value4, int value5, String value6, int value7, String value8) {
		return chain(chain(chain(chain(chain(chain(chain(chain(1, value1), value2), value3), value4), value5), value6), value7), value8);
	}
	
	public static int hashCode(long value) {
	  // Same fold as Long.hashCode, with the high and low 32 bits XORed, so (1L << 32) | 1 hashes
	  // to 0.
	  return (int)(value ^ (value >>> 32));
	}
	
	private static int chain(int hash, String value) {
	     return 31 * hash + (value == null ? 0 : value.hashCode());
	}

	private static int chain(int hash, long value) {
	     // A negative int widened to long hashes differently than as an int: -1 adds -1 through
	     // the int chain but 0 through this one, so the int and long overloads are not
	     // interchangeable.
	     return 31 * hash + hashCode(value);
	}
	
	private static int chain(int hash, int value) {
	     return 31 * hash + value;
	}
	
	private static int chain(int hash, boolean value) {
	     // Boolean.hashCode gives 1231 for true and 1237 for false.
	     return 31 * hash + Boolean.hashCode(value);
	}
	
	private static int chain(int hash, double value) {
	     return 31 * hash + Double.hashCode(value);
	}

	public static int hash(String value1, long value2, long value3, long value4, long value5, int value6,
			String value7, int value8, String value9) {
		return chain(chain(chain(chain(chain(chain(chain(chain(chain(1, value1), value2), value3), 
				value4), value5), value6), value7), value8), value9);
	}

	public static int hash(long value1, long value2, long value3, int value4, long value5) {
		return chain(chain(chain(chain(chain(1, value1), value2), value3), value4), value5);
	}
	
	public static int hash(String value1, boolean value2, boolean value3, boolean value4, boolean value5) {
		return chain(chain(chain(chain(chain(1, value1), value2), value3), value4), value5);
	}

	public static int hash(int value1, boolean value2, boolean value3, boolean value4, boolean value5) {
		// Seeds with value1 itself rather than 1, so the int acts as a running hash that the flags
		// extend.
		return chain(chain(chain(chain(value1, value2), value3), value4), value5);
	}

	public static int hash(int value1, String value2, boolean value3, boolean value4, boolean value5,
			boolean value6) {
		// Likewise continues from value1 as the seed before chaining the string and the flags.
		return chain(chain(chain(chain(chain(value1, value2), value3), value4), value5), value6);
	}

	public static int hash(double value1, double value2) {
		// Seeds with value1's Double.hashCode, mirroring the hash(long, long) form.
		return chain(Double.hashCode(value1), value2);
	}

	public static int hash(String value1, String value2, String value3, int value4, int value5, String value6,
			int value7, int value8) {
		return chain(chain(chain(chain(chain(chain(chain(chain(chain(1, value1), value2), value3), value4), 
				value5), value3), value7), value8), value6);
	}
	
	public static int hash(long... values) {
		// Needs at least one value, since values[0] is read without a length check; the
		// single-value branch gives the same result the loop would.
		if(values.length == 1) {
			return chain(1, values[0]);
		}
		
		int result = chain(1, values[0]);
		for(int i=1; i<values.length; i++) {
			result = chain(result, values[i]);
		}
		return result;
	}
	
	public static int hash(int... values) {
		// Same fold as the long form, with each int added as is.
		if(values.length == 1) {
			return chain(1, values[0]);
		}
		
		int result = chain(1, values[0]);
		for(int i=1; i<values.length; i++) {
			result = chain(result, values[i]);
		}
		return result;
	}

	public static int hash(long value1, String value2) {
		return chain(chain(1, value1), value2);
	}
	
	public static int hashCode(Object value) {
		return value == null ? 0 : value.hashCode();
	}

	public static int hash(String value1, String value2, String value3, String value4, int value5) {
		// Hashes the last four arguments first and chains value1 on at the end.
		return chain(hash(value2, value3, value4, value5), value1);
	}

	public static int hash(long value1, String value2, String value3, int value4, int value5, String value6,
			String value7, String value8, String value9, String value10, String value11, String value12) {
		// Seeds from hash(long, String) over the first two arguments and chains the other ten on
		// in order.
		return chain(chain(chain(chain(chain(chain(chain(chain(chain(chain(hash(value1, 
				value2), value3), value4), value5), value6), value7), value8), value9), value10), value11), value12);
	}

	public static int hashCode(Object value1, Object value2) {
		// With two int arguments, overload resolution picks hash(long, long) by widening, not
		// hash(int...), so this follows the seeded form above.
		return hash(hashCode(value1), hashCode(value2));
	}
	
	public static int hashCode(Object value1, Object value2, Object value3) {
		// Three ints resolve to the exact hash(int, int, int) overload, which chains from 1.
		return hash(hashCode(value1), hashCode(value2), hashCode(value3));
	}
}
