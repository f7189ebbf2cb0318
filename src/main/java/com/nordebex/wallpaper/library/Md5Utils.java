/*
 * Computes hexadecimal digests of strings and files with java.security.MessageDigest, using MD5 or
 * SHA-1. Strings are hashed in one update by compute, while files are streamed through a fixed
 * buffer by computeFile. Both paths pass the digest bytes to toHexString, which can put an
 * optional separator after each byte. Errors are not thrown to the caller: the methods return null
 * instead.
 */
package com.nordebex.wallpaper.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要算法
 *
 */
public class Md5Utils {

	public static final String MD5 = "MD5";

	public static final String SHA1 = "SHA-1";

	/**
	 * 获取摘要十六进制字符串
	 *
	 * @param datas 摘要字节
	 * @param split 分隔符
	 */
	private static String toHexString(byte[] datas, String split) {
		// A null array gives null. Each byte is masked with 0xFF so a negative byte prints as two
		// lowercase digits, for example -1 becomes "ff". The separator also follows the last byte,
		// so two bytes with ":" give "ab:cd:".
		String result = null;
		if (datas != null) {
			StringBuilder stringBuilder = new StringBuilder();
			for (byte data : datas) {
				stringBuilder.append(String.format("%02x", data & 0xFF));
				if (split != null) {
					stringBuilder.append(split);
				}
			}
			result = stringBuilder.toString();
		}
		return result;
	}

	/**
	 * 计算字符串摘要 算法名称:MD5
	 *
	 * @param string 输入的字符串
	 * @return 输出的 16 进制的 md5
	 */
	public static String computeMD5(String string) {
		// With no separator the MD5 result is 32 hex characters.
		return compute(string, MD5, null);
	}

	/**
	 * 计算字符串的摘要
	 */
	private static String compute(String string, String algorithmName,
			String split) {
		String result = null;
		try {
			MessageDigest messageDigest = MessageDigest
					.getInstance(algorithmName);
			// String.getBytes() uses the platform default charset, so the digest of non-ASCII text
			// depends on that setting.
			messageDigest.update(string.getBytes());
			result = toHexString(messageDigest.digest(), split);
		} catch (NoSuchAlgorithmException e) {
			// If the algorithm name is unknown, the trace is printed and the method returns null.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 获取指定文件的摘要值 算法名称:MD5
	 *
	 * @param split    分隔符
	 */
	public static String computeFileMd5(String filePath, String split) {
		return computeFile(filePath, MD5, split);
	}

	/**
	 * 获取指定文件的摘要值 算法名称:SHA1
	 *
	 * @param split    分隔符
	 */
	public static String computeFileSha1(String filePath, String split) {
		return computeFile(filePath, SHA1, split);
	}

	/**
	 * 获取指定文件的摘要值
	 *
	 * @param filePath      要获取摘要的文件路径
	 * @param algorithmName 摘要算法
	 * @param split         分隔符
	 */
	public static String computeFile(String filePath, String algorithmName,
			String split) {
		try {
			File file = new File(filePath);

			FileInputStream fileInputStream = new FileInputStream(file);

			String result = null;
			try {
				MessageDigest messageDigest = MessageDigest
						.getInstance(algorithmName);
				// The 10 MB buffer is allocated on every call. If that allocation fails, the
				// OutOfMemoryError catch below returns null. The loop ends when read returns -1 at
				// end of file, and it also ends on a return of 0.
				byte[] buffer = new byte[10 * 1024 * 1024]; // 10M字节
				int len;
				while ((len = fileInputStream.read(buffer)) > 0) {
					messageDigest.update(buffer, 0, len);
				}
				result = toHexString(messageDigest.digest(), split);
			} catch (NoSuchAlgorithmException | OutOfMemoryError e) {
				return null;
			} finally {
				// The finally block closes the stream on both the success path and the
				// caught-error paths. An IOException from close goes to the outer catch.
				fileInputStream.close();
			}

			return result;
		} catch (IOException e) {

		}

		// A missing file or a read or close failure ends here and returns null.
		return null;
	}
}
