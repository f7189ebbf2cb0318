/*
 * Base activity that owns one BitmapHelper per screen, registers it with the application, and
 * passes loaded or released bitmaps on to the views and adapters that show them. Each tracked
 * ImageView is stored with the key of its image. When the helper reports a finished key or a
 * collection of keys, the matching views are updated and every registered adapter is told to
 * redraw. The helper is created in onCreate and torn down in onDestroy.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.nordebex.wallpaper.library.BitmapHelper;
import com.nordebex.wallpaper.library.ImageBaseAdapter;
import com.nordebex.wallpaper.library.MessageDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapActivity extends Activity implements BitmapHelper.OnLoadComplateListener {

	private BitmapHelper bitmapHelper = null;
	private ArrayList<ImageBaseAdapter<? extends Object>> adapters;
	/**
	 * Maps each view to its image key; several views may share one key.
	 */
	private HashMap<ImageView, Object> imageViews;

	protected MessageDialog waitingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		waitingDialog = MessageDialog.makeWaitDialog(this, null);
		this.bitmapHelper = new BitmapHelper(this);
		LoveApplication.from(this).addBitmapHelper(bitmapHelper);
		bitmapHelper.addListener(this);
		imageViews = new HashMap<ImageView, Object>();
		adapters = new ArrayList<ImageBaseAdapter<? extends Object>>();
	}

	public void put(ImageBaseAdapter<? extends Object> adapter) {
		adapters.add(adapter);
	}

	public void remove(ImageBaseAdapter<? extends Object> adapter) {
		adapters.remove(adapter);
	}

	/**
	 * Records the key so that a later onComplate can fill the view, and shows whatever the helper
	 * returns for that key right now.
	 */
	protected void put(ImageView image, Object key) {
		imageViews.put(image, key);
		image.setImageBitmap(bitmapHelper.getBitmap(key));
	}

	public BitmapHelper getBitmapHelper() {
		return bitmapHelper;
	}

	@Override
	protected void onDestroy() {
		// The helper is destroyed first, then unhooked from this activity and from the application
		// registry.
		bitmapHelper.destroy();
		bitmapHelper.removeListener(this);
		LoveApplication.from(this).removeBitmapHelper(bitmapHelper);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The map is keyed by view rather than by image key, so every entry is scanned to find the
	 * views waiting for this result.
	 */
	public void onComplate(Object result, Bitmap bmp) {
		Iterator<Map.Entry<ImageView, Object>> iter = this.imageViews.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<ImageView, Object> item = iter.next();
			if (result.equals(item.getValue())) {
				item.getKey().setImageBitmap(bmp);
			}
		}
		for (int i = 0; i < adapters.size(); i++) {
			adapters.get(i).notifyDataSetChanged();
		}
	}

	/**
	 * For each key in the list, blanks every view showing it and then refreshes the adapters; the
	 * cost is keys times tracked views.
	 */
	public void onRecycle(Collection<Object> list) {
		Iterator<Object> keys = list.iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			Iterator<Map.Entry<ImageView, Object>> iter = imageViews.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<ImageView, Object> item = iter.next();
				if (key.equals(item.getValue())) {
					item.getKey().setImageBitmap(null);
				}
			}
		}
		for (int i = 0; i < adapters.size(); i++) {
			adapters.get(i).notifyDataSetChanged();
		}
	}

	public void onReady(Object result) {
	}

}
