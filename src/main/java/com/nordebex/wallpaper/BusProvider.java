package com.nordebex.wallpaper;

import com.squareup.otto.Bus;

/**
 * The app's one otto event bus.
 */
public final class BusProvider {

	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}
}
