/*
 * A full-width MessageDialog with a progress bar and a percentage label that touches outside it do
 * not dismiss. The bar's maximum is set with setMax, and each setProgress step updates both the
 * bar and the label.
 */
package com.nordebex.wallpaper.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordebex.wallpaper.R;

public class ProgressBarDialog extends MessageDialog {

	private ProgressBar progress;
	/**
	 * Stays 0 until setMax, and while it is not positive the label keeps its last text.
	 */
	private int max = 0;
	private TextView text;

	public ProgressBarDialog(Context context) {
		super(context);
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.progress_dialog, null);
		progress = (ProgressBar) layout.findViewById(R.id.progressBar1);
		text = (TextView) layout.findViewById(R.id.textView1);
		text.setText("0%");
		setContentView(layout);
		setLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setCanceledOnTouchOutside(false);
	}

	public void setMax(int max) {
		progress.setMax(max);
		this.max = max;
	}

	public void setProgress(int step) {
		progress.setProgress(step);
		// Integer division rounds down: step 37 with max 150 gives 3700 / 150 = 24, shown as
		// "24%".
		if (max > 0) text.setText(String.format("%d%%", step * 100 / max));
	}

	public void setIndeterminate(boolean indeter) {
		progress.setIndeterminate(indeter);
	}

}
