/*
 * Loads one image for a BitmapReference through BitmapTask.request on a background thread,
 * retrying once when the first request reports failure, and applies the outcome on the main
 * thread. The request leaves its result in the reference's bitmap and state fields. onPostExecute
 * turns those into either the loaded bitmap or a shared error icon, then reports to the
 * reference's listener. Results reach the view only while this task is still the one BitmapTask
 * holds for that ImageView. Apart from its base class and the retry, it matches BitmapFileTask.
 */
package com.nordebex.wallpaper.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.AsyncTaskForHttpImage;

import java.lang.ref.WeakReference;

public class BitmapHttpTask extends AsyncTaskForHttpImage<BitmapReference, BitmapReference, Bitmap> implements BitmapTaskInterface {
    /**
     * Weak so that an abandoned load lets the reference and its view be collected; a cleared
     * reference makes onPostExecute do nothing.
     */
    private final WeakReference<BitmapReference> imageViewReference;
    private String data = null;
    public BitmapHttpTask(BitmapReference imageView) {
        imageViewReference = new WeakReference<BitmapReference>(imageView);
    }

    @Override
    protected void onProgressUpdate(BitmapReference... progress) {
        if (!isCancelled()) {
            BitmapReference bmp = progress[0];
            // Only reached through the publishProgress call guarded by a non-null complete, so no
            // null check is needed here.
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
        data = bmp.url;
        // one retry after a short pause
        if(!BitmapTask.request(bmp, this) && !isCancelled()){
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BitmapTask.request(bmp, this);
        }
        // Returns the reference's field rather than a local result, so it is null when neither
        // attempt stored a bitmap.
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
                        // A different task registered on the view means it has been rebound; this
                        // result is then dropped silently.
                        if (this == bitmapWorkerTask) {
                            // 8193: loaded, 8194: I/O error, 8195: decode error, 8196: out of memory
                            boolean res = (bmp.state == 8193 && bitmap != null);
                            // For example, state 8193 with a null bitmap still counts as a failure
                            // and takes the icon path.
                            if(res){
                                bmp.imageView.setImageBitmap(bitmap);
                            }else if (bmp.failed_icon) {
                                if (bmp.state == 8194) {
                                    // Decoded lazily and stored on BitmapTask, so later failures
                                    // of any task reuse the same bitmap.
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
                                    bmp.imageView.setImageBitmap(null);
                                }
                            }
                            // Called after the view is updated, for both success and failure.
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
