/*
 * Turns a loaded AdResult into a DataRef wrapper, first by its platform string and then by the
 * runtime class of its object. A "gdt" result becomes an express or plain wrapper. A "ydt" result
 * becomes a wrapper with a layout code taken from the position type. Anything else yields null.
 */
package com.ixdetro.ad.factory;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixdetro.ad.DataRef;
import com.ixdetro.ad.config.AdResult;
import com.ixdetro.ad.gdt.AdDataRefExpressGdt;
import com.ixdetro.ad.gdt.AdDataRefGdt;
import com.ixdetro.ad.onlineconfig.IxdetroOnlineConfig;
import com.ixdetro.ad.ydt.AdDataRefYdt;
import com.ixdetro.ad.ydt.entity.AdDataRef;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressADView;

public class AdDataRefFactory {
    /**
     * 创建广告包装对象
     */
    public static DataRef createData(@Nullable Context context, @Nullable AdResult adResult,
                                     IxdetroOnlineConfig.PosType posType) {
        if (adResult == null) {
            return null;
        }
        // TextUtils.equals accepts null, so a result with no platform falls through to the final
        // null instead of throwing.
        if (TextUtils.equals(adResult.platform, "gdt")) {
            return createGdtData(adResult);
        } else if (TextUtils.equals(adResult.platform, "ydt")) {
            return createYdtData(context, adResult, posType);
        }
        return null;
    }

    private static DataRef createYdtData(Context context, @NonNull AdResult adResult,
                                         IxdetroOnlineConfig.PosType posType) {
        if (adResult.object instanceof AdDataRef) {
            // Layout code passed to the wrapper: ListRaw gives 1, ListRawVertical 2 and DetailRaw
            // 3. Any other position, including null, keeps -1.
            int type = -1;
            if (posType == IxdetroOnlineConfig.PosType.ListRaw) {
                type = 1;
            } else if (posType == IxdetroOnlineConfig.PosType.ListRawVertical) {
                type = 2;
            } else if (posType == IxdetroOnlineConfig.PosType.DetailRaw) {
                type = 3;
            }
            return new AdDataRefYdt(context, (AdDataRef) adResult.object, type);
        }
        return null;
    }

    private static DataRef createGdtData(@NonNull AdResult adResult) {
        // The express view check comes first, and an object of neither type gives null.
        if (adResult.object instanceof NativeExpressADView) {
            return new AdDataRefExpressGdt((NativeExpressADView) adResult.object);
        } else if (adResult.object instanceof NativeADDataRef) {
            return new AdDataRefGdt((NativeADDataRef) adResult.object);
        }
        return null;
    }
}
