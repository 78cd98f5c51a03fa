package com.drarania.android.utils;

import java.security.SecureRandom;

/**
 * Random strings of lower-case letters and digits, usable as a DNS label.
 */
public class RandomString {
	private static final String SYMBOLS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static String GetRandomString(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
		}
		return sb.toString();
	}
}
