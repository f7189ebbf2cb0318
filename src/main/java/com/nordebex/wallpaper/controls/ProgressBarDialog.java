/*
 * Shows a progress bar, determinate or indeterminate, with a percentage label inside the
 * MessageDialog frame, and picks a random tip each time it is shown. Call setMax before
 * setProgress, because the label keeps its last value while max is 0.
 */
package com.nordebex.wallpaper.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Rand;

public class ProgressBarDialog extends MessageDialog {

    private int max = 0;
    private ProgressBar progress;
    private TextView text;

    public ProgressBarDialog(Context context) {
        super(context);

        View content = LayoutInflater.from(getContext()).inflate(R.layout.progress_dialog, null);
        progress = (ProgressBar) content.findViewById(R.id.progress1);

        text = (TextView) content.findViewById(R.id.progress_percent);
        text.setText("0%");

        setContentView(content);
        setCanceledOnTouchOutside(false);

        setShowListener(new OnShowListener() {

            public String[] tips;

            @Override
            public void OnShow(Dialog dialog) {
                if (tips == null) {
                    tips = dialog.getContext().getResources().getStringArray(R.array.tips);
                }
                int index = Rand.nextInt(tips.length);
                if (index < tips.length) {
                    TextView tip = (TextView) dialog.findViewById(R.id.progress_tips);
                    tip.setText(tips[index]);
                }
            }

            @Override
            public void OnCancel(Dialog sender) { }
        });

    }

    public void setMax(int max) {
        progress.setMax(max);
        this.max = max;
    }

    public void setProgressTitle(int title) {
        // Looks up the title in the dialog's content, so the progress layout must already be set,
        // which the constructor does.
        TextView tv = (TextView) this.findViewById(R.id.progress_title);
        tv.setText(title);
    }

    public void setProgress(int step) {
        progress.setProgress(step);
        if (max > 0) {
            // Integer percentage of max, e.g. step 30 of max 120 gives 25%. The %% prints a
            // literal percent sign.
            text.setText(String.format("%d%%", step * 100 / max));
        }
    }

    public void setIndeterminate(boolean indeter) {
        progress.setIndeterminate(indeter);
    }

}
