/*
 * Shows a popup list of menu entries, built in code and anchored to the bottom-right, and reports
 * the chosen entry to a listener. Callers fill it with add, which returns the MenuItem so an icon
 * and a mark can be chained on. They may place it with setPosition or show(x, y). A tap on a row
 * first cancels the dialog, then passes the tapped MenuItem to the OnItemSelectedListener if one
 * is set. The Menu key closes the dialog while it is showing.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;

public class MenuDialog extends Dialog {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Returning true consumes the Menu key while the popup is open, so it is not handled
        // further.
        if (keyCode == KeyEvent.KEYCODE_MENU && isShowing()) {
            cancel();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private OnItemSelectedListener mListener;

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    private MenuAdapter mAdapter;

    public MenuDialog(Activity context) {
        super(context, R.style.dialog_default);

        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams p = getWindow().getAttributes();
        // The window is anchored to the bottom-right corner, so x and y from setPosition are
        // offsets from that corner.
        p.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(p);

        getWindow().setWindowAnimations(R.style.dialogBusyAnim);

        ListView lv = new ListView(context);
        lv.setBackgroundColor(Color.WHITE);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setDivider(new ColorDrawable(0xffcccccc));
        lv.setDividerHeight(1);
        lv.setSelector(new ColorDrawable(Color.TRANSPARENT));

        setContentView(lv);

        // This background replaces the white colour set above.
        lv.setBackgroundResource(R.drawable.button_shadow_border_normal);
        // Converts 250 dp to pixels for the list width, e.g. 500 px on a screen with density 2.0.
        int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250,
                context.getResources().getDisplayMetrics());
        lv.setLayoutParams(new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));

        mAdapter = new MenuAdapter(context);
        lv.setAdapter(mAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is cancelled before the listener runs, so anything the listener opens
                // comes after this popup starts closing.
                cancel();

                if (mListener != null) {
                    mListener.onItemSelected(mAdapter.getItem(position));
                }
            }
        });
    }

    public void clear() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each add refreshes the list at once. id is a caller-chosen key for get, and title is a
     * string resource id used as the row text.
     */
    public MenuItem add(int id, int title) {
        MenuItem item = new MenuItem(id, title);
        mAdapter.add(item);
        mAdapter.notifyDataSetChanged();
        return item;
    }

    public int count() {
        return mAdapter.getCount();
    }

    public void setPosition(int x, int y) {
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.x = x;
        p.y = y;
        getWindow().setAttributes(p);
    }

    /**
     * Linear scan that returns the first item with a matching id, or null when none matches.
     * Duplicate ids are allowed, so later items with the same id are never returned here.
     */
    public MenuItem get(int id) {
        Iterator<MenuItem> iterator = mAdapter.getList().iterator();
        while (iterator.hasNext()) {
            MenuItem m = iterator.next();
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    public void show(int x, int y) {
        setPosition(x, y);
        show();
    }

    public class MenuItem {

        public int id;
        public int title;
        public int icon;
        public String mark;

        public MenuItem(int id, int title) {
            this.id = id;
            this.title = title;
        }

        public MenuItem setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public MenuItem setMark(String mark) {
            this.mark = mark;
            return this;
        }
    }

    protected class MenuAdapter extends BaseAdapter<MenuItem> {

        public MenuAdapter(Activity context) {
            super(context, new ArrayList<MenuItem>(), R.layout.menu_dialog_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = genView(parent);
            }

            MenuItem item = getItem(position);
            // An icon value of zero or below hides the icon but keeps its space (INVISIBLE), so
            // the titles stay aligned.
            if (item.icon > 0) {
                convertView.findViewById(R.id.image1).setVisibility(View.VISIBLE);
                ((ImageView) convertView.findViewById(R.id.image1)).setImageResource(item.icon);
            } else {
                convertView.findViewById(R.id.image1).setVisibility(View.INVISIBLE);
            }

            // Without mark text, the second label is GONE and takes no room.
            if (Common.stringHasContent(item.mark)) {
                convertView.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.text2)).setText(item.mark);
            } else {
                convertView.findViewById(R.id.text2).setVisibility(View.GONE);
            }

            ((TextView) convertView.findViewById(R.id.text1)).setText(item.title);

            return convertView;
        }
    }

    public static interface OnItemSelectedListener extends EventListener {
        void onItemSelected(MenuItem item);
    }
}
