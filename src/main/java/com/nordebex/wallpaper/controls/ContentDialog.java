/*
 * Builds a modal dialog with a title, a content area and a row of buttons, filled in by callers
 * after construction. All buttons added through addButton share one click handler, which cancels
 * the dialog and then runs that button's own listener, if it has one. Once there are more than two
 * buttons, the text on every button shrinks so the row still fits.
 */
package com.nordebex.wallpaper.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordebex.wallpaper.R;

import java.util.HashMap;

public class ContentDialog extends MessageDialog {

    public ContentDialog(Context context) {
        super(context);
        // The layout is set here, so the findViewById calls in the other methods depend on its
        // tvTitle, llContent and llButtons ids.
        setContentView(R.layout.message_dialog_with_content);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void setTitle(int id) {
        ((TextView) findViewById(R.id.tvTitle)).setText(id);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
    }

    public void addView(View view, int layoutWidth) {
        ViewGroup layout = (ViewGroup) findViewById(R.id.llContent);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        layout.addView(view);
        // Text views get black text, replacing any colour the caller set.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.BLACK);
        }
    }

    private View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancel runs before the listener, so the listener sees a dialog that is already
            // cancelled.
            cancel();
            if (events.containsKey(v))
                events.get(v).onClick(v);
        }
    };

    /**
     * The map is keyed by the button that was created. A button added with a null listener has no
     * entry here, and clicking it only cancels the dialog.
     */
    HashMap<Button, View.OnClickListener> events = new HashMap<Button, View.OnClickListener>();

    public Button addButton(int resId, boolean sure, View.OnClickListener listener) {
        ViewGroup layout = (ViewGroup) findViewById(R.id.llButtons);
        Button ret = new Button(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(5, 5, 5, 5);
        ret.setLayoutParams(lp);

        ret.setTextColor(Color.WHITE);
        ret.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        ret.setText(resId);

        layout.addView(ret);
        ret.setOnClickListener(click);
        if (sure) {
            ret.setBackgroundResource(R.drawable.button_red);
        } else {
            ret.setBackgroundResource(R.drawable.button_gray);
        }
        if (listener != null) {
            events.put(ret, listener);
        }
        // Text size starts at 20sp and drops 2sp for each button beyond two, so three buttons give
        // 18sp and four give 16sp. The cast assumes llButtons holds only buttons added by this
        // method.
        int count = layout.getChildCount();
        if (count > 2) {
            for (int i = 0; i < count; i++) {
                Button v = (Button) layout.getChildAt(i);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20 - (count - 2) * 2);
            }
        }
        return ret;
    }
}
