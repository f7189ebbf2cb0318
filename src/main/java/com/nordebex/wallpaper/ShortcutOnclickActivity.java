/*
 * When launched from the shortcut, sends one broadcast with a fixed action and finishes without a
 * layout.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShortcutOnclickActivity extends Activity {

	/**
	 * Derived from the class name, so renaming or moving this class changes the action the
	 * shortcut carries.
	 */
	public static final String ACTION_SHORTCUT_CLICKED = ShortcutOnclickActivity.class.getName();

	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = "com.nordebex.action.widget.click2";//点击快捷时广播的动作
		Intent intent = new Intent(action);
		sendBroadcast(intent);//发广播，对应操作为在Android的MainFest.xml中的广播接收者动作找对对应的动作  
		this.finish(); 
	}

}
