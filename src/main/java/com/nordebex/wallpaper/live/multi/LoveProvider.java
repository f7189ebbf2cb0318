/*
 * Shares one boolean setting with other processes through getType rather than query. For the path
 * /multi_enable_lock it returns the text "true" or "false", read from the keyguard enable
 * preference. Any other path, a null URI or a missing context gives a null type, and every other
 * operation returns null or 0.
 */
package com.nordebex.wallpaper.live.multi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.nordebex.wallpaper.live.multi.multi.MultiPictureSetting;

public class LoveProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        if (uri != null && uri.getPath() != null && getContext() != null) {
            if (uri.getPath().equals("/multi_enable_lock")) {
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(getContext());
                // The key is built for the "keyguard" entry instead of a numbered screen. An
                // absent value reads as false, so this path yields "false" rather than null.
                boolean val = pref.getBoolean(MultiPictureSetting.getKey(
                        "screen.%s.enable", "keyguard"), false);
                type = String.valueOf(val);
            }
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
