/*
 * Holds a named link read from JSON name and target, and fills a FlowLayout with a row of tappable
 * labels, each opening its url in WebActivity. The fields travel through Parcel in one fixed
 * order: name, url, resType, id.
 */
package com.ixdetro.picasso.model.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdetro.picasso.view.common.web.WebActivity;
import com.ixdetro.util.DeviceUtil;
import com.ixdetro.view.layout.FlowLayout;
import com.nordebex.wallpaper.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkBean extends ItemBean implements Parcelable {

    private static final long serialVersionUID = 1589825386981335341L;
    public String name;
    public String url;

    @Override
	public void readJson(JSONObject root) throws JSONException {
        // optString gives an empty string rather than null for a missing key, so name and url are
        // never null after parsing.
        name = root.optString("name");
        url = root.optString("target");
    }
    
	public static View createLinkLayout(final Context context,
			FlowLayout view, final List<LinkBean> datas) {
		if (view == null) {
			return null;
		}
		// Clears earlier children, so calling again with a new list rebuilds the row instead of
		// appending to it.
		view.removeAllViews();

		int _2dip = DeviceUtil.dip2px(context, 2);
		for (int i = 0; i < datas.size(); i++) {
			String name = datas.get(i).name;
			final int index = i;

			// Every label except the first gets a separator before it, so three links give five
			// children: label, separator, label, separator, label. Each separator is a box 1px
			// wide and 23dp tall whose inner line_deep view is inset 4dp at the top and 3dp at the
			// bottom.
			if (i > 0) {
				View splitView = new View(context);
				splitView.setBackgroundResource(R.color.line_deep);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				layoutParams.gravity = Gravity.CENTER;

				layoutParams.topMargin = DeviceUtil.dip2px(context, 4);
				layoutParams.bottomMargin = DeviceUtil.dip2px(context, 3);
				splitView.setLayoutParams(layoutParams);
				LinearLayout layout = new LinearLayout(context);
				layout.setLayoutParams(new RelativeLayout.LayoutParams(
						1, DeviceUtil
								.dip2px(context, 23)));
				layout.addView(splitView);
				view.addView(layout);
			}

			TextView tv = new TextView(context);
			tv.setTextColor(context.getResources().getColor(
					R.color.main_application));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tv.setText(name);
			// This call replaces the main_application color set just above, so labels show
			// R.color.link.
			tv.setTextColor(context.getResources().getColor(
					R.color.link));
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(layoutParams);
			tv.setPadding(_2dip, _2dip, _2dip, _2dip);
			tv.setGravity(Gravity.CENTER);
			view.addView(tv);

			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks up datas by the captured index at click time, so the list must not
					// shrink or reorder after the row is built.
					WebActivity.launch(context, datas.get(index).url);
				}
			});
		}
		return view;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(url);
		dest.writeInt(resType);
		dest.writeString(id);
	}

	public static final Parcelable.Creator<LinkBean> CREATOR = new Parcelable.Creator<LinkBean>() {
		public LinkBean createFromParcel(Parcel source) {
			return new LinkBean(source);
		}

		public LinkBean[] newArray(int size) {
			return new LinkBean[size];
		}
	};

	public LinkBean() {
	}

	/**
	 * Reads fields in the same order writeToParcel writes them.
	 */
	private LinkBean(Parcel source) {
		name = source.readString();
		url = source.readString();
		resType = source.readInt();
		id = source.readString();
	}

}
