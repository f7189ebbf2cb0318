// Stand-in for the app's StaggeredGridView subclass that the staggered-grid library 1.0.5 lacks: the plain grid.
package com.etsy.android.grid;

import android.content.Context;

public class StaggeredExGridView extends StaggeredGridView {
	public StaggeredExGridView(Context context) {
		super(context);
	}
}
