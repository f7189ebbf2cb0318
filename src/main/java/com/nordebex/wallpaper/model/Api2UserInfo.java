/*
 * User profile with counters, uploads and follow lists; its nested types model paged follow lists
 * of users and of tags. Its Api2UserFollows is a separate type from Api2User.Api2UserFollows: here
 * fans is an Api2UserFollow and tag an Api2UserFollowTag.
 */
package com.nordebex.wallpaper.model;

public class Api2UserInfo {

	public String face;
	public String name;
	public int user_id;
	public int sex;
	/**0:不是vip 1:是vip
	 */
	public boolean is_vip;
	public Api2UserInfoCounter counter;
	public Api2UserInfoList upload;
	public Api2UserFollows follow;
	/**0:没有点击关注 1：点击关注过
	 */
	public int followed;
	/**
	 * 0 直接上传并直接出现图集中 1 需要审核后再出现在图集中 2 关闭上传入口
	 */
	public int loved_limit;
	
	public static class Api2UserFollows {
		public Api2UserFollow user; //正在关注
		public Api2UserFollow fans; //粉丝
		public Api2UserFollowTag tag; //标签
	}
	
	public static class Api2UserInfoCounter {
		public Api2Fav loved; 
		public Api2Fav share;
		public Api2Fav download;
		public Api2Fav upload;
		public Api2Fav puzzle;
	}
	
	public static class Api2UserInfoList {
		public String api;
		public Api2Item[] data;
	}
	
	/**
	 * One paged follow list: Api2UserFollowInfo entries, an Api2Link and an api string.
	 */
	public static class Api2UserFollow {
		public Api2Link link;
		public Api2UserFollowInfo[] data;
		public String api;
	}
	
	/**
	 * A followed user with their own counter group; followed here is an int flag per entry.
	 */
	public static class Api2UserFollowInfo {
		public int user_id;
		public String name;
		public String face;
		public String info_url;
		/**0:不是粉丝，1：是粉丝
		 */
		public int followed;
		
		public int sex;
		public Api2UserInfoCounter counter;
		/**
		 * 0 直接上传并直接出现图集中 1 需要审核后再出现在图集中 2 关闭上传入口
		 */
		public int loved_limit;
	}

	/**
	 * Tag counterpart of Api2UserFollow, with an id, name and url for each tag.
	 */
	public static class Api2UserFollowTag {
		public Api2Link link;
		public Api2UserFollowTagInfo[] data;
		public String api;
	}
	
	public static class Api2UserFollowTagInfo {
		public int id;
		public String name;
		public String url;
	}
}
