package com.nordebex.wallpaper.oauth;

import java.util.EventListener;

/**
 * 授权操作(收藏等)完成的回调: code 为请求码, succeeded 为是否成功, objects 为调用时带入的参数。
 */
public interface OAuthListener extends EventListener {
	public void OnAuthComplete(int code, boolean succeeded, Object... objects);
}
