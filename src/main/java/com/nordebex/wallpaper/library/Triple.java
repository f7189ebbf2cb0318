package com.nordebex.wallpaper.library;

/**
 * Triple represents a group of three objects: the first, the second and the
 * third.
 */
public class Triple<F, S, T> {

	/** the first object in this triple. */
	public F first;

	/** the second object in this triple. */
	public S second;

	/** the thrid object in this triple. */
	public T thrid;

	/**
	 * Constructor for a Triple.
	 * 
	 * @param first
	 *            the first object in the Triple.
	 * @param second
	 *            the second object in the Triple.
	 * @param thrid
	 *            the third object in the Triple.
	 */
	public Triple(F first, S second, T thrid) {
		this.first = first;
		this.second = second;
		this.thrid = thrid;
	}
}
