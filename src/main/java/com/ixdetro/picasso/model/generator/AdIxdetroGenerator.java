/*
 * Keeps up to three native ads for one position id, filled by asynchronous requests and handed out
 * in round-robin order. init asks for three ads and requestAd for one. On success, new ads fill
 * free slots and any extra ads overwrite the slot at the current cursor. getAd reads the cursor
 * slot and advances the cursor, so a request's result only shows up on later calls.
 */
package com.ixdetro.picasso.model.generator;

import android.content.Context;

import com.ixdetro.ad.IxdetroAdRequest;
import com.ixdetro.ad.http.OnHttpResponseListener;
import com.ixdetro.ad.nativead.model.IxdetroNativeAd;
import com.ixdetro.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * adeskad 创建者
 */
public class AdIxdetroGenerator {

	private String mPosid;
	private List<IxdetroNativeAd> mNativeAds;
	private final static String tag = "AdIxdetroGenerator";
	/**
	 * Pool capacity, and also the modulus for the round-robin cursor.
	 */
	private final int sAdLength = 3;
	/**
	 * Cursor for getAd; it only grows, so the slot is mAdIndex % sAdLength.
	 */
	private int mAdIndex = 0;

	/**
	 * Builds a new generator on each call.
	 */
	public static AdIxdetroGenerator getInstance(String posid) {
		AdIxdetroGenerator generator = new AdIxdetroGenerator(posid);
		return generator;
	}

	private AdIxdetroGenerator(String posid) {
		mNativeAds = new ArrayList<IxdetroNativeAd>();
		mPosid = posid;
	}

	private void requestAds(Context context, int length) {
		LogUtil.i(tag, "posid = " + mPosid);
		IxdetroAdRequest.requestNativeAds(context, mPosid, length,
				new OnHttpResponseListener<IxdetroNativeAd>() {

					@Override
					public void onSuccessed(List<IxdetroNativeAd> data) {
						if(data == null || data.isEmpty()){
							return;
						}
						// number of free slots left in the pool
						int end = sAdLength - mNativeAds.size();
						LogUtil.i(tag, "end = " + end);
						if (end < 0) {
							return;
						}
						int size = data.size();

						if (end >= size) {
							mNativeAds.addAll(data);
							LogUtil.i(tag, "ixdetro add all size = " + mNativeAds.size());
						} else {
							// Free slots are filled first. Example: a pool of 2 and data of 3 give
							// end 1, so one ad is added and two are left over.
							List<IxdetroNativeAd> subList = data.subList(0, end);

							mNativeAds.addAll(subList);
							LogUtil.i(tag, "subList size = " + subList.size());

							List<IxdetroNativeAd> restList = data.subList(end,
									data.size());

							LogUtil.i(tag, "restList size = "
									+ restList.size());
							// overwrite pool slots with the remaining ads
							for (int i = 0, j = 0; i < mNativeAds.size()
									&& j < restList.size(); i++, j++) {
								// mAdIndex does not change inside the loop, so each pass targets
								// the same slot; in the example above that slot ends up holding
								// the second leftover ad.
								int temIndex = mAdIndex % sAdLength;
								if(temIndex < mNativeAds.size()){
									mNativeAds.set(temIndex, restList.get(j));
									LogUtil.i(tag, "ixdetro set index = " + temIndex + " restIndex = "+j);
								}
							}
						}
					}

					@Override
					public void onFailed() {
					}
				});
	}

	public void init(Context context) {
		requestAds(context, sAdLength);
	}

	public void requestAd(Context context) {
		requestAds(context, 1);
	}

	public IxdetroNativeAd getAd() {
		if (mNativeAds == null || mNativeAds.isEmpty()) {
			return null;
		}
		int index = mAdIndex % sAdLength;
		LogUtil.i(tag, "get ixdetro ad index = " + index);
		// Falls back to slot 0 when the pool is not full. Example: with two ads and cursor 5, 5 %
		// 3 = 2 is out of range, so slot 0 is read.
		index = index >= mNativeAds.size() ? 0 : index;
		// The cursor advances even when the ad is rejected below.
		mAdIndex++;
		IxdetroNativeAd nativeAd = mNativeAds.get(index);
		// An ad already shown or clicked is not handed out again, and the caller gets null for
		// this turn.
		if(nativeAd.isShow || nativeAd.isClick){
			return null;
		}
		return nativeAd;
	}
	
	public void clear(){
		if (mNativeAds != null){
			mNativeAds.clear();
		}
	}
	
	public boolean hasAd(){
		return (mNativeAds != null && !mNativeAds.isEmpty());
	}
}
