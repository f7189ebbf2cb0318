package com.nordebex.wallpaper.model;

/**
 * Advert data; Api2Item.getAdPhone needs phone or link content before returning it.
 */
public class Api2ClicktoApps {

	public String key; 				// 广告的key，用于标识统计，请求的时候需要加上该参数
	public String from; 			// （预约时需要使用）分配给渠道的id
	public String name; 			// 图集名称
	public String subtitle; 		// 图集子标题
	public String phone; 			// 广告对接电话
	public String title; 			// 产品标题
	public String analyze; 			// analyze 为广告监测链接，当用户点击广告时，需要监测链接。无需关注监测链接是否返回成功

	public String android_app; 		// android下载url
	public String android_store; 	// 应用商店包名
	public String link;				// 链接
}
