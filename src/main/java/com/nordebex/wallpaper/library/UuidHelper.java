/*
 * Provides a device identifier of 32 characters. It is stored in a private SharedPreferences file
 * and also copied as a Base64 line into config.dat under Folder.root() on external storage.
 * getUUID tries four sources in order: the preference copy, the external copy, an MD5 of
 * ANDROID_ID, and finally a random UUID with its hyphens removed. It writes back what it finds, so
 * later calls are answered from preferences. Both readers reject any value whose length is not 32.
 * getUUID2 instead makes the two stores agree, and the preference copy wins when they differ.
 */
package com.nordebex.wallpaper.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
public class UuidHelper {

	/**
	 * 将UUID写入到data/data/com.nordebex.wallpaper/shared_prefs/UUID.xml文件中
	 */
	private static void setUUIDtoAppDir(Context context, String UUID) {
		SharedPreferences shared = context.getSharedPreferences("UUID", Context.MODE_PRIVATE);
		shared.edit().putString("UUID", UUID).apply();
	}
	
	/**
	 * 从app目录读取UUID
	 */
	private static String getUUIDfromAppDir(Context context) {
		SharedPreferences shared = context.getSharedPreferences("UUID", Context.MODE_PRIVATE);
		String UUID = shared.getString("UUID", null);
		// A stored value of any other length counts as absent, so getUUID falls through to the
		// next source instead of returning it.
		if (UUID!=null && UUID.length()!=32) { // md5长度
			UUID = null;
		}
		return UUID;
	}
	
	/**
	 * 将UUID写入到SD卡的config.dat文件中
	 */
	private static void setUUIDtoSDCard(Context context, String UUID) {
		if (Folder.mounted()) {
			File dir = Folder.root();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir.getAbsolutePath(), "config.dat");
			if (file.exists()) {
				file.delete();
			}
			try {
				FileWriter fw = new FileWriter(file);
				BufferedWriter br = new BufferedWriter(fw);
				br.write(Base64.encode(UUID.getBytes()));
				br.close();
				fw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 从sdcard读取UUID
	 */
	private static String getUUIDfromSDCard(Context context) {
		if (Folder.mounted()) {
			File file = new File(Folder.root(), "config.dat");
			if (file.exists()) {
				try {
					FileInputStream fis = new FileInputStream(file);
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					String temp = br.readLine();
					br.close();
					fis.close();
					
					// Only the first line of the file is read. Any exception while reading or
					// decoding is printed, and the method then returns null.
					byte[] v = Base64.decode(temp);
					String s = new String(v);
					if (s.length()!=32) { // md5长度
						return null;
					}
					return s;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	private static String getAndroidID(Context context) {
		try {
			String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// IDs shorter than 16 characters after trimming are skipped. For longer IDs, the MD5
			// result is returned when it is not blank.
			if (ANDROID_ID!=null && ANDROID_ID.trim().length()>=16) {
				String s = Md5Utils.computeMD5(ANDROID_ID);
				if (s!=null && s.trim().length()>0) {
					return s;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public static String getUUID(Context context) {
		
		String UUID = getUUIDfromAppDir(context);
		if (UUID == null) {
			UUID = getUUIDfromSDCard(context);
			if (UUID!=null) {
				setUUIDtoAppDir(context, UUID);
			} else {
				// A value derived from ANDROID_ID is saved only to preferences. A random ID is the
				// only kind written to both stores.
				UUID = getAndroidID(context);
				if (UUID!=null) {
					setUUIDtoAppDir(context, UUID);
				} else {
					// A random UUID has 36 characters. Removing its four hyphens leaves 32, which
					// passes both length checks.
					UUID = java.util.UUID.randomUUID().toString().replaceAll("-", "");
					setUUIDtoAppDir(context, UUID);
					setUUIDtoSDCard(context, UUID);
				}
			}
		}
		
		return UUID;
	}
	
	@Deprecated
	public static String getUUID2(Context context) {
		String UUIDApp = getUUIDfromAppDir(context);
		String UUIDSD = getUUIDfromSDCard(context);
		String UUID = null;
		
		// If neither store has a value, an ID is derived and written to both. If only one store
		// has a value, it is copied into the other.
		if (UUIDApp == null || UUIDSD == null) {
			if (UUIDApp == null && UUIDSD==null) {
				try {
					String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					if (ANDROID_ID!=null && ANDROID_ID.trim().length()>=16) {
						UUID = Md5Utils.computeMD5(ANDROID_ID);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (UUID == null) {
					UUID = java.util.UUID.randomUUID().toString().replaceAll("-", "");
				}
				
				setUUIDtoAppDir(context, UUID);
				setUUIDtoSDCard(context, UUID);
				
			} else {
				if (UUIDApp != null) {
					UUID = UUIDApp;
					setUUIDtoSDCard(context, UUID);
				} else {
					UUID = UUIDSD;
					setUUIDtoAppDir(context, UUID);
				}
			}
		} else {
			UUID = UUIDApp;
			// Both stores hold a value here. When they differ, the preference copy overwrites the
			// external file.
			if (!UUIDApp.equals(UUIDSD)) {
				setUUIDtoSDCard(context, UUID);
			}
		}
		return UUID;
	}
}
