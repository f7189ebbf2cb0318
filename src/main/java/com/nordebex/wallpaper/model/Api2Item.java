/*
 * Central image record shared by list, home, album, user and game models; its methods derive
 * favourite state, ad status, contact data and a status label, and its identity follows key when
 * key is set and Object identity otherwise.
 */
package com.nordebex.wallpaper.model;

import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.oauth.OAuth;

public class Api2Item {
	public int share_id;
	public int image_id;
	public int group_id;
	public Api2Image image;
	public String name;
	public String detail;
	public Api2Clickto[] clickto;
	public Api2ClicktoApps contact;
	public Api2ItemAuthor author;
	public Puzzle puzzle;
	public Api2Counts counts;
	public boolean allow_diy;
	public int status;
	public String status_text;
	/**
	 * 拒绝原因
	 */
	public String reject;
	public int alltags = 0;
	public Api2Tag[] tags;
	public Api2ItemUser user;
	/**
	 * 社交分享
	 */
	public Api2Share share;
	public String dlview;
	/**
	 * 图片上标注文字
	 */
	public Api2ImageText image_text;
	public String number;
	public int size_id;
	/**
	 * 更新时间
	 */
	public long lastModified;

	public boolean enterable = true;
	public String key;

	public String vip_cloud;


	/**
	 * True only when user, user.love and love.status all hold and OAuth.current().available() is
	 * true; OAuth is asked only after the love checks pass.
	 */
	public boolean fav() {
		return user != null && user.love != null && user.love.status && OAuth.current().available();
	}

	/**
	 * A null or empty clickto array both count as not an ad.
	 */
	public boolean isAd() {
		return clickto != null && clickto.length > 0;
	}

	public Api2ClicktoApps getAdPhone() {
		if (contact != null && (Common.stringHasContent(contact.phone) || Common.stringHasContent(contact.link))) {
			return contact;
		}
		return null;
	}

	/**
	 * Always Object's identity hash, ignoring key, unlike hashCode().
	 */
	public int getHashCode() {
		return super.hashCode();
	}

	@Override
	public int hashCode() {
		if (key != null) {
			return key.hashCode();
		}
		return super.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Compares only hash codes, so two items with equal non-null keys match; an object of any
		// class is compared by its own hashCode().
		if (o != null) {
			return hashCode() == o.hashCode();
		}

		return false;
	}
	
	/**
	 * status_text wins when Common.stringHasContent accepts it; otherwise codes 0, 1 and 4 map to
	 * fixed labels, and any other code, such as 2, gives null.
	 */
	public String statusText() {
		if (Common.stringHasContent(status_text)) {
			return status_text;
		}
		switch (status) {
		case 0: {
			return "审核中";
		}
		case 1:
			return "已通过";
		case 4:
			return "未通过";
		default:
			return null;
		}
	}

	public static class Puzzle {
		public int time;
		/**
		 * 0/4/8/10/16
		 */
		public int step;
		public int rank;
		public int group_id;
		public int user_id;
		/**
		 * 0 迷宫，1 手滑，2 闪电战
		 */
		public int type;
		public User user;
		
		public static class User {

			public int user_id;
			public String name;
			public String face;
			/**
			 * 0 男， 1 女， 2 其他
			 */
			public int sex;
			/**
			 * 0 不可以上传 1 PC端上传自动设置(只适用于云相册) 2 客户端用户设置 (只适用于自己设置)
			 */
			public int loved_limit;
			
		}
		
	}
	public static class Api2ImageTextUrl {
		public String name;
		public String link;
	}

	public static class Api2ImageText {
		public String start_date;
		public String image;
		public Api2ImageTextUrl[] urls;
		public String info_text;
	}
}
