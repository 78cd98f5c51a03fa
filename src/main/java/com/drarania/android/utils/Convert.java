package com.drarania.android.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Convert {
	private static String TAG = "Convert";

	/**
	 * Wraps the stream in a reader using the platform default charset.
	 */
	public static String convertStreamToString(InputStream inputStream) {
		return convertStreamToString(new InputStreamReader(inputStream));
	}

	public static String convertStreamToString(InputStreamReader reader) {
		BufferedReader bufferedReader = new BufferedReader(reader, 8192);
		StringBuilder stringBuilder = new StringBuilder();
		String line;
		try {
			// Every line, the last included, gets a trailing "\n", so "\r\n" endings become "\n"
			// and text without a final newline gains one.
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
		} catch (IOException e) {
			// a read error gives null, so a partial text is never taken for the whole
			return null;
		} finally {
			try {
				// Closing the reader also closes the stream it wraps.
				reader.close();
			} catch (IOException e) {
			}
		}
		return stringBuilder.toString();
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// Example: 1536 bytes with si false gives exp 1 and prints "1.5 KB". A long caps exp at 6,
		// which is 'E'.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = ("KMGTPE").charAt(exp - 1) + "";
		// String.format uses the default locale, so the decimal separator may be a comma.
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static String decodeString(String val, String key) {
		StringBuilder login = new StringBuilder();
		int d = 3;
		int i = 1119;
		int j = 73;
		// Integer division: 3 * 1119 / 73 is 45, minus 4 gives 41.
		int m = d * i / j - 4;
		// With no key (BillingConfig.SECURE_KEY left empty) the text stays as it is, instead of
		// the modulo below dividing by zero.
		if (key.length() == 0) return val;
		for (int l = 0; l < val.length(); ++l) {
			// Key index is l * 41 modulo key length.
			login.append((char) (val.charAt(l) ^ key.charAt(l * m % key.length())));
		}
		String retVal = login.toString();
		return retVal;
	}

	public static String getStringFromArray(char[] chars) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			sb.append(chars[i]);
		}
		return sb.toString();
	}
	
	public static String printArray(char[] chars) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			// Every value, the last included, is followed by ", ". An empty array gives "".
			sb.append("" + (int) chars[i]);  //Coding for logcat
			sb.append(", ");
		}
		return sb.toString();
	}

}
