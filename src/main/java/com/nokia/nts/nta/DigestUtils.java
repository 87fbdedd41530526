package com.nokia.nts.nta;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

	/**
	 * The MD5 of the text's UTF-8 bytes as 32 lowercase hex characters.
	 */
	public static String encodeMD5(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder result = new StringBuilder();
		for (byte b : digest) {
			result.append(String.format("%02x", b));
		}
		return result.toString();
	}
}
