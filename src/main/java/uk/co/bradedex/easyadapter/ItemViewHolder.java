package uk.co.bradedex.easyadapter;

import android.content.Context;
import android.view.View;

import butterknife.ButterKnife;

/**
 * Holds the views of one row. The row layout comes from the subclass's InjectLayout; the
 * subclass needs a constructor taking the row view.
 */
public abstract class ItemViewHolder<T> {

    private final View mView;

    public ItemViewHolder(View view) {
        mView = view;
        ButterKnife.bind(this, view);
    }

    public Context getContext() {
        return mView.getContext();
    }

    /**
     * Fills the row's views from the item.
     */
    public abstract void onSetValues(T item, PositionInfo positionInfo);

    /**
     * Called after onSetValues on every fill, to hook the row's listeners.
     */
    public void onSetListeners(T item, PositionInfo positionInfo) {
    }
}
