/*
 * A dialog with no title bar over a transparent window that places any content view inside the
 * content frame of the shared message_dialog layout. makeWaitDialog builds on it to produce a wait
 * dialog. That dialog has an optional message, a black frame background and cannot be dismissed by
 * touching outside.
 */
package com.nordebex.wallpaper.library;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordebex.wallpaper.R;

public class MessageDialog extends Dialog {

	private Window mWindow;

	public MessageDialog(Context context) {
		super(context);
		mWindow = getWindow();
		// requestFeature must run before any content is set, which is why it is called in the
		// constructor ahead of setContentView.
		mWindow.requestFeature(Window.FEATURE_NO_TITLE);
		// A transparent window means only the inflated layout's own background is visible.
		mWindow.setBackgroundDrawableResource(android.R.color.transparent);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Only this View overload wraps the content; Dialog's layout-id and LayoutParams overloads set
	 * content directly without the frame.
	 */
	@Override
	public void setContentView(View view) {
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.message_dialog, null);
		FrameLayout frame = (FrameLayout) layout.findViewById(R.id.content);
		frame.addView(view);
		super.setContentView(layout);
	}

	/**
	 * Values are pixels or the MATCH_PARENT and WRAP_CONTENT constants, applied to the window at
	 * once.
	 */
	public void setLayoutParams(int width, int height) {
		WindowManager.LayoutParams p = mWindow.getAttributes();
		p.width = width;
		p.height = height;
		mWindow.setAttributes(p);
	}

	public static MessageDialog makeWaitDialog(Context context, String message) {
		MessageDialog dialog = new MessageDialog(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.wait_dialog, null);
		if (message != null) {
			TextView text = (TextView) layout.findViewById(R.id.textView1);
			text.setText(message);
		}
		dialog.setContentView(layout);
		// dialog.findViewById can find the frame only after setContentView has installed the
		// wrapper layout.
		FrameLayout frame = (FrameLayout) dialog.findViewById(R.id.content);
		frame.setBackgroundResource(R.drawable.dialog_background_black);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}
