/*
 * Notification whose equality is decided by id.
 */
package com.nordebex.wallpaper.model;

public class Api2Notify {

	public int id;
	public String content;
	public int show_time;
	public int end_time;
	public boolean show = false;

	@Override
	public boolean equals(Object o) {
		// Another Api2Notify equals this one when the ids match; any other object falls back to
		// identity.
		if (o != null && o instanceof Api2Notify) {
			return this.id == ((Api2Notify) o).id;
		}
		return super.equals(o);
	}
}
