/*
 * Shared base for the app's screens. It replaces the support action bar with a custom layout whose
 * back button and body taps call overridable hooks. It wraps every content view in a FrameLayout
 * that overlays a memory and bitmap-pool status label and an optional bottom bar. A waiting dialog
 * is driven by setBusy. On each resume, when Common.timeSpan returns true for now, lastVisit and a
 * one-day span, MainActivity is brought to the top with a "restart" extra. lastVisit survives
 * recreation through the saved-instance bundle, and the analytics resume and pause calls follow
 * the lifecycle.
 */
package com.nordebex.wallpaper.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapFileTask;
import com.nordebex.wallpaper.bitmap.BitmapHttpTask;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.MessageDialog;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Settings;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends CoreActivity {

    /**
     * Holds the last requested state even when no dialog exists, so isBusy reflects setBusy calls
     * whether or not anything was shown.
     */
    private boolean busy = false;
    private Dialog waitingDialog;

    public static BaseActivity current(Fragment fragment) {
        return (BaseActivity) fragment.getActivity();
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Consulted only when the dialog is about to be shown and always is false; returning false
     * lets a subclass keep busy set while suppressing the dialog.
     */
    protected boolean onBusyChanged(boolean busy) {
        return true;
    }

    public void setBusy(boolean busy) {
        setBusy(busy, false);
    }

    /**
     * When busy is true, the dialog is shown only if it is not already showing and either always
     * is set or onBusyChanged agrees. When busy is false, the dialog is cancelled. If
     * onCreateWaitingDialog returned null, only the flag changes.
     */
    public void setBusy(boolean busy, boolean always) {
        this.busy = busy;
        if (waitingDialog != null) {
            if (busy) {
                if (!waitingDialog.isShowing()) {
                    if (always || onBusyChanged(busy)) {
                        waitingDialog.show();
                    }
                }
            } else {
                waitingDialog.cancel();
            }
        }
    }

    /**
     * Factory called once from onCreate; an override that returns null disables the waiting dialog
     * entirely.
     */
    protected Dialog onCreateWaitingDialog() {
        return MessageDialog.makeWaitDialog(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the orientation is reset before any of the base class's
        // creation steps.
        Common.resetOrientationWithConfig(this, LoveApplication.current().orientation);

        super.onCreate(savedInstanceState);

        // Built before a subclass's own onCreate continues after super.onCreate, so setBusy calls
        // made there already have a dialog to show.
        waitingDialog = onCreateWaitingDialog();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // Making DISPLAY_SHOW_CUSTOM the only option hides the standard title and home views,
            // leaving just the custom layout.
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setCustomView(R.layout.action_bar);

            // The custom view's parent is cast to Toolbar; zeroing its content insets lets the
            // custom layout span the full bar width.
            Toolbar parent = (Toolbar) actionbar.getCustomView().getParent();
            parent.setContentInsetsAbsolute(0, 0);

            // The mark label starts hidden and only appears once setMark is given text with
            // content.
            actionbar.getCustomView().findViewById(R.id.mark).setVisibility(View.GONE);
            actionbar.getCustomView().findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onHomeClick();
                }
            });

            actionbar.getCustomView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onActionBarClick();
                }
            });
        }

        // On Flyme the up indicator is shown only in portrait; onConfigurationChanged keeps it in
        // step after rotation.
        if (Common.isFlyme()) {
            setDisplayHomeAsUpEnabled(Common.getPixels(this).isPortrait());
        }

        if (savedInstanceState != null) {
            // Defaults to the current time when the key is absent, so a bundle without the value
            // does not count as an old visit.
            lastVisit = savedInstanceState.getLong("activity.last.visit", System.currentTimeMillis());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Common.isFlyme()) {
            setDisplayHomeAsUpEnabled(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("activity.last.visit", lastVisit);
        super.onSaveInstanceState(outState);
    }

    /**
     * Default bar tap passes the whole decor view to Common.scrollViewIfFind.
     */
    protected void onActionBarClick() {
        Common.scrollViewIfFind(getWindow().getDecorView());
    }

    protected void onHomeClick() {
        finish();
    }

    /**
     * These action bar helpers look views up in the custom view installed in onCreate. Text is
     * shown only when Common.stringHasContent accepts it; otherwise the label is hidden.
     */
    public void setMark(String mark) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            TextView mt = (TextView) actionbar.getCustomView().findViewById(R.id.mark);
            if (Common.stringHasContent(mark)) {
                mt.setText(String.valueOf(mark));
                mt.setVisibility(View.VISIBLE);
            } else {
                mt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the up arrow keeps its space and the bar layout does not
     * shift when it toggles.
     */
    public void setDisplayHomeAsUpEnabled(boolean show) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.getCustomView().findViewById(R.id.up).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setIcon(int icon) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            ((ImageView) actionbar.getCustomView().findViewById(R.id.logo)).setImageResource(icon);
        }
    }

    public void setIconVisibility(int visibility) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.getCustomView().findViewById(R.id.logo).setVisibility(visibility);
        }
    }

    /**
     * Any exception from the lookup or cast falls through to the framework title. The CharSequence
     * overload below has no such guard.
     */
    @Override
    public void setTitle(int titleId) {
        try {
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                ((TextView) actionbar.getCustomView().findViewById(R.id.title)).setText(titleId);
                return;
            }
        } catch (Exception e) {
            // ignore
        }
        super.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            ((TextView) actionbar.getCustomView().findViewById(R.id.title)).setText(title);
        } else {
            super.setTitle(title);
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in an int.
     */
    private final static int TIME_APPLICATION_RESTART_SPAN = 24 * 60 * 60 * 1000;

    /**
     * Set at construction, then overwritten from saved state, on every resume after the check, and
     * on every pause.
     */
    private long lastVisit = System.currentTimeMillis();

    @Override
    protected void onResume() {
        // Restarts the memory label polling that onPause stops.
        resetMemory();

        // 周期性检测程序重启
        MobclickAgent.onResume(this);

        // The check must run before lastVisit is refreshed below, or the span would always be
        // measured from now.
        if (Common.timeSpan(System.currentTimeMillis(), lastVisit, TIME_APPLICATION_RESTART_SPAN)) {
            Intent intent = new Intent(this, MainActivity.class);
            // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity in the task has the
            // activities above it finished and receives this intent instead of a new instance
            // being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("restart", true);
            startActivity(intent);
        }
        lastVisit = System.currentTimeMillis();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Removes the pending self-posted refresh so the label stops polling while paused.
        if (txMemory != null) {
            txMemory.removeCallbacks(memoryRunnable);
        }
        MobclickAgent.onPause(this);
        lastVisit = System.currentTimeMillis();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (waitingDialog != null) {
            waitingDialog.cancel();
            waitingDialog = null;
        }

        // Cancels bitmap loads still pending for views under this window's decor view.
        BitmapTask.cancelPotentialWork(getWindow().getDecorView());

        super.onDestroy();
    }

    @Override
    public void setContentView(int id) {
        // Inflated with no parent, so the layout root's own params are replaced by the
        // MATCH_PARENT defaults passed through the overloads below.
        setContentView(getLayoutInflater().inflate(id, null));
    }

    @Override
    public void setContentView(View v) {
        setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private final static int TIME_STATUS_MEMORY_REFRESH_SPAN = 2000;

    private TextView txMemory;
    /**
     * Refreshes the label, then reposts itself every 2 s for as long as txMemory exists.
     * resetMemory starts the chain and onPause removes it.
     */
    private Runnable memoryRunnable = new Runnable() {
        @Override
        public void run() {
            setMemory();
            if (txMemory != null) {
                txMemory.postDelayed(memoryRunnable, TIME_STATUS_MEMORY_REFRESH_SPAN);
            }
        }
    };

    @Override
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        // Every content view is wrapped. Children are added in order content, status label, bottom
        // bar, so later ones draw on top.
        FrameLayout root = new FrameLayout(this);

        txMemory = new TextView(this);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);

        // Padding is two dip5 horizontally and one dip5 vertically; if dip5 resolves to 15 px,
        // that gives 30 px and 15 px.
        int dip5 = (int) getResources().getDimension(R.dimen.dip5);
        txMemory.setPadding(dip5 * 2, dip5, dip5 * 2, dip5);
        // ARGB with alpha 0x80, so the label is about half-transparent black behind white text.
        txMemory.setBackgroundColor(0x80000000);
        txMemory.setTextColor(Color.WHITE);
        txMemory.setGravity(Gravity.END);
        txMemory.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lw_text_size_small));

        // Fills the label once immediately. It stays visible until resetMemory applies the setting
        // on resume.
        setMemory();

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        txMemory.setLayoutParams(lp2);

        root.addView(view);
        root.addView(txMemory);

        // Subclass hook that receives the content view. A non-null result is stretched to full
        // width and pinned to the bottom over the content.
        View bottomBar = onCreateBottomBar(view);
        if (bottomBar != null) {
            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp3.gravity = Gravity.BOTTOM;
            bottomBar.setLayoutParams(lp3);
            root.addView(bottomBar);
        }

        // The caller's params apply to the wrapper root; the content view keeps the MATCH_PARENT
        // params set above.
        super.setContentView(root, params);
    }

    protected View onCreateBottomBar(View root) {
        return null;
    }

    /**
     * Text lines are used heap, total heap and maximum heap in MiB with two decimals, then
     * active/core/task/max counts for the HTTP and file bitmap pools. For example, a total of 64
     * MiB with 16 MiB free shows "48.00" on the first line.
     */
    private void setMemory() {
        Runtime runtime = Runtime.getRuntime();
        float mb = 1024.0f * 1024.0f;

        System.gc();
        if (txMemory != null) {
            txMemory.setText(String.format("%.2f\n%.2f\n%.2f\n%d/%d/%d/%d\n%d/%d/%d/%d", (runtime.totalMemory() - runtime.freeMemory()) / mb, runtime.totalMemory() / mb, runtime.maxMemory() / mb, BitmapHttpTask.getActiveCount(), BitmapHttpTask.getCorePoolSize(), BitmapHttpTask.getTaskCount(), BitmapHttpTask.getMaximumPoolSize(), BitmapFileTask.getActiveCount(), BitmapFileTask.getCorePoolSize(), BitmapFileTask.getTaskCount(), BitmapFileTask.getMaximumPoolSize()));
        }
    }

    public void resetMemory() {
        if (txMemory != null) {
            // When the setting is off, nothing is posted, so the label is hidden and not
            // refreshed.
            if (Settings.getMemoryFromConfig(this)) {
                txMemory.setVisibility(View.VISIBLE);
                txMemory.postDelayed(memoryRunnable, TIME_STATUS_MEMORY_REFRESH_SPAN);
            } else {
                txMemory.setVisibility(View.GONE);
            }
        }
    }

}
