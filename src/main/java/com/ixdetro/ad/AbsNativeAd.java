/*
 * Pools loaded native ads in a concurrent queue and throttles how often subclasses fetch more. A
 * subclass's loadData runs the request and reports back through handleSuccess, which wraps each ad
 * in an AdResult tagged with the platform and queues it, or through handleFailure. getData then
 * drains the queue. The request interval is static, so every instance of every subclass shares it:
 * failures lengthen it and any success resets it. The time of the last allowed request is kept per
 * instance.
 */
package com.ixdetro.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdetro.ad.config.AdKeyConfig;
import com.ixdetro.ad.config.AdResult;
import com.ixdetro.ad.utils.Logger;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AbsNativeAd {
    /**
     * Appended in arrival order by handleSuccess and emptied only by polling or by onCleared.
     */
    protected ConcurrentLinkedQueue<AdResult> linkedQueue = new ConcurrentLinkedQueue<>();
    protected AdKeyConfig mConfig;

    /**
     * 初始化
     *
     * @param keyConfig
     */
    public void init(@Nullable AdKeyConfig keyConfig) {
        // With a null config, mConfig keeps its previous value, possibly null, which subclasses
        // such as NativeAdIxdetro read when loading.
        if (keyConfig == null) {
            Logger.w("--->init Data error state AdKeyConfig is null");
            return;
        }
        this.mConfig = keyConfig;
        String appKey = keyConfig.appKey;
        String subKey = keyConfig.subKey;
        Logger.w(String.format("%1$s init Data,appKey:%2$s,subKey:%3$s", this.mConfig.platform, appKey, subKey));
    }

    public void onCleared() {
        linkedQueue.clear();
    }

    //标识上一次获取广告的时间
    private long lastLoadingTime;
    //请求时间间隔
    private static final long DEFAULT_TIME_INTERVAL = 500L;
    private static volatile long TIME_INTERVAL = DEFAULT_TIME_INTERVAL;

    /**
     * 默认拉取间隔是500ms
     * 【注意,只操作是否过快】
     *
     * @return true 加载也太快了 false 可以请求
     */
    public synchronized boolean isFast() {
        long current = System.currentTimeMillis();
        // Example with the default 500 ms: if the last allowed call was at 1000, a call at 1300
        // gives 300 < 500 and returns true without moving the stamp; a call at 1600 gives 600,
        // returns false and stamps 1600.
        if (current - lastLoadingTime < TIME_INTERVAL) {//加载也太快了
            return true;
        } else {
            lastLoadingTime = current;
            return false;
        }
    }

    /**
     * 加载广告成功
     *
     * @param platform 名称
     * @param ads      广告列表
     */
    public void handleSuccess(@NonNull String platform, @Nullable List<?> ads) {
        // The reset runs before the empty check, so even a success with no ads restores the 500 ms
        // interval.
        synchronized (AbsNativeAd.class) {
            TIME_INTERVAL = DEFAULT_TIME_INTERVAL;
        }
        if (ads == null || ads.isEmpty()) {
            Logger.w(platform + "请求广告成功,但无可用广告返回");
            return;
        }
        for (Object o : ads) {
            AdResult one = new AdResult();
            one.object = o;
            one.platform = platform;
            linkedQueue.offer(one);
        }
        Logger.w(platform + "请求广告成功,获取了" + ads.size() + "条共" + linkedQueue.size());
    }

    /**
     * 加载失败
     *
     * @param platform
     * @param code
     * @param msg
     */
    public void handleFailure(@NonNull String platform, int code, @Nullable String msg) {
        Logger.w(platform + "请求广告失败,code:" + code + ",msg:" + msg);
        synchronized (AbsNativeAd.class) {
            // Each failure adds 200 ms with no upper bound until the next success: two failures in
            // a row make the interval 900 ms.
            TIME_INTERVAL += 200L;//失败请求就慢一点
        }
    }

    /**
     * 【内部实现该方法时,不要把对象转为Object】
     * 调用该方法获取广告时,会创建一次异步加载,加载时间的最小间隔为{@link #TIME_INTERVAL}
     * 【加载到了,本次一定有数据】
     *
     * @param context 上下文
     * @return 广告数据
     */
    @Nullable
    public abstract AdResult getData(@Nullable Context context);

    /**
     * 拉取新的广告数据[注意,value一定要调用 handleSuccess(platform,list) 和 handleFailure(platform,state,error)方法]
     *
     * @param context 上下文
     * @param onceMax 你要拉的广告数量
     */
    public abstract void loadData(@Nullable Context context, int onceMax);
}
