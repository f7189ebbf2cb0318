// Stand-in for the welcome-page SDK's WelPage: loads no page, draws the app's default image, reports "no page, shown and finished".
package cn.welpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WelPage {

	private static SimpleOnWelpageEventListener sListener;

	/** Callbacks of a welcome page; each does nothing unless overridden. */
	public static class SimpleOnWelpageEventListener {
		public void onShown(boolean hasAd, String toast) {
		}

		public void onFinish() {
		}

		/** Returns true when the click was handled; false leaves it to the default handling. */
		public boolean onClick(String action, String link, String path, String number) {
			return false;
		}

		public Bitmap getDefaultImage() {
			return null;
		}
	}

	public static void initialized(Context context, String appKey) {
		// no server to register with
	}

	/** No page to show: the surface gets the default image, and the listener hears "no page" and "finished" at once. */
	public static void handle(SurfaceView view, int millis, final SimpleOnWelpageEventListener listener) {
		sListener = listener;
		view.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Bitmap bmp = listener.getDefaultImage();
				Canvas canvas = bmp == null ? null : holder.lockCanvas();
				if (canvas == null) return;
				// centre crop to the surface
				float scale = Math.max(width * 1f / bmp.getWidth(), height * 1f / bmp.getHeight());
				int w = (int) (width / scale), h = (int) (height / scale);
				Rect src = new Rect((bmp.getWidth() - w) / 2, (bmp.getHeight() - h) / 2, (bmp.getWidth() + w) / 2, (bmp.getHeight() + h) / 2);
				canvas.drawBitmap(bmp, src, new Rect(0, 0, width, height), null);
				holder.unlockCanvasAndPost(canvas);
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (sListener != listener) return; // released
				listener.onShown(false, null);
				listener.onFinish();
			}
		});
	}

	public static void release() {
		sListener = null;
	}

	public static void clear() {
		// no pages are cached
	}
}
