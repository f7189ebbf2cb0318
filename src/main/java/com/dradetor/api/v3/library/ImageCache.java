/*
 * Singleton that manages a cache directory named DIY/Cache under external storage and maps URLs to
 * file names inside it. The holder class creates the instance on the first getInstance call. The
 * constructor tries to create the directory and records the outcome, which getEnable returns.
 * Names are a hex MD5 of the URL, or the URL's last path segment when bfile is true.
 */
package com.dradetor.api.v3.library;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class ImageCache {

	private static final String DIR = "DIY";
	private static final String DIR_CHILD = "Cache";

	private boolean m_enable = false;
	/**
	 * The path is built once on first use and reused; it is static, so it is available without an
	 * instance.
	 */
	private static String m_directory = null;

	private static class SingleImageCache {
		static final ImageCache INSTANCE = new ImageCache();
	}
	private ImageCache(){
		m_enable = createFileDir();
	}
	
	public static ImageCache getInstance(){
		return SingleImageCache.INSTANCE;
	}

	private boolean createFileDir(){
		// The directory is created only when external storage is mounted; otherwise the cache
		// stays disabled.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File file = new File(getDirectory());
			if(file.exists() || file.mkdirs()){
				return true;
			}
		}
		return false;
	}
	
	public static String getDirectory(){
		if (m_directory == null) {
			File file = new File(Environment.getExternalStorageDirectory().getPath(), DIR);
			File dir = new File(file, DIR_CHILD);	
			m_directory = dir.toString();
		}
		return m_directory;
	}

	private String getHash( String url ) {
		String result;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update( url.getBytes() );
			// BigInteger treats the digest as signed, so leading zero bytes are dropped and a high
			// first bit gives a leading '-'; names can therefore vary in length.
			result = new BigInteger(md5.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// If MD5 is unavailable, the last path segment is used instead.
			result = convertUrlToFileName(url, true);
		}
		return result;
	}

	public String convertUrlToFileName( String url, boolean bfile ) {
		if(!bfile) {
			url = getHash(url);
		} else{
			int ls = url.lastIndexOf("/");
			int lb = url.lastIndexOf("\\");
			// Keeps the text after whichever separator comes last. For "a/b\c.png", ls=1 and lb=3,
			// so the result is "c.png". A string with no separator is returned whole.
			if ( ls != -1 && lb != -1 ) {
				url = ls > lb ? url.substring(ls+1) : url.substring(lb+1);
			} else if ( ls != -1 ) {
				url = url.substring(ls+1);
			} else if ( lb != -1 ) {
				url = url.substring(lb+1);
			}
		}
		return url;
	}
	
	public static boolean deleteCacheFromSd(){
		File dir = new File(getDirectory());
		File[] files = dir.listFiles();
		// listFiles gives null when the directory is missing or unreadable. Only direct children
		// are deleted.
		if(files == null) return false;
		for(File file : files){
			file.delete();
		}
		return true;
	}

	public boolean getEnable() {
		return m_enable;
	}

	public String getUrlFromSd(String url){
		if(url == null) return null;
		File file = new File( getDirectory(), convertUrlToFileName(url,false) );
		// Returns the expected cache path only if a file already exists there.
		return file.exists()? file.toString() : null;
	}

	public File randomFile() {
		// Hashing a random UUID gives a new name; the file itself is not created.
		return new File(getDirectory(), convertUrlToFileName(UUID.randomUUID().toString(),false));
	}
}
