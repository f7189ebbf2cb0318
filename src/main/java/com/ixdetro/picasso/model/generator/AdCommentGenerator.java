/*
 * Keeps a pool of comment-position ads, fetched page by page from the comment ad URL, and picks
 * one to show by its remaining show count. requestAdPrivate fetches the page at offset skip and
 * replaces the pool on success. getAd scans the pool and starts a fetch when the pool is empty or
 * nearly used up. showAd and clickAd count down an ad's showTimes and clickTimes, and an ad leaves
 * the pool once clickTimes reaches zero.
 */
package com.ixdetro.picasso.model.generator;

import android.content.Context;

import com.ixdetro.ad.JSONParseManager;
import com.ixdetro.http.AsyncHttpResponseHandler;
import com.ixdetro.http.RequestParams;
import com.ixdetro.picasso.model.bean.AdCommentBean;
import com.ixdetro.picasso.util.HttpClientSingleton;
import com.ixdetro.picasso.util.UrlUtil;
import com.ixdetro.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AdCommentGenerator {

	/**
	 * Highest showTimes bucket that getAd scans; each non-empty response replaces it with the
	 * first fetched ad's showTimes.
	 */
	private int maxShowTime = 3;
	/**
	 * getAd prefetches when the chosen ad has one show left and sits among the last requestCount -
	 * 1 pool entries.
	 */
	private int requestCount = 3;
	private static final String tag = "AdCommentGenerator";
	private List<AdCommentBean> mAdPool;
	/**
	 * Offset sent as the skip parameter; it grows by each page's size, so the next request asks
	 * for the following page.
	 */
	private int skip = 0;
	/**
	 * Guards against overlapping fetches: onStart sets it false and onFinish sets it true.
	 */
	private boolean requestEnd = true;

	/**
	 * Builds a new generator on each call, so each caller gets its own pool and offset.
	 */
	public static AdCommentGenerator getInstance() {
		AdCommentGenerator generator = new AdCommentGenerator();
		return generator;
	}

	private AdCommentGenerator() {
		mAdPool = new ArrayList<AdCommentBean>();
	}

	public void requestAdPrivate(Context context) {
		if (!requestEnd) {
			LogUtil.i(tag, "requestAdPrivate requestEnd false");
			return;
		}

		RequestParams params = new RequestParams();
		params.put("skip", "" + skip);
		HttpClientSingleton.getInstance().get(context,
				UrlUtil.getCommentAdUrl(), params,
				new AsyncHttpResponseHandler() {

					public void onStart() {
						// called before request is started
						super.onStart();
						requestEnd = false;
						LogUtil.i(tag, "on onStart = " + requestEnd);
					}

					public void onFinish() {
						// called when request is finished
						super.onFinish();
						requestEnd = true;
						LogUtil.i(tag, "on onFinish = " + requestEnd);
					}

					public void onSuccess(String content) {
						super.onSuccess(content);
						List<AdCommentBean> list = (ArrayList<AdCommentBean>) JSONParseManager
								.getItems(AdCommentBean.class, content, "news");

						if (list == null || list.isEmpty()) {
							return;
						}
						maxShowTime = list.get(0).showTimes;
						// Empties the pool so that it holds only the newest page.
						mAdPool.removeAll(mAdPool);
						mAdPool.addAll(list);
						skip += list.size();
					}

					public void onFailure(int statusCode, Throwable error) {
						super.onFailure(statusCode, error);
					}
				});
	}

	public AdCommentBean getAd(Context context) {
		if(mAdPool != null && !mAdPool.isEmpty()){
			// Scans buckets from maxShowTime down to 1 and returns the first ad whose showTimes
			// equals the bucket and that has clicks left, so ads with showTimes at zero or above
			// maxShowTime are not picked. Example: maxShowTime 3, pool of 5, and the only match
			// has showTimes 1 at index 4; since 4 > 5 - 3, a fetch starts before the ad is
			// returned.
			for (int i = maxShowTime; i > 0; i--) {
				for (AdCommentBean adBean : mAdPool) {
					if (adBean.showTimes == i) {
						if (adBean.clickTimes > 0) {
							if (i == 1 && mAdPool.indexOf(adBean) > (mAdPool.size() - requestCount)) {
								requestAdPrivate(context);
							}
							return adBean;
						}
					}
				}
			}
			return null;
		}
		// With an empty pool a fetch starts and null is returned; the asynchronous response fills
		// the pool for later calls.
		requestAdPrivate(context);
		return null;
	}

	public void showAd(AdCommentBean adBean) {
		if (adBean == null) {
			return;
		}
		// A lower showTimes moves the ad into a lower bucket of getAd's scan.
		adBean.showTimes--;
	}

	public void clickAd(AdCommentBean adBean) {
		if (adBean == null) {
			return;
		}
		adBean.clickTimes--;
		// The ad leaves the pool once its last click is used.
		if (adBean.clickTimes == 0 && mAdPool != null
				&& mAdPool.contains(adBean)) {
			mAdPool.remove(adBean);
		}
	}

	public boolean hasAd() {
		return (mAdPool != null && !mAdPool.isEmpty());
	}

}
