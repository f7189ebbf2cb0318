package com.nordebex.wallpaper.library;

/**
 * Task of the old image loader (BitmapHelper); it downloads images, so it runs on the image pool.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTaskForHttpImage<Params, Progress, Result> {
}
