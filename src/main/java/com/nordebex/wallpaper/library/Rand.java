package com.nordebex.wallpaper.library;

import java.util.Random;

/**
 * One random generator shared by the whole app.
 */
public class Rand {

	private static final Random random = new Random();

	// 0 (inclusive) to n (exclusive)
	public static int nextInt(int n) {
		return random.nextInt(n);
	}

	// 0 (inclusive) to 1 (exclusive)
	public static float nextFloat() {
		return random.nextFloat();
	}
}
