// Stand-in for the native-ad SDK's CMAdManager: nothing to set up, as no ad is ever loaded.
package com.cmcm.adsdk;

import android.content.Context;

public class CMAdManager {
	public static void applicationInit(Context context, String appId, String channel) {
	}
}
