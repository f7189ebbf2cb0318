/*
 * Provides one static entry point to the analysis modules and passes each call directly to
 * AnalysisVisit, AnalysisApp, AnalysisPage or AnalysisEvent.
 */
package com.ixdetro.analysis;

import android.content.Context;

public class IxdetroAnalysis {

    public static void init(final Context context) {
    }

    public static void initVisit(Context context) {
        AnalysisVisit.initVisit(context);
    }

    public static void initApp(final Context ctx) {
        AnalysisApp.initApp(ctx);
    }

    /**
     * Sends queued pages and events before ending the visit through AnalysisVisit.
     */
    public static void destory(final Context context) {
        onBackPressed(context);
        AnalysisVisit.destoryVisit(context);
    }

    /**
     * Page names are passed to AnalysisPage together with the context, while the event overloads
     * below take no context.
     */
    public static void eventPage(final Context context, String... pages) {
        AnalysisPage.addPage(context, pages);
    }

    public static void event(String event, String... urls) {
        AnalysisEvent.addEvent(event, urls);
    }

    public static void event(String namespace, String event, String... urls) {
        AnalysisEvent.addEvent(namespace, event, urls);
    }

    public static void event(String namespace, String event, String key,
                             String... urls) {
        AnalysisEvent.addEvent(namespace, event, key, urls);
    }

    /**
     * Sends queued pages first and queued events second, each through its own module's send
     * method.
     */
    public static void onBackPressed(Context context) {
        AnalysisPage.sendPage(context);
        AnalysisEvent.sendEvent(context);
    }

    public static void activateVisit(final Context context) {
        AnalysisVisit.activateVisit(context);
    }

    public static void sendHeartVisit(final Context context, AnalysisVisit.HeartType heartType) {
        AnalysisVisit.sendHeartVisit(context, heartType);
    }

}
