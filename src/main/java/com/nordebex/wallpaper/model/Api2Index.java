/*
 * Index response extending Api2Base that groups the client's feature sections: user, more, game,
 * search, lock screens and browse entries. Other model code reaches it through the application
 * object, as Api2More.current() and Api2Album.$private() do.
 */
package com.nordebex.wallpaper.model;

public class Api2Index extends Api2Base {
	public String home;
	public Api2Browse[]	browse;
	public Api2Search tag;
	public Api2More more;
	public boolean filter;
	public boolean filter_recommend;
	public boolean wandoujia;
	/**
	 * 图秀swf 敷屏开关 (0:没用审核	1:审核 2: 关闭 3 :本地开启)
	 */
	public int app_recommend_startup_sdk; 
	public int app_recommend_list_sdk;
	public int app_recommend_detail_sdk;
	public String tryluck;
	public Api2Ring ring;
	public Api2ExitShow exit_show;
	public Api2IndexGame game;
	public Api2LockScreen lock_screen;
	public Api2LockScreen multi_screen;

	public Api2Browse feedback;
	public Api2Browse imagehelp;

	public Api2User user;

	/**
	 * Linear scan that returns the first entry whose id equals the argument, or null if none does;
	 * a null browse array or a null entry id throws NullPointerException.
	 */
	public Api2Browse getBrowse(String id) {
		for (Api2Browse b: browse) {
			if (b.id.equals(id)) {
				return b;
			}
		}
		return null;
	}
	
	public static class Api2ExitShowAnalyze {
		public String click;
		public String view;
	}
	
	public static class Api2ExitShow {
		public String detail;
		public String image;
		public String type;
		public Api2ExitShowAnalyze analyze;
	}
}
