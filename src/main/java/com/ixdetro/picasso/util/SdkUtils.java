/*
 * Lazily created singleton holder plus a transfer check that returns false for every context.
 */
package com.ixdetro.picasso.util;

import android.content.Context;

public class SdkUtils {

    private static class Holder {
        private static SdkUtils instance = new SdkUtils();
    }

    public static SdkUtils getInstance() {
        return Holder.instance;
    }

    public static boolean isTransferEnable(Context ctx) {
        return false;
    }
}
