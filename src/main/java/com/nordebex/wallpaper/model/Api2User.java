/*
 * User-related strings and groups from the index, among them follow, cloud, album and face data,
 * plus nested follow and result types.
 */
package com.nordebex.wallpaper.model;

public class Api2User {

	/**
	 * 注册
	 */
	public String register;
	/**
	 * 登陆
	 */
	public String login;
	/**
	 * 用户帐号 存放邮箱或者手机号
	 */
	public String account;
	/**
	 * 背景图片 432x432像素
	 */
	public String bgimage;
	/**
	 * 同步标签
	 */
	public String sync;
	/**
	 * 智能关键词
	 */
	public String smart;
	/**
	 * 接口授权登陆
	 */
	public String sdk_oauth;
	/**
	 * 用户近期分享的图片
	 */
	public String share;
	/**
	 * 拼图完成
	 */
	public String puzzle;
	/**
	 * 用户近期喜欢的图片
	 */
	public String favorites;
	/**
	 * 用户资料和下载
	 */
	public String counter;
	/**
	 * 删除下载记录
	 */
	public String remove_download;
	/**
	 * 用户近期下载的图片
	 */
	public String download;
	/**
	 * 是否有新数据
	 */
	public String sync_state;
	/**
	 * 商城
	 */
	public String goods;
	/**
	 * 初始化用户( 用于游客和本地关键词转化为智能关键词)
	 */
	public String init;
	/**
	 * 智能壁纸
	 */
	public String auto_wallpaper_options;
	/**
	 * 正在关注列表
	 */
	public Api2UserFollows follow;
	/**
	 * 标签关注(标签id数组)
	 */
	public String tag_image;
	/**
	 * 云相册
	 */
	public Api2Cloud cloud;
	
	/**
	 * A separate field from cloud.album; Api2Album.$private() compares only against cloud.album.
	 */
	public Api2Album album;
	
	/**
	 * 修改用户头像
	 */
	public Api2UserFace face;
	
	public static class Api2UserFollow {
		public String create;
		public String list;
		public String remove;
	}
	
	/**
	 * Here fans is a plain string, while Api2UserInfo's own Api2UserFollows holds an object for
	 * it.
	 */
	public static class Api2UserFollows {
		public Api2UserFollow user;
		public String fans;
		public Api2UserFollow tag;
	}
	
	/**
	 * Adds an int data to the state, error, info and count of Api2Result.
	 */
	public static class Api2UserResult extends Api2Result {
		public int data;
	}
}
