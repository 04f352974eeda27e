package app.geo;

import java.security.MessageDigest;

/**
 * Simple helper to compute hex-encoded MD5 of a string.
 */
public class Md5Util {

	/**
	 * Compute the MD5 hash of the UTF-8 bytes of the provided input and return it
	 * encoded as a lowercase hexadecimal string.
	 *
	 * Notes:
	 * - The method computes the MD5 digest of the input and formats each byte
	 * as two hexadecimal digits.
	 *
	 * @param input the string to be hashed
	 * @return the MD5 hash of {@code input} as a lowercase hex-encoded String, or
	 *         {@code null} if {@code input} is null or hashing fails
	 */
	public static String hash(String input) {
		// A null input throws inside the try and is caught, so the method returns null instead of
		// throwing.
		try {
			final MessageDigest hashAlgorithm = MessageDigest.getInstance("MD5");
			hashAlgorithm.update(input.getBytes("UTF-8"));

			// An MD5 digest is 16 bytes, and each becomes two hex digits, so 32 chars fit without
			// regrowth.
			final StringBuilder builder = new StringBuilder(32);
	        for (final byte b : hashAlgorithm.digest()) {
				// %02x prints a negative byte as its unsigned value, so -1 becomes "ff" and every
				// byte gives exactly two digits.
				builder.append(String.format("%02x", b));
			}
			return builder.toString();
		} catch (final Throwable t) {
			return null;
		}
	}
}
