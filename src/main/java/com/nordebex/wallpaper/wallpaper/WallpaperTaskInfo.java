/*
 * Holds the inputs and the result of one wallpaper task. getTarget() gives the saved-image file
 * for the uri, key and path.
 */
package com.nordebex.wallpaper.wallpaper;

import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.oauth.OAuth;

import java.io.File;

public class WallpaperTaskInfo {
	public String uri;
	public String key;
	public String viewUrl;
	public boolean islock;
	public String path;
	public int option;
	public int state;
	public File cache;
	public Api2Item item;
	public Wallpaper.OnSetWallpaperListener listener;

	/**
	 * Returns null when key and path are both empty.
	 */
	public File getTarget() {
		return WallpaperStatic.getSaveImageFile(uri, key, path);
	}

	/**
	 * Option 11 uses a non-empty DIY image. A VIP user gets a non-empty vip_original. Every other
	 * case keeps the original.
	 */
	public WallpaperTaskInfo(Api2Item item, int option,
			Wallpaper.OnSetWallpaperListener listener) {
		// 缺省状态
		uri = item.image.original;
		// diy作品
		if (option == 11
				&& Common.stringHasContent(item.image.diy)) {
			uri = item.image.diy;
		}
		// 会员版本
		else if (Common.stringHasContent(item.image.vip_original)
				&& OAuth.current().isVip()) {
			uri = item.image.vip_original;
		}
		key = item.key;
		viewUrl = item.dlview;
		this.item = item;
		this.option = option;
		this.listener = listener;
	}
}
