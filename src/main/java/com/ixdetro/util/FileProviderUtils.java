/*
 * Both methods turn an existing file into a content URI string from the app's FileProvider
 * authority and grant read access to it to one fixed package. getQQFileUri grants access to QQ and
 * getFileUri grants it to WeChat; a null or missing file gives null.
 */
package com.ixdetro.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileProviderUtils {

    public static String getQQFileUri(Context mContext,File saveFiles) {
        String toFileUri =null;
        String QQpkg = "com.tencent.mobileqq";
        if (saveFiles == null || !saveFiles.exists()) {
            return null;
        } else {

            // getUriForFile throws IllegalArgumentException for a file outside the paths set for
            // this authority; nothing here catches it.
            Uri contentUri = FileProvider.getUriForFile(mContext, "com.nordebex.wallpaper.fileprovider", saveFiles);
            mContext.grantUriPermission(QQpkg, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            toFileUri=contentUri.toString();
        }
        return toFileUri;
    }
    public static String getFileUri(Context mContext,File saveFiles) {
        String toFileUri =null;
        String wetchatpkg = "com.tencent.mm";
        if (saveFiles == null || !saveFiles.exists()) {
            return null;
        } else {

            // Same authority as getQQFileUri; only the package given read access differs.
            Uri contentUri = FileProvider.getUriForFile(mContext,"com.nordebex.wallpaper.fileprovider", saveFiles);
            mContext.grantUriPermission(wetchatpkg, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            toFileUri=contentUri.toString();
        }
        return toFileUri;
    }

}
