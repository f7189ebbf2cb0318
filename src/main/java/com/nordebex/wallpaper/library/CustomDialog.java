package com.nordebex.wallpaper.library;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog without a title that can be moved off the centre of the screen.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Offsets the window from its centred position; the system keeps it on the screen, so large
	 * values put it against an edge.
	 */
	public void windowDeploy(int x, int y) {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = x;
		lp.y = y;
		window.setAttributes(lp);
	}
}
