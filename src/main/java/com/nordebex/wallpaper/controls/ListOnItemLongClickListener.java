/*
 * Connects AdapterView long presses to the base class menu by taking the pressed item from the
 * view's adapter.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.nordebex.wallpaper.model.Api2Item;

public class ListOnItemLongClickListener extends ListOnItemLongClickBaseListener implements
        AdapterView.OnItemLongClickListener {

    public ListOnItemLongClickListener(Activity activity) {
        super(activity);
    }

    public ListOnItemLongClickListener(Activity activity,
            ListOnItemLongClickBaseListener.OnAlertEventListener listener) {
        super(activity, listener);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items must be Api2Item. A null item makes createAlert return null, so
        // nothing is shown.
        return onItemLongClick((Api2Item) parent.getAdapter().getItem(position));
    }
}
