// Stand-in for the offer-wall SDK's DevInit: has no offers, so listing and downloading report failure to the listener.
package com.nordebex;

import android.content.Context;

public class DevInit {
	static final String UNAVAILABLE = "offer wall not available";

	public static void getList(Context context, int page, int size, GetAdListListener listener) {
		listener.getAdListFailed(UNAVAILABLE);
	}

	public static void download(Context context, String name, AdType type, OnAddPointsListener listener) {
		listener.addPointsFailed(UNAVAILABLE);
	}
}
