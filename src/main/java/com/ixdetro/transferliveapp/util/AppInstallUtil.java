/*
 * Opens the system installer for an apk through a FileProvider content uri whose authority is the
 * package name plus ".fileprovider". It grants the installer read access and adds the new-task
 * flag so any Context can start it.
 */
package com.ixdetro.transferliveapp.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class AppInstallUtil {

    /**
     * Opens the system installer for the apk at path.
     */
    public static void appInstall(Context context, String path) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
