package com.nordebex.wallpaper.model;

public class Api2UserFace {

	/**
	 * 此接口用于提交用户本地图片,服务器收到图片后，根据会员需求，自动生成图集或自动发送审核邮件，返回“此图片已经进入审核”或“此图片已经审核通过并添加进云相册”。
TOP用户可以多图同时上传，并自动生成一个图集，默认名字 为：Album + 时间戳（例如： Album_1408612377）
普通用户在上传图片前，需要先选择一个图集，再选择图片进行上传
	 */
	public String upload;
}
