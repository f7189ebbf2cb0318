/*
 * Base for grid adapters: every row gets a square size of screen width divided by cols, and
 * subclasses fill the row in onBindView. With a 1080 px wide screen and the default 4 columns,
 * each cell is 270 by 270 and opWidth is 270.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.nordebex.wallpaper.library.Common;

import java.util.List;

// 加载多张图片的专用Adapter
// setCols()设置每一行显示多少个,opWidth当前的显示宽度
public abstract class MultipleImageAdapter<T> extends BaseAdapter<T> {

    private int w;
    protected int opWidth;
    protected int cols = 4;
    private ViewGroup.LayoutParams mParam;

    public MultipleImageAdapter(Activity context, List<T> data, int resource) {
        super(context, data, resource);
        resetParma();
    }

    public void layout(View convertView) {
        ViewGroup.LayoutParams param = convertView.getLayoutParams();
        // This compares by reference. A recycled view that already holds the current params object
        // is left alone, and resetParma makes a new object, so every row picks up the new size.
        if (param != mParam) {
            convertView.setLayoutParams(mParam);
        }
    }

    // 设置每一行显示图片的数量
    public final void setCols(int cols) {
        if (this.cols != cols) {
            this.cols = cols;
            resetParma();
        }
    }

    protected ViewGroup.LayoutParams genParams(int w, int h) {
        return new AbsListView.LayoutParams(w, h);
    }

    protected final void resetParma() {
        w = Common.getPixels(mContext).x;
        opWidth = w / cols;
        mParam = genParams(w / cols, w / cols);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(resourceId, parent, false);
        }
        layout(convertView);
        onBindView(convertView, position);
        return convertView;
    }
    
    protected void onBindView(View convertView, int position) { }
}
