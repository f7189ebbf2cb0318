/*
 * Base fragment for local lists. The subclass supplies an adapter and a list view, and this class
 * wraps the view in a FrameLayout with a centred empty message above it. A DataSetObserver on the
 * adapter shows that message whenever the adapter has no items. The adapter is created once per
 * fragment in onCreate, but the observer is attached and detached with each view.
 */
package com.nordebex.wallpaper.fragment;

import android.database.DataSetObserver;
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

public abstract class ListFragment<T> extends BaseFragment
{

    /**
     * Created in onCreate and used by onCreateView, onResume and the observer, so it must exist
     * before any view is built.
     */
    protected BaseAdapter<T> mAdapter;

    protected abstract BaseAdapter<T> onCreateListAdapter (Bundle savedInstanceState);

    protected abstract View onCreateListView (LayoutInflater inflater);

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // Built before super.onCreate, so subclass state made in onCreateListAdapter is ready for
        // the rest of the lifecycle.
        mAdapter = onCreateListAdapter (savedInstanceState);
        super.onCreate (savedInstanceState);
    }

    private TextView vEmpty;

    @Override
    public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout frame = new FrameLayout (getActivity ());
        frame.setBackgroundResource (R.color.background_dark);
        // The list goes in first, so the empty text added after it draws on top, centred.
        frame.addView (onCreateListView (inflater));
        LayoutParams lp = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        TextView text = new TextView (getActivity ());
        text.setLayoutParams (lp);
        text.setText ("当前列表为空。");
        text.setTextSize (TypedValue.COMPLEX_UNIT_PX, getResources ().getDimension (R.dimen.lw_text_size_subtitle));
        text.setTextColor (ContextCompat.getColor (getActivity (), R.color.summary));
        text.setVisibility (View.GONE);
        frame.addView (text);
        vEmpty = text;
        // Set directly because the observer only reacts to later changes.
        vEmpty.setVisibility (mAdapter.getCount () == 0 ? View.VISIBLE : View.GONE);
        // Each view registers the same observer once and onDestroyView unregisters it; registering
        // it twice makes DataSetObservable throw.
        mAdapter.registerDataSetObserver (observer);
        return frame;
    }

    @Override
    public void onDestroyView ()
    {
        mAdapter.unregisterDataSetObserver (observer);
        vEmpty = null;
        super.onDestroyView ();
    }

    @Override
    public void onResume ()
    {
        if (mAdapter != null)
        {
            // Notifying rebinds the rows and, through the observer, rechecks the empty text.
            mAdapter.notifyDataSetChanged ();
        }
        super.onResume ();
    }

    private DataSetObserver observer = new DataSetObserver ()
    {
        @Override
        public void onChanged ()
        {
            // vEmpty is null between onDestroyView and the next onCreateView, when there is no
            // view to update.
            if (vEmpty != null)
                vEmpty.setVisibility (mAdapter.getCount () == 0 ? View.VISIBLE : View.GONE);
        }
    };

}
