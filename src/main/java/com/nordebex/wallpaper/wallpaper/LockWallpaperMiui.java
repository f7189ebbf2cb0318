/*
 * Sets the MIUI lock wallpaper in one of two ways chosen by API level. Below API 14 it calls the
 * hidden WallpaperManager.setStream(InputStream, boolean) by reflection. From API 14 isMiUI probes
 * three theme service actions by binding and stores the first that binds in the static
 * SERVICE_NAME. setLockWallpaper then binds to that action, waits for the binder, sends a raw
 * Binder transaction carrying the image path and unbinds. The instance is its own
 * ServiceConnection, so the binder field is shared between the callback and the waiting thread.
 */
package com.nordebex.wallpaper.wallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.nordebex.wallpaper.LoveApplication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * 创建一个小米锁屏
 * Android 4.0及以上
 * 步骤：
 * 1.1 查找服务
 * 1.2 绑定服务
 * 2.循环等待绑定完毕
 * 3.保存壁纸
 * 4.取消绑定
 */
public class LockWallpaperMiui extends LockWallpaper implements ServiceConnection {

	// 服务接口集名
	
	private static String SERVICE_NAME;
	/**
	 * Probed in the order 3, 2, 1; the first that binds wins.
	 */
	private final static String SERVICE_NAME1 = "miui.app.resourcebrowser.service.IThemeManagerService";
	private final static String SERVICE_NAME2 = "miui.content.res.IThemeService";
	private final static String SERVICE_NAME3 = "com.miui.service.THEME";
	
	private WallpaperManager manager = null;
	/**
	 * volatile so the polling thread sees the binder set by the callback thread.
	 */
	private volatile IBinder binder = null;
	private Method method = null;

	protected LockWallpaperMiui(Context context) throws SecurityException, NoSuchMethodException {
		super(context);
		// Below API 14 the method is resolved up front; if it is absent the constructor throws and
		// Create returns null.
		if (Build.VERSION.SDK_INT < 14) {
			manager = WallpaperManager.getInstance(context);
			method = WallpaperManager.class.getMethod("setStream", InputStream.class, boolean.class);
		}
	}

	public static LockWallpaperMiui Create(Context context) {
		try {
			if (isMiUI()) {
				LockWallpaperMiui lockWallpaper = new LockWallpaperMiui(context);
				return lockWallpaper;
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public boolean setLockWallpaper(String file, boolean force) {
		boolean isSuccess = true;
		try {
			if (Build.VERSION.SDK_INT >= 14) {
				Intent i = new Intent(SERVICE_NAME);
				// bindService returns before the connection exists. The loop polls every 50 ms
				// until onServiceConnected sets binder, for at most 5 s. It must not run on the
				// thread that delivers that callback, normally the main thread.
				if (mContext.bindService(i, this, Context.BIND_AUTO_CREATE)) {
					for (int t = 0; binder == null && t < 100; t++) {
						Thread.sleep(50);
					}
					// isSuccess takes the result of saveLockWallpaper; no connection fails.
					isSuccess = binder != null && saveLockWallpaper(file);
					mContext.unbindService(this);
					// Cleared so the next call waits for a fresh connection instead of reusing a
					// stale binder.
					binder = null;
				}
			} else {
				FileInputStream stream = new FileInputStream(file);
				try {
					method.invoke(manager, stream, true);
				} finally {
					stream.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = super.setLockWallpaper(file, force);
		}
		return isSuccess;
	}

	public static boolean isMiUI() {
		// Before API 14 a brand, ID or model match is required, and the hidden setStream method
		// must also exist.
		if (Build.VERSION.SDK_INT < 14) {
			try {
				boolean isMIUICheck = false;
				if ("miui".equalsIgnoreCase(Build.ID)) {
					isMIUICheck = true;
				}
				if ("xiaomi".equalsIgnoreCase(Build.BRAND)) {
					isMIUICheck = true;
				}
				if (Build.MODEL != null) {
					String model = Build.MODEL.toLowerCase();
					if (model.contains("xiaomi")) {
						isMIUICheck = true;
					}
					if (model.contains("miui")) {
						isMIUICheck = true;
					}
				}
				if (isMIUICheck) {
					Method m = WallpaperManager.class.getMethod("setStream", InputStream.class, boolean.class);
					return m != null;
				}
			} catch (NoSuchMethodException e) {
			}
		} else {
			// 判定服务名
			ServiceConnection conn = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder service) {
				}
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			boolean isMIUICheck = false;
			try {
				if (LoveApplication.current().bindService(new Intent(SERVICE_NAME3), conn, Context.BIND_AUTO_CREATE)) {
					SERVICE_NAME = SERVICE_NAME3;
					LoveApplication.current().unbindService(conn);
					isMIUICheck = true;
				}
			} catch (Exception e) {
			}
			try {
				if (!isMIUICheck && LoveApplication.current().bindService(new Intent(SERVICE_NAME2), conn, Context.BIND_AUTO_CREATE)) {
					SERVICE_NAME = SERVICE_NAME2;
					LoveApplication.current().unbindService(conn);
					isMIUICheck = true;
				}
			} catch (Exception e) {
			}
			try {
				if (!isMIUICheck && LoveApplication.current().bindService(new Intent(SERVICE_NAME1), conn, Context.BIND_AUTO_CREATE)) {
					SERVICE_NAME = SERVICE_NAME1;
					LoveApplication.current().unbindService(conn);
					isMIUICheck = true;
				}
			} catch (Exception e) {
			}
			return isMIUICheck;
		}
		return false;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		binder = service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		binder = null;
	}

	private boolean saveLockWallpaper(String srcImagePath) throws RemoteException {
		boolean _result = false;
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			// The SERVICE_NAME3 action answers with the SERVICE_NAME2 interface, so that
			// descriptor is written as the token; the other two names are their own descriptors.
			if (SERVICE_NAME.equals(SERVICE_NAME3)) {
				_data.writeInterfaceToken(SERVICE_NAME2);
			} else {
				_data.writeInterfaceToken(SERVICE_NAME);
			}
			_data.writeString(srcImagePath);
			// FIRST_CALL_TRANSACTION calls the interface's first method; the reply holds an
			// exception header, then an int where non-zero means success.
			binder.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
			_reply.readException();
			_result = 0 != _reply.readInt();
		} catch (Exception e) {
		} catch (Error e) {
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

}
