package com.ixdetro.transferliveapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens a live wallpaper, by its id, in the live-wallpaper app. That app is outside this code: it
 * is asked by an implicit intent, and when it is not installed nothing opens.
 */
public class TLAgent {

    private static final String tag = "TLAgent";

    private static final String ACTION_DETAIL = "com.ixdetro.transferliveapp.action.DETAIL";
    private static final String ACTION_PREVIEW = "com.ixdetro.transferliveapp.action.PREVIEW";

    public static void launchLiveDetailActivity(Context context, String id) {
        launch(context, ACTION_DETAIL, id);
    }

    public static void launchLivePreActivity(Context context, String id) {
        launch(context, ACTION_PREVIEW, id);
    }

    private static void launch(Context context, String action, String id) {
        Intent intent = new Intent(action);
        intent.putExtra("id", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.i(tag, "no live wallpaper app for " + action);
        }
    }
}
