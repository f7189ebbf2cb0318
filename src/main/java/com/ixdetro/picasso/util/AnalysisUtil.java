package com.ixdetro.picasso.util;

import android.util.Log;

/**
 * Events for the other version's statistics server, which this program has no address for; they
 * are only logged.
 */
public class AnalysisUtil {

    private static final String tag = "AnalysisUtil";

    public static void event(String event) {
        Log.i(tag, "event = " + event);
    }
}
