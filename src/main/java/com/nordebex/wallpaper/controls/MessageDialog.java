/*
 * Frames any content in a shared dialog layout and delays showing it. setContentView wraps the
 * given view in the message_dialog frame and sizes the window from Common.getMinPixels.
 * setContentViewWithoutBackground sets the layout unwrapped. show does not open the window
 * directly: it posts showRunnable 250 ms later, which calls the OnShowListener and then the real
 * show. cancel and dismiss drop a pending post, so a dialog closed within that delay never
 * appears. makeWaitDialog builds a busy dialog on this base with a random tip and a spinning logo.
 */
package com.nordebex.wallpaper.controls;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Rand;

import java.util.EventListener;

public class MessageDialog extends Dialog {

    interface OnShowListener extends EventListener {

        void OnShow(Dialog dialog);
        
        void OnCancel(Dialog dialog);

    }

    private Window mWindow;
    private final Handler mHandler;
    private OnShowListener mShowListener;

    public MessageDialog(Context context) {
        super(context);

        // A handler on the main looper, so the delayed show runs on the UI thread whichever thread
        // calls show.
        mHandler = new Handler(context.getMainLooper());
        mWindow = this.getWindow();
        // requestFeature must come before any content is set, which is why it sits in the
        // constructor.
        mWindow.requestFeature(Window.FEATURE_NO_TITLE);
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);
        mWindow.setWindowAnimations(R.style.dialogBusyAnim);

        this.setCanceledOnTouchOutside(true);
    }

    @Override
    public void setContentView(View view) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.message_dialog, null);
        FrameLayout layout = (FrameLayout) content.findViewById(R.id.content);
        layout.addView(view);

        super.setContentView(content);

        setLayoutParams(Common.getMinPixels(getContext()), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, null));
    }

    public void setContentViewWithoutBackground(int layoutResID) {
        super.setContentView(layoutResID);
    }

    /**
     * Works only after content was set through the wrapping setContentView, since R.id.content
     * comes from that frame.
     */
    public void setPadding(int padding) {
        View content = this.findViewById(R.id.content);
        content.setPadding(padding, padding, padding, padding);
    }

    public void setLayoutParams(int width, int height) {
        WindowManager.LayoutParams p = mWindow.getAttributes();
        p.width = width;
        p.height = height;
        mWindow.setAttributes(p);
    }

    public static MessageDialog makeWaitDialog(Context context, String title) {
        MessageDialog dialog = new MessageDialog(context);

        View content = LayoutInflater.from(context).inflate(R.layout.wait_dialog, null);

        if (title != null) {
            TextView text = (TextView) content.findViewById(R.id.waiting_title);
            text.setText(title);
        }
        dialog.setContentView(content);
        // Replaces the width set by setContentView so the busy dialog fits its content.
        dialog.setLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout layout = (FrameLayout) dialog.findViewById(R.id.content);
        layout.setBackgroundResource(R.drawable.dialog_background_black);

        dialog.setCanceledOnTouchOutside(false);

        dialog.setShowListener(new OnShowListener() {

            public String[] tips;

            @Override
            public void OnShow(final Dialog dialog) {
                if (tips == null) {
                    tips = dialog.getContext().getResources().getStringArray(R.array.tips);
                }
                int index = Rand.nextInt(tips.length);
                if (index < tips.length) {
                    TextView tip = (TextView) dialog.findViewById(R.id.waiting_tips);
                    tip.setText(tips[index]);
                }

                // Posted so the logo has been laid out and has a width and height before the
                // rotation centre is taken from them.
                dialog.findViewById(R.id.waiting_logo).post(new Runnable() {

                    @Override
                    public void run() {
                        applyRotation(dialog.findViewById(R.id.waiting_logo), 0, 360);
                    }
                });
            }

            @Override
            public void OnCancel(Dialog dialog) {
                // Runs only from cancel, since dismiss does not call the listener.
                dialog.findViewById(R.id.waiting_logo).clearAnimation();
            }
        });

        return dialog;
    }

    public static void applyRotation(View view, float start, float end) {
        // Find the center of image
        final float centerX = view.getWidth() / 2.0f;
        final float centerY = view.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        final Rotate3d rotation = new Rotate3d(start, end, centerX, centerY, 0.5f, true);
        rotation.setDuration(1000);
        rotation.setFillAfter(true);
        rotation.setRepeatMode(ValueAnimator.RESTART);
        // A repeat count of -1 repeats without end, restarting at the start angle every second,
        // until clearAnimation stops it.
        rotation.setRepeatCount(-1);
        view.startAnimation(rotation);
    }
    
    public void setShowListener(OnShowListener listener) {
        mShowListener = listener;
    }

    @Override
    public void show() {
        try {
            // isShowing stays false during the 250 ms wait. Removing the pending post first keeps
            // repeated calls from queuing more than one show.
            if (!this.isShowing()) {
                mHandler.removeCallbacks(showRunnable);
                mHandler.postDelayed(showRunnable, 250);
            }
        } catch (Exception e) { }
    }
    
    @Override
    public void cancel() {
        try {
            if (mShowListener != null) {
                // The listener runs even if the dialog never actually appeared.
                mShowListener.OnCancel(this);
            }
            mHandler.removeCallbacks(showRunnable);
            super.cancel();
        } catch (Exception e) { }
    }

    @Override
    public void dismiss() {
        // Any pending delayed show is dropped.
        mHandler.removeCallbacks(showRunnable);
        super.dismiss();
    }

    private Runnable showRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (mShowListener != null) {
                    mShowListener.OnShow(MessageDialog.this);
                }
                // The listener runs before the window opens, so text it fills in is visible on the
                // first draw.
                MessageDialog.super.show();
            } catch (Exception e) { }
        }
    };
}
