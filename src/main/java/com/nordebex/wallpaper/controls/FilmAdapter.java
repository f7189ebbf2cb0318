/*
 * Adapts a list of integers for a Gallery, showing each number as a padded text label with a fixed
 * suffix.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.nordebex.wallpaper.R;

import java.util.List;

public class FilmAdapter extends BaseAdapter<Integer> {

	public FilmAdapter(Activity context, List<Integer> data) {
		super(context, data, 0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A new label is built only when no recycled view is passed in. A recycled view keeps its
        // styling and only gets new text; its size is read in pixels and applied as
        // COMPLEX_UNIT_PX so it is not scaled twice.
        if (convertView == null) {
        	convertView = new TextView(mContext);
        	convertView.setPadding(20, 5, 20, 5);
        	((TextView)convertView).setTextColor(0xff010101);
        	((TextView)convertView).setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.lw_text_size_content));
        	convertView.setBackgroundColor(android.R.attr.cacheColorHint);
			convertView.setLayoutParams(new Gallery.LayoutParams
					(
					Gallery.LayoutParams.WRAP_CONTENT,
					Gallery.LayoutParams.WRAP_CONTENT
					));
        }
        ((TextView)convertView).setText(String.valueOf(listData.get(position)) + "秒");
        return convertView;
	}
}
