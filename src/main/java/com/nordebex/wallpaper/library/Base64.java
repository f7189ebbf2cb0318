package com.nordebex.wallpaper.library;

/**
 * Base64 text for byte data.
 */
public class Base64 {

	// No line breaks, so the text can be stored and read back as one line.
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	// Throws IllegalArgumentException for text that is not Base64.
	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
