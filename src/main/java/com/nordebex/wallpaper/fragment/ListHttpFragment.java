/*
 * Base fragment for lists loaded from a URL. It stacks a busy spinner, the subclass list view and
 * an empty message in a FrameLayout. request starts an async JSON parse into getJsonCls, allowing
 * one at a time. OnJsonParsed hides the spinner, passes the result to onHttpJsonParsed, and shows
 * the empty message when that returns false. Unlike ListFragment, no adapter observer exists, so
 * the empty message changes only in request and OnJsonParsed.
 */
package com.nordebex.wallpaper.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.MessageDialog;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;

public abstract class ListHttpFragment<T, E> extends BaseFragment implements JsonEx.OnJsonParsedListener<E>
{

    protected BaseAdapter<T> mAdapter;

    protected abstract BaseAdapter<T> onCreateListAdapter (Bundle savedInstanceState);

    protected abstract View onCreateListView (LayoutInflater inflater);

    protected abstract Class<E> getJsonCls ();

    /**
     * Returns whether there is something to show; false makes OnJsonParsed reveal the empty text.
     */
    protected abstract boolean onHttpJsonParsed (E result);

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        mAdapter = onCreateListAdapter (savedInstanceState);
        super.onCreate (savedInstanceState);
    }

    private TextView vEmpty;
    private View vBusy;

    @Override
    public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout frame = new FrameLayout (getActivity ());
        frame.setBackgroundResource (R.color.background_dark);
        LayoutParams lp = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // Inflated with frame for its layout params but not attached, then added first so the list
        // and empty text stack above it.
        View vv = inflater.inflate (R.layout.waiting_layout, frame, false);
        vv.setLayoutParams (lp);
        frame.addView (vv);
        vBusy = vv;
        // An adapter that already has items, such as after the view is recreated, hides the
        // spinner at once.
        if (mAdapter.getCount () > 0)
        {
            vBusy.findViewById (R.id.image1).clearAnimation ();
            vBusy.setVisibility (View.GONE);
        }
        frame.addView (onCreateListView (inflater));
        TextView text = new TextView (getActivity ());
        text.setLayoutParams (lp);
        text.setText ("当前列表为空。");
        text.setTextSize (TypedValue.COMPLEX_UNIT_PX, getResources ().getDimension (R.dimen.lw_text_size_subtitle));
        text.setTextColor (ContextCompat.getColor (getActivity (), R.color.summary));
        text.setVisibility (View.GONE);
        frame.addView (text);
        vEmpty = text;
        return frame;
    }

    @Override
    public void onDestroyView ()
    {
        vEmpty = null;
        vBusy = null;
        super.onDestroyView ();
    }

    @Override
    public void onResume ()
    {
        // Only a non-empty adapter is notified on resume.
        if (mAdapter != null && mAdapter.getCount () > 0)
        {
            mAdapter.notifyDataSetChanged ();
        }
        super.onResume ();
    }

    protected final void request (String url)
    {
        // While a request is running, or when url is empty, calls are ignored rather than queued.
        if (busy == false && Common.stringIsEmpty (url) == false)
        {
            busy = true;
            // The spinner appears only for an empty list, so loading more into a filled list shows
            // nothing.
            if (mAdapter.getCount () == 0 && vBusy != null)
            {
                vBusy.setVisibility (View.VISIBLE);
                if (vEmpty != null)
                    vEmpty.setVisibility (View.GONE);
                // Starting the rotation is posted to the view's message queue; any exception there
                // is ignored, so the request still goes out.
                vBusy.post (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        try
                        {
                            MessageDialog.applyRotation (vBusy.findViewById (R.id.image1), 0, 360);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });
            }
            JsonEx.parseUrlAsync (url, getJsonCls (), this);
        }
    }

    /**
     * Set in request and cleared only in OnJsonParsed, so each request must end in a parse
     * callback before another can start.
     */
    private boolean busy = false;

    @Override
    public final void OnJsonParsed (String url, E t)
    {
        // vBusy is null if the view was destroyed before the result arrived; the subclass still
        // gets the result.
        if (vBusy != null)
        {
            vBusy.findViewById (R.id.image1).clearAnimation ();
            vBusy.setVisibility (View.GONE);
        }
        boolean flag = onHttpJsonParsed (t) == false;
        if (vEmpty != null)
            vEmpty.setVisibility (flag ? View.VISIBLE : View.GONE);
        // Cleared after the result is handled, so a request made from onHttpJsonParsed is still
        // ignored.
        busy = false;
    }

}
