/*
 * Tracks whether a load is running, and shows the given view only while both busy and show are
 * true. Visibility is recomputed only when a flag actually changes.
 */
package com.nordebex.wallpaper.controls;

import android.view.View;

public class BusyHelper {

	private View view;
	private boolean busy;
	private boolean show = true;
	
	public BusyHelper(View view) {
		this.view = view;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		if (this.busy != busy) {
			this.busy = busy;
			view.setVisibility(this.busy && this.show ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		if (this.show != show) {
			this.show = show;
			view.setVisibility(this.busy && this.show ? View.VISIBLE : View.GONE);
		}
	}

}
