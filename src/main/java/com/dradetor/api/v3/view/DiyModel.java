/*
 * Builds an avatar image. A user bitmap is placed by a center point, scale and rotation angle and
 * drawn into an offscreen ARGB bitmap the size of the back image. It is clipped to the mask's
 * alpha, then the back image is drawn behind it and an optional cover on top. setBitmap resets the
 * placement and setPos changes it; both notify the listener. decorateImage redraws into one shared
 * output bitmap on every call. getThumbImage scales that result into a new padded bitmap.
 */
package com.dradetor.api.v3.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * 头像模型，用于处理头像绘图
 *
 */
public class DiyModel {
    private final int width;
    private final int height;

    private final Bitmap coverBitmap;
    private final Bitmap backBitmap;
    private final Bitmap maskBitmap;
    /**
     * Output buffer that canvas draws into; every decorateImage call reuses it.
     */
    private final Bitmap dstBitmap;

    private final Matrix matrix = new Matrix();
    private final Paint maskPaint = new Paint();
    private final Paint fillPaint = new Paint();

    private final Canvas canvas;

    /**
     * With no user image, decorateImage produces only the back and cover layers.
     */
    private Bitmap srcBitmap;
    private float centerX;
    private float centerY;
    /**
     * scale multiplies source pixels, and angle is in radians; it is converted to degrees when
     * drawing.
     */
    private float scale;
    private float angle;

    private OnDiyModelChangedListener listener;

    public interface OnDiyModelChangedListener {
        void onModelChanged(DiyModel model);
    }

    public DiyModel(Bitmap back) {
        this(back, null);
    }

    public DiyModel(Bitmap back, Bitmap cover) {
        this(back, null, cover);
    }

    /**
     * 创建头像模型
     *
     * @param back 背景图
     * @param mask 遮罩图
     * @param cover 覆盖图
     */
    public DiyModel(Bitmap back, Bitmap mask, Bitmap cover) {
        if (back == null) {
            throw new IllegalArgumentException("back image can not be null");
        }

        this.backBitmap = back;
        // Without a mask, the back image's own alpha is the clip shape, and both fields hold the
        // same bitmap.
        this.maskBitmap = mask == null ? back : mask;
        this.coverBitmap = cover;

        width = back.getWidth();
        height = back.getHeight();
        // ARGB_8888 keeps an alpha channel, which the DST_IN and DST_ATOP compositing below
        // depends on.
        dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(dstBitmap);

        // DST_IN keeps the pixels already drawn only as far as the mask is opaque.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // DST_ATOP draws the existing pixels over the back image and takes the back's alpha. The
        // back shows through wherever the user image is transparent, and everything outside the
        // back's shape is cleared.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
    }

    /**
     * Recycles the bitmaps given to the constructor and the current one from setBitmap as well, so
     * callers must not draw any of them afterward.
     */
    public void destroy() {
        if (backBitmap != null) backBitmap.recycle();
        if (maskBitmap != null) maskBitmap.recycle();
        if (coverBitmap != null) coverBitmap.recycle();
        if (dstBitmap != null) dstBitmap.recycle();
        if (srcBitmap != null) srcBitmap.recycle();
    }

    /**
     * 修饰图片，得到最终的头像图片
     *
     * @param hideCover 是否隐藏Cover
     * @return 修饰后图片
     */
    public Bitmap decorateImage(final boolean hideCover) {
        // CLEAR erases the previous result, which is needed because dstBitmap is reused across
        // calls.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 清理原有图像

        // 绘制用户的图像到 Canvas 上
        if (srcBitmap != null) {
            // 先计算canvas上的bitmap图像左上角的坐标
            final float bmpX = -srcBitmap.getWidth() / 2;
            // Both offsets use integer division before becoming float: a width of 101 gives -50,
            // not -50.5.
            final float bmpY = -srcBitmap.getHeight() / 2;
            // Converts radians to degrees for Matrix, e.g. π/2 becomes 90.
            final float angleDegree = angle * 180 / (float) Math.PI;

            // The pre and post calls combine so that a pixel is first shifted to center the image
            // on the origin, then scaled, then rotated, then moved to (centerX, centerY). For a
            // 200×100 image with scale 0.5, angle 0 and center (150,150), the corner (0,0) goes to
            // (-100,-50), then (-50,-25), then (100,125).
            matrix.reset();
            // 将图RESET.设置图片旋转角度，
            matrix.preRotate(angleDegree);
            // 设置图片缩放比例，
            matrix.preScale(scale, scale);
            // 第一个平移操作，平移到中心点
            matrix.preTranslate(bmpX, bmpY);
            // 第二个平移操作，平移到相应的坐标点
            matrix.postTranslate(centerX, centerY);

            canvas.drawBitmap(srcBitmap, matrix, null);
        }

        // Clips everything drawn so far to the mask's alpha.
        canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        // With hideCover set, the result is the masked user image alone on transparency.
        if (!hideCover) {
            canvas.drawBitmap(backBitmap, 0, 0, fillPaint);

            if (coverBitmap != null) {
                canvas.drawBitmap(coverBitmap, 0, 0, null);
            }
        }
        // Returns the shared buffer, not a copy: the next call overwrites it, and destroy recycles
        // it.
        return dstBitmap;
    }

