/*
 * A mutable pair of integer dimensions, x as width and y as height, with helpers for orientation,
 * aspect ratio, proportional sizing and scaling. swap() exchanges x and y and flips isSwap, so
 * isSwap is true after an odd number of swaps. reset(int, int) clears isSwap; reset(Size) copies
 * it. scale changes the object in place and returns it for chaining.
 */
package com.nordebex.wallpaper.library;

public class Size {
	public int x = 0;
	public int y = 0;
	public boolean isSwap = false;

	public Size(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void reset(Size s) {
		x = s.x;
		y = s.y;
		isSwap = s.isSwap;
	}

	public void reset(int x, int y) {
		this.x = x;
		this.y = y;
		this.isSwap = false;
	}

	public boolean isLandscape() {
		// A square counts as landscape.
		return x >= y;
	}

	public boolean isPortrait() {
		return x < y;
	}

	/**
	 * This overloads equals(Size) rather than overriding equals(Object), and it ignores isSwap.
	 */
	public boolean equals(Size s) {
		return x == s.x && y == s.y;
	}

	public boolean equalsRatio(Size s) {
		// Compares the float ratios exactly.
		return ratio() == s.ratio();
	}

	public boolean equalsRatioIgnoreOrientation(Size s) {
		return ratio() == s.ratio() || ratio() == (1 / s.ratio());
	}

	public float ratio() {
		return (float) x / (float) y;
	}

	/**
	 * Example: 1920x1080 against 1280x1024 has ratio 1.78 > 1.25, so it divides widths and returns
	 * 1920 / 1280 = 1.5.
	 */
	public float calculateRatio(Size s) {
		return ratio() > s.ratio() ? (float) x / (float) s.x : (float) y
				/ (float) s.y;
	}

	public boolean equalsOrientation(Size s) {
		return isLandscape() == s.isLandscape();
	}

	public void swap() {
		isSwap = !isSwap;
		int tmp = x;
		x = y;
		y = tmp;
	}

	public int calculateY(int x) {
		// Multiplies before dividing, so integer truncation happens only once. For a 1920x1080
		// size, calculateY(1280) = 1080 × 1280 / 1920 = 720.
		return y * x / this.x;
	}

	public int calculateX(int y) {
		return x * y / this.y;
	}

	public Size scale(float s) {
		// The casts truncate toward zero, so scaling 3x3 by 0.5 gives 1x1.
		x = (int) (s * x);
		y = (int) (s * y);

		return this;
	}

	public int centerX() {
		return x / 2;
	}

	public int centerY() {
		return y / 2;
	}

	public int min() {
		return Math.min(x, y);
	}

	public int max() {
		return Math.max(x, y);
	}
}
