/*
 * Runs IpipService.start once on the main thread after a delay, through a singleton created on
 * first getInstance call. The runnable holds the context only weakly, so nothing starts if it was
 * collected before the delay ends; the completion message is ignored and any exception is printed,
 * not thrown.
 */
package com.ixdetro.util;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.ixdetro.third.IpipService;

import java.lang.ref.WeakReference;

public class IpipUtils {

    private static class Holder {
        private static IpipUtils instance = new IpipUtils();
    }

    public static IpipUtils getInstance() {
        return IpipUtils.Holder.instance;
    }

    /**
     * A null context does nothing; delay is in milliseconds, and each call posts its own runnable,
     * so repeated calls start the service repeatedly.
     */
    public void start(@Nullable Context context, long delay) {
        if (context != null) {
            IpipRunnable ipipRunnable = new IpipRunnable(context);
            Handler handler = new Handler(context.getMainLooper());
            handler.postDelayed(ipipRunnable, delay);
        }
    }

    private static class IpipRunnable implements Runnable {

        private WeakReference<Context> contextRef;

        IpipRunnable(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            try {
                Context applicationContext = getValidContext(contextRef);
                if (applicationContext != null) {
                    IpipService.start(applicationContext,
                            new IpipService.OnCompleteListener() {
                                @Override
                                public void onComplete(String msg) {
                                }

                            });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    private static Context getValidContext(WeakReference<Context> contextRef) {
        // Gives null for either a missing reference or a cleared one.
        return contextRef == null ? null : contextRef.get();
    }

}
