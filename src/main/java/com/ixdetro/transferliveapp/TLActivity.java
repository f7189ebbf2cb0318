/*
 * Routes an incoming deep link or notification action, then closes the activity without showing
 * any UI. onCreate passes the intent's data URI to transfer, which picks a launch by the URI host
 * and passes the last path segment to TLAgent. If transfer handles the link, the activity finishes
 * at once. Otherwise checkAppInstall reads the intent extras and either installs a package file or
 * stops the running download. The activity finishes on every path except a null intent.
 */
package com.ixdetro.transferliveapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ixdetro.transferliveapp.download.DownloadTask;
import com.ixdetro.transferliveapp.util.AppInstallUtil;

import java.io.File;
import java.util.List;

public class TLActivity extends Activity {

    private static final String tag = "TLActivity";

    public static final String SCHEMEM = "transferlive";

    private static final String HOST_DETAIL = "detail";
    private static final String HOST_PREVIEW = "preview";
    /**
     * Set to true by the cancel action and never reset in this class, so it stays true for the
     * rest of the process.
     */
    public static boolean sCancelDownload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null)
        {
            return;
        }

        String actionStr = null;

        if (intent.getData() != null)
        {
            actionStr = intent.getData().toString();
        }

        if (!TextUtils.isEmpty(actionStr)) {
            // A false result is not an error: control falls through to checkAppInstall, so an
            // intent can carry both data and extras.
            boolean rs = transfer(this, Uri.parse(actionStr));
            Log.i(tag, "rs = " + rs + " action string = " + actionStr);
            if (rs)
            {
                finish();
                return;
            }
        }

        checkAppInstall();
        finish();

    }

    public boolean transfer(Context context, Uri deepLinkInfo)
    {

        if (context == null || deepLinkInfo == null)
        {
            return false;
        }

        String host = deepLinkInfo.getHost();

        if (TextUtils.isEmpty(host))
        {
            return false;
        }

        List<String> values = deepLinkInfo.getPathSegments();

        if (values.isEmpty())
        {
            return false;
        }

        // The host match ignores case, so "DETAIL" and "Preview" also match; any other host
        // returns false.
        if (host.equalsIgnoreCase(HOST_DETAIL))
        {
            TLAgent.launchLiveDetailActivity(context, values.get(values.size() -1));
            return true;
        }
        else if (host.equalsIgnoreCase(HOST_PREVIEW))
        {
            TLAgent.launchLivePreActivity(context, values.get(values.size() -1));
            return true;
        }
        else {
            return false;
        }

    }


    private void checkAppInstall()
    {
        Intent intent = getIntent();
        String action = intent.getStringExtra("key_action");
        String path = intent.getStringExtra("key_app_path");
        // -1 is the fallback when the intent has no notification id.
        int id = intent.getIntExtra("key_notify_id", -1);

        if (TextUtils.isEmpty(action))
        {
            return;
        }

        if (action.equalsIgnoreCase("action_install"))
        {
            File file = new File(path);
            // Nothing happens if the file is gone, and the notification is then left in place.
            if (file.exists()) {
                NotificationManager nm = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
                AppInstallUtil.appInstall(this, path);
                nm.cancel(id);
            }

        }
        else if (action.equalsIgnoreCase("action_cancel"))
        {
            sCancelDownload = true;

            // The task is cancelled only while it is RUNNING; a pending or finished task is left
            // as it is, and only the static flag records the request.
            if (DownloadTask.sInstance != null && DownloadTask.sInstance.getStatus() == AsyncTask.Status.RUNNING)
            {
                DownloadTask.sInstance.cancel(true);
            }
        }
    }
}
