/*
 * Plain data holder for the logged-in user, with the VIP deadline and the bound authorization
 * sources.
 */
package com.nordebex.wallpaper.oauth;

/**
 * 服务器返回的登录用户; user_id 为 -1 表示退出。
 */
public class UserData {
	public int user_id;
	public String name;
	public String face;
	public boolean is_vip;
	public VipInfo vip_info;
	public UserOAuth[] oauth;

	public static class VipInfo {
		public String deadline;
	}
}
