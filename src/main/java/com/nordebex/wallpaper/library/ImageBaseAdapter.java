/*
 * List adapter base that gives item views bitmap access through a BitmapHelper. The helper is
 * shared from a BitmapActivity host when there is one, and otherwise created for this adapter
 * alone.
 */
package com.nordebex.wallpaper.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.BitmapActivity;

import java.util.List;

public class ImageBaseAdapter<T> extends BaseAdapter<T> {

	private BitmapHelper bitmapHelper;

	public ImageBaseAdapter(Activity context, List<T> data, int resource) {
		super(context, data, resource);
		if (context instanceof BitmapActivity) {
			((BitmapActivity) context).put(this);
			bitmapHelper = ((BitmapActivity) context).getBitmapHelper();
		} else {
			bitmapHelper = new BitmapHelper(context);
		}
	}

	/**
	 * Differs from getBitmap only in passing false as the third flag to BitmapHelper.getBitmap.
	 */
	public Bitmap getBitmapWithExists(Object key) {
		return bitmapHelper.getBitmap(key, true, false);
	}

	public Bitmap getBitmap(Object key) {
		return bitmapHelper.getBitmap(key, true, true);
	}

	public int getBitmapState(Object url) {
		return bitmapHelper.getBitmapState(url);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