    /**
     * Fits the decorated avatar, with its cover, inside a white bitmap of the given size. It keeps
     * a 10-pixel margin on each side, preserves the aspect ratio and centers the image along the
     * spare axis.
     */
    public Bitmap getThumbImage(int size_w, int size_h){
        Bitmap bmpPhoto = Bitmap.createBitmap(size_w, size_h, Bitmap.Config.ARGB_8888);
        Canvas cvsPhto = new Canvas(bmpPhoto);
        cvsPhto.drawColor(Color.WHITE);

        Bitmap image = decorateImage(false);
        if (image != null) {
            int image_w = image.getWidth();
            int image_h = image.getHeight();

            float w = 0;
            float h = 0;
            float s = 1.0f;

            // Take a 200×200 request and a 100×50 image. The inner area is 180×180. The test
            // 100·180 < 180·50 is false, so s = 1.8 and h = (180 − 90)/2 = 45, and the image is
            // drawn at (10, 55) at 180×90.
            size_w -= 20;
            size_h -= 20;

            // 计算比例，缩放到合适大小
            if (image_w * size_h < size_w * image_h) {
                // 长边预留
                s = (float) size_h / image_h;
                // Height limits the scale here, so the spare width is split evenly on both sides.
                w = (size_w - image_w * s) * 0.5f;
            }else{
                s = (float) size_w / image_w;
                // Width limits the scale here, so the spare height is split evenly above and
                // below.
                h = (size_h - image_h * s) * 0.5f;
            }

            // 由于修改缩放比例，不得不重新修改图片显示宽高
            Matrix matrix = new Matrix();

            matrix.setScale(s, s);
            // Adding 10.5 and truncating adds the 10-pixel margin and rounds the offset to the
            // nearest pixel for non-negative values.
            matrix.postTranslate((int)(w + 10.5f), (int)(h + 10.5f));

            cvsPhto.drawBitmap(image, matrix, null);
        }

        return bmpPhoto;
    }

    /**
     * 设置Bitmap
     *
     * @param bitmap 要显示的Bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // The previous bitmap is not recycled here; destroy recycles only whichever bitmap is
        // current.
        srcBitmap = bitmap;

        this.centerX = width / 2.0f;
        this.centerY = height / 2.0f;

        // 缩放比例的计算，图片图并不是根据裁剪框来的
        if (bitmap != null) {
            final float scaleX = (float) width / bitmap.getWidth();
            final float scaleY = (float) height / bitmap.getHeight();
            // The larger ratio makes the image cover the whole output and crops the other axis. A
            // 100×200 bitmap on a 300×300 back gives max(3, 1.5) = 3, so it is drawn at 300×600.
            this.scale = Math.max(scaleX, scaleY);
        } else {
            this.scale = 1.0f;
        }

        this.angle = 0;
        // Fires even when bitmap is null, reporting the reset placement.
        notifyModelChanged();
    }

    public Bitmap getBitmap() {
        return srcBitmap;
    }

    /**
     * 设置位置
     *
     * @param centerX 图片中心点的X坐标
     * @param centerY 图片中心点的Y坐标
     * @param scale   需要缩放的比例
     * @param angle   需要旋转的角度
     */
    public void setPos(float centerX, float centerY, float scale, float angle) {
        // Values are stored as given, with no range check. decorateImage reads angle as radians.
        this.centerX = centerX;
        this.centerY = centerY;
        this.scale = scale;
        this.angle = angle;
        notifyModelChanged();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getScale() {
        return scale;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Runs synchronously on the caller's thread, from setBitmap and setPos only; setListener does
     * not fire it.
     */
    private void notifyModelChanged() {
        if (listener != null) {
            listener.onModelChanged(this);
        }
    }

    public OnDiyModelChangedListener getListener() {
        return listener;
    }

    public void setListener(OnDiyModelChangedListener listener) {
        this.listener = listener;
    }
}
