/*
 * Supplies a fixed promotional card for the home list, whose title, description and button text
 * come from field defaults and travel through Parcel in a fixed order. A lazily built ItemMetaInfo
 * binds the card into R.layout.greenhorn. Its holder wires the button to a live-wallpaper
 * launch-or-download action and copies the bean's three strings into the views on each update.
 */
package com.ixdetro.picasso.model.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.ixdetro.picasso.util.UmengAnaUtil;
import com.ixdetro.transferliveapp.TLAgent;
import com.nordebex.wallpaper.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GreenhornBean extends ItemBean {

	public String title = "彩蛋壁纸-无与伦比";
	public String desc = "在很久很久很久很久以前一个壁纸，叫彩蛋壁纸。彩蛋壁纸的开发人员有写新功能提示，他这样写到。"
			+ "在很久很久很久很久以前一个壁纸，叫彩蛋壁纸。彩蛋壁纸的开发人员有写新功能提示，他这样写到。" + "在很久很久很久很久以前一个壁纸，叫彩蛋壁纸。彩蛋壁纸的开发人员有写新功能提示，他这样写到。"
			+ "在很久很久很久很久以前一个壁纸，叫彩蛋壁纸。彩蛋壁纸的开发人员有写新功能提示，他这样写到……";
	public String text = "想知道更多，点我";
	public static final String CANCEL_GREENHORN_KEY = "cancel_greenhorn_key";

	/**
	 * Leaves every field untouched, so a bean parsed from JSON keeps the built-in title, desc and
	 * text.
	 */
	@Override
	public void readJson(JSONObject obj) throws JSONException {
	}

	public GreenhornBean() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes: title, desc, text, resType, id. Adding a
	 * field means changing both methods in step.
	 */
	private GreenhornBean(Parcel source) {
		title = source.readString();
		desc = source.readString();
		text = source.readString();
		resType = source.readInt();
		id = source.readString();
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(desc);
		dest.writeString(text);
		dest.writeInt(resType);
		dest.writeString(id);
	}

	public static final Parcelable.Creator<GreenhornBean> CREATOR = new Parcelable.Creator<GreenhornBean>() {
		public GreenhornBean createFromParcel(Parcel source) {
			return new GreenhornBean(source);
		}

		public GreenhornBean[] newArray(int size) {
			return new GreenhornBean[size];
		}
	};

	private static final long serialVersionUID = 667641147303505845L;

	@Override
	public ItemMetaInfo<GreenhornBean> metaInfo() {
		return getMetaInfo();
	}

	private static ItemMetaInfo<GreenhornBean> sMetaInfo;

	/**
	 * Built on the first call and then shared by every GreenhornBean, because metaInfo() returns
	 * this same instance.
	 */
	public static ItemMetaInfo<GreenhornBean> getMetaInfo() {
		if (sMetaInfo == null) {
			// Arguments are positional: type 15, name and module "feature", item layout
			// R.layout.greenhorn, homePageIndex 0, defPageIndex -1, tagTabIndex -1, one column,
			// aspect ratio 0 and padding 0. A homePageIndex of 0 rather than -1 makes
			// createMoreClickListener return a listener.
			sMetaInfo = new ItemMetaInfo<GreenhornBean>(GreenhornBean.class, 15, "feature", "feature", 0,
					R.layout.greenhorn, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 1, 0, 0) {

				private static final long serialVersionUID = 1130193322051426895L;
				
				@Override
				public ItemViewHolder<GreenhornBean> createHomeItemViewHolder(final View view, int position, GreenhornBean item) {
					final TextView titleTextView = (TextView) view.findViewById(R.id.greenhorn_title);
					final TextView descTextView = (TextView) view.findViewById(R.id.greenhorn_desc);
					final TextView okTextView = (TextView) view.findViewById(R.id.greenhorn_ok);
					// Attached once when the holder is made, not on each update. A click logs
					// home_notice_click, then opens the live app if TLAgent reports it supported,
					// otherwise starts a download with a null second argument.
					okTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							UmengAnaUtil.anaTransferLiveOp(v.getContext(), "home_notice_click");
							if(TLAgent.liveIsSupport(v.getContext())){
								TLAgent.launchLiveApp(v.getContext());
							} else {
								TLAgent.downloadLiveWallpaperHttp(v.getContext(), null);
							}
						}
					});
				
					
					return new ItemViewHolder<GreenhornBean>() {
						
						@Override
						public void updateView(Context context, int position, GreenhornBean item) {
							titleTextView.setText(item.title);
							descTextView.setText(item.desc);
							okTextView.setText(item.text);
						}
					};
				}
			};
		}
		return sMetaInfo;
	}
}
