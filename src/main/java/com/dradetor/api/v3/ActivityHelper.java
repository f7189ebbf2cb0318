/*
 * Keeps the Activity passed to the constructor in a final field.
 */
package com.dradetor.api.v3;

import android.app.Activity;

/**
 * 持有所属的Activity
 */
public class ActivityHelper {
    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}
