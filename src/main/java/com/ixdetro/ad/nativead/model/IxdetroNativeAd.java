/*
 * Holds one native ad parsed from a server JSON object and reports its impressions and clicks.
 * parseJson fills the text fields and the two tracking URL arrays. adShow and adClick then set
 * their flag and request every URL in the matching array through HttpManager. The isApk, isWeb and
 * isDisplay checks compare the type string ignoring case, so a missing type makes all three false.
 */
package com.ixdetro.ad.nativead.model;

import android.content.Context;

import com.ixdetro.ad.http.HttpManager;
import com.ixdetro.ad.model.BaseAd;
import com.ixdetro.ad.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class IxdetroNativeAd extends BaseAd {

	private static final long serialVersionUID = -1519041775030179306L;

	private static final String tag = "IxdetroNativeAd";

	protected String id;

	protected String name;

	protected String desc;

	protected String packageName;

	protected String imageLogo;

	protected String image;

	protected String btnName;

	/**
	 * web / apk / display
	 */
	protected String type;

	protected String target;

	/**
	 * Stays null when the JSON has no click_event array or has an empty one; adClick checks for
	 * that null before looping.
	 */
	protected String[] clickEvents;

	/**
	 * Stays null when show_event is absent or empty, in the same way as clickEvents.
	 */
	protected String[] showEvents;

	/**
	 * Set by adShow before any URL is requested, even when there are no show URLs; nothing in this
	 * class clears it.
	 */
	public boolean isShow = false;

	public boolean isClick = false;

	@Override
	public void parseJson(JSONObject jsonObject) throws Exception {
		super.parseJson(jsonObject);

		// optString gives an empty string for a missing key, so after parsing these fields hold ""
		// rather than null when the server leaves them out.
		id = jsonObject.optString("id");

		name = jsonObject.optString("name");

		desc = jsonObject.optString("desc");

		imageLogo = jsonObject.optString("img_logo");

		image = jsonObject.optString("img_large");

		btnName = jsonObject.optString("btn_name");

		type = jsonObject.optString("type");

		target = jsonObject.optString("target");
		
		packageName = jsonObject.optString("package");
		
		JSONArray showAr = jsonObject.optJSONArray("show_event");
		// A null array and an empty array are handled alike: showEvents is left as it was.
		if (showAr == null || showAr.length() == 0) {

		} else {
			showEvents = new String[showAr.length()];
			for(int i=0; i<showAr.length(); i++){
				// optString turns a non-string entry into its string form, so a numeric entry
				// becomes its decimal text.
				showEvents[i] = showAr.optString(i);
			}
		}

		JSONArray clickAr = jsonObject.optJSONArray("click_event");
		if (clickAr == null || clickAr.length() == 0) {

		} else {
			clickEvents = new String[clickAr.length()];
			for(int i=0; i<clickAr.length(); i++){
				clickEvents[i] = clickAr.optString(i);
			}
		}
	}

	public boolean isApk() {
		return "apk".equalsIgnoreCase(type);
	}

	public boolean isWeb() {
		return "web".equalsIgnoreCase(type);
	}

	public boolean isDisplay() {
		return "display".equalsIgnoreCase(type);
	}

	/**
	 * 展示现实
	 * 
	 * @param ctx
	 */
	@Override
	public void adShow(Context ctx) {

		isShow = true;

		if (showEvents == null) {
			LogUtil.i(tag, "show events is null");
		} else {
			// URLs are requested in array order, one call per entry, so a URL listed twice is
			// requested twice.
			for (String eves : showEvents) {
				HttpManager.requestURL(ctx, eves);
			}
		}
	}

	/**
	 * 点击事件
	 * 
	 * @param ctx
	 */
	@Override
	public void adClick(Context ctx) {

		isClick = true;

		if (clickEvents == null) {
			LogUtil.i(tag, "click events is null");
		} else {
			for (String even : clickEvents) {
				HttpManager.requestURL(ctx, even);
			}
		}
	}

	@Override
	public String toString() {
		return "id=" + id + "\r\n"
				+ "name=" + name + "\r\n"
				+ "desc=" + desc + "\r\n"
				+ "imageLogo=" + imageLogo + "\r\n"
				+ "image=" + image + "\r\n"
				+ "btnName=" + btnName + "\r\n"
				+ "type=" + type + "\r\n"
				+ "target=" + target + "\r\n"
				+ "clickEvents=" + clickEvents + "\r\n"
				+ "showEvents=" + showEvents+ "\r\n"
				+"packagename = "+packageName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getImageLogo() {
		return imageLogo;
	}

	public String getImage() {
		return image;
	}

	public String getBtnName() {
		return btnName;
	}

	public String getType() {
		return type;
	}

	public String getTarget() {
		return target;
	}

	public String getPackageName() {
		return packageName;
	}
}
