package com.nordebex.wallpaper.ndk;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * JNI wrappers around the BitmapDecoder native library, which loads when this class initializes. A
 * load failure surfaces as an Error on first use of the class.
 */
public class BitmapDecoder {
	
	static {
		System.loadLibrary("BitmapDecoder");
	}
	
	/**
	 * 从文件中缩放图像并保存为新文件，如果图像有EXIF标签则丢弃
	 * @param inputFile 源文件路径，要求为JPEG格式
	 * @param outputFile 目标文件路径，要求为JPEG格式
	 * @param quality 采样倍数，解码时最多缩小的倍数
	 * @param sideLongLength 目标宽度
	 * @param sideShortLength 目标高度
	 * @param pad 是否黑边补位，否则填满并裁去多余部分
	 * @return 操作结果，如果目标大小超出原图则返回false并不进行任何操作
	 */
	public static native boolean decodeFileToFile(String inputFile, String outputFile, int quality, int sideLongLength, int sideShortLength, boolean pad);

	/**
	 * 从文件中裁切图像并保存为新文件，如果图像有EXIF标签则保留
	 * @param inputFile 源文件路径，要求为JPEG格式
	 * @param outputFile 目标文件路径，要求为JPEG格式
	 * @param left 裁切范围左侧偏移
	 * @param top 裁切范围顶部偏移
	 * @param width 裁切范围右侧
	 * @param height 裁切范围底部
	 * @param quality 目标宽度，与目标高度同为0时保持裁切大小
	 * @param sampleSize 目标高度
	 * @param orientation 是否黑边补位，否则填满并裁去多余部分
	 * @return 操作结果，如果目标大小超出原图则返回false并不进行任何操作
	 */
	public static native boolean cropFileToFile(String inputFile, String outputFile, int left, int top, int width, int height, int quality, int sampleSize, boolean orientation);

	/**
	 * 处理旋转并重写JPEG图像
	 * @param inputFile 源文件路径，要求为JPEG格式
	 * @param outputFile 目标文件路径，要求为JPEG格式
	 * @param orientation EXIF定义的旋转标签
	 * @return 操作结果，如果目标大小超出原图则返回false并不进行任何操作
	 */
	public static native boolean transfromWithExif(String inputFile, String outputFile, int orientation);

	/**
	 * 从数组中读取像素颜色并保存为新JPEG文件
	 * @param pixels 像素数组，ARGB格式
	 * @param width 图像宽度
	 * @param height 图像高度
	 * @param outputFile 目标文件
	 * @return 是否保存成功
	 */
	public static native boolean colorsToFile(int []pixels, int width, int height, String outputFile);

	/**
	 * 解码WEBP文件并保存至JPG文件
	 * @param inputFile 源文件
	 * @param outputFile 目标文件
	 * @return 是否保存成功
	 */
	public static native boolean webpToJpeg(String inputFile, String outputFile);
	
	/**
	 * Reads the EXIF orientation tag. Returns 1 when the file cannot be read, or when the tag is
	 * absent or not a number.
	 */
	public static int getExif(String inputFile) {
		int orientation = 1;
		try {
			ExifInterface ei = new ExifInterface(inputFile);
			String oris = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
			orientation = Integer.parseInt(oris);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// missing or malformed orientation tag, keep the default
			orientation = 1;
		}
		return orientation;
	}
	
	/**
	 * Checks the native library by scaling a 2x2 JPEG in the cache dir. Returns true only if the
	 * native call reports success, and deletes both temporary files after the call.
	 */
	public static boolean testNdk(Context context) {
		boolean success = false;
		try {
			Random random = new Random(System.currentTimeMillis());
			File srcFile = new File(context.getCacheDir() + File.separator + String.valueOf(random.nextInt(Integer.MAX_VALUE)));
			File dstFile = new File(context.getCacheDir() + File.separator + String.valueOf(random.nextInt(Integer.MAX_VALUE)));
			// The random names could match leftover files, so those are removed first.
			srcFile.delete();
			dstFile.delete();
			Bitmap bm = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);
			FileOutputStream fos = new FileOutputStream(srcFile);
			bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			// Linkage errors from the native call become a false result instead of propagating.
			try {
				success = BitmapDecoder.decodeFileToFile(srcFile.getAbsolutePath(), dstFile.getAbsolutePath(), 1, 2, 2, true);
			} catch (ExceptionInInitializerError e) {
				e.printStackTrace();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			} 
			srcFile.delete();
			dstFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
}
