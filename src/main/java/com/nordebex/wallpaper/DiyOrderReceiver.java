/*
 * Opens the DIY order list only when the broadcast carries an orderId extra. The new-task flag is
 * needed because a receiver's context is not an Activity.
 */
package com.nordebex.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordebex.wallpaper.activity.DiyOrderActivity;

/**
 * DIY 手机壳下单后 (com.dradetor.api.activity.MainActivity 发出 com.nordebex.wallpaper.diy, 成功时带 orderId): 打开订单列表。
 */
public class DiyOrderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("orderId")) context.startActivity(new Intent(context, DiyOrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
