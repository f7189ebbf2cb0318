package com.nordebex.wallpaper.library;

import android.webkit.CookieManager;

import com.nordebex.wallpaper.oauth.UserData;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Cookies of the signed-in user, sent by the HTTP client to the main host. The user signs in on
 * the site's pages in a WebView, so the session cookies are those the WebView holds for the site.
 */
public class LoveCookie {

	private static CookieStore store = null;

	// null while nobody is signed in
	public static CookieStore cookieStore() {
		return store;
	}

	/**
	 * Called when user becomes the signed-in user: copies the WebView's cookies for the site into
	 * the store, valid for every host under Common.mainHost (the hosts Common.IsSameHost accepts).
	 * Cookies the API set earlier stay; a cookie of the same name is replaced.
	 */
	public static void makeCookieStore(UserData user) {
		if (store == null) {
			store = new BasicCookieStore();
		}
		String line = CookieManager.getInstance().getCookie(Common.mainSite);
		if (line != null) {
			// "name1=value1; name2=value2"
			for (String pair : line.split(";")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
					cookie.setDomain("." + Common.mainHost);
					cookie.setPath("/");
					store.addCookie(cookie);
				}
			}
		}
	}

	// On logout: the client's store and the WebView's cookies, so the next sign-in starts anew.
	public static void clearCookies() {
		if (store != null) {
			store.clear();
		}
		store = null;
		CookieManager.getInstance().removeAllCookie();
	}
}
