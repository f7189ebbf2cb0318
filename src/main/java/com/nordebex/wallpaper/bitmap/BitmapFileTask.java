/*
 * Loads one image for a BitmapReference on a background thread and applies the result to its
 * ImageView on the main thread. doInBackground delegates the work to BitmapTask.request, which
 * leaves the outcome in the reference's bitmap and state fields. onPostExecute then reads that
 * state to choose the bitmap or an error icon. A result is applied only if this task is still the
 * one BitmapTask associates with the view, so a reused view is not overwritten by a stale load.
 * The cancel, status and getData methods let BitmapTask drive it through BitmapTaskInterface.
 */
package com.nordebex.wallpaper.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.AsyncTaskForLocalImage;

import java.lang.ref.WeakReference;

public class BitmapFileTask extends AsyncTaskForLocalImage<BitmapReference, BitmapReference, Bitmap> implements BitmapTaskInterface {
    /**
     * Held weakly so a pending task does not keep the reference, and through it the ImageView,
     * reachable. If it has been collected, the result is dropped.
     */
    private final WeakReference<BitmapReference> imageViewReference;
    private String data = null;
    public BitmapFileTask(BitmapReference imageView) {
        imageViewReference = new WeakReference<BitmapReference>(imageView);
    }

    @Override
    protected void onProgressUpdate(BitmapReference... progress) {
        // Progress is published only when complete is non-null, so complete cannot be null here.
        if (!isCancelled()) {
            BitmapReference bmp = progress[0];
            bmp.complete.onStart(bmp.url, bmp.imageView, bmp.tag);
        }
        super.onProgressUpdate(progress);
    }

    @Override
    protected Bitmap doInBackground(BitmapReference... params) {
        if (isCancelled())  return null;
        final BitmapReference bmp = params[0];
        if(bmp.complete != null){
            publishProgress(bmp);
        }
        // Recorded before the request, so getData reports the URL while the load is still running.
        data = bmp.url;
        BitmapTask.request(bmp, this);
        return bmp.bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (!isCancelled()) {
            try{
                if (imageViewReference != null) {
                    final BitmapReference bmp = imageViewReference.get();
                    if (bmp != null) {
                        final Object bitmapWorkerTask = BitmapTask.getBitmapWorkerTask(bmp.imageView);
                        // If a later task has been registered for the same view, this result is
                        // stale and is discarded without an icon or a callback.
                        if (this == bitmapWorkerTask) {
                            // 8193: loaded, 8194: I/O error, 8195: decode error, 8196: out of memory
                            boolean res = (bmp.state == 8193 && bitmap != null);
                            if(res){
                                bmp.imageView.setImageBitmap(bitmap);
                            }else if (bmp.failed_icon) {
                                if (bmp.state == 8194) {
                                    // The three error icons are static fields on BitmapTask. Each
                                    // is decoded once on first use and then shared by every task
                                    // and view.
                                    if(BitmapTask.iconIoError == null){
                                        BitmapTask.iconIoError = BitmapFactory.decodeResource(bmp.getContext().getResources(), R.drawable.kulian);
                                    }
                                    bmp.imageView.setImageBitmap(BitmapTask.iconIoError);
                                } else if (bmp.state == 8195) {
                                    if(BitmapTask.iconDecodeError == null){
                                        BitmapTask.iconDecodeError = BitmapFactory.decodeResource(bmp.getContext().getResources(), R.drawable.kulian1);
                                    }
                                    bmp.imageView.setImageBitmap(BitmapTask.iconDecodeError);
                                } else if (bmp.state == 8196) {
                                    if(BitmapTask.iconMemoryError == null){
                                        BitmapTask.iconMemoryError = BitmapFactory.decodeResource(bmp.getContext().getResources(), R.drawable.kulian2);
                                    }
                                    bmp.imageView.setImageBitmap(BitmapTask.iconMemoryError);
                                } else {
                                    // An unrecognised failure state clears the view rather than
                                    // leaving an earlier image in it.
                                    bmp.imageView.setImageBitmap(null);
                                }
                            }
                            // The listener hears every outcome that passes the staleness check,
                            // success or not. This includes the case where failed_icon is false
                            // and the view is left untouched.
                            if (bmp.complete != null) {
                                bmp.complete.onComplete(bmp.url, bmp.imageView, res, bmp.tag);
                            }
                        }
                    }
                }
            }catch (Throwable err){
                err.printStackTrace();
            }
        }
    }

    @Override
    public void cancelTask(boolean mayInterruptIfRunning) {
        this.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isTaskCancelled() {
        return isCancelled();
    }

    @Override
    public String getData() {
        return data;
    }
}
