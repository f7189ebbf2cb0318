/*
 * Base for share sources that holds the UserOAuth set through setOAuth. available() is true only
 * when that auth is set and Common.stringHasContent accepts both its access_token and its openid.
 * Subclasses supply the icon, the key and a word limit for a given URL.
 */
package com.nordebex.wallpaper.oauth;

import com.nordebex.wallpaper.library.Common;

public abstract class ISend {
	protected UserOAuth mAuth;
	protected int mIcon;
	
	public void setOAuth(UserOAuth auth) {
		mAuth = auth;
	}
	
	public abstract int sumMaxWordWithUrl(String url);
	public abstract int getIcon();
	public abstract String getKey();

	public boolean available() {
		return mAuth!=null && Common.stringHasContent(mAuth.access_token) && Common.stringHasContent(mAuth.openid);
	}
}
