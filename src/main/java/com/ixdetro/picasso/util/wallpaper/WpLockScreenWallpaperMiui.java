/*
 * Sets the lock-screen wallpaper by binding to a theme service through an action intent and
 * sending it the image path in a raw binder transaction. Construction probes for a newer theme
 * interface class and, if it exists, changes the action and interface token used by later binds.
 * setLockWallaper binds, polls until onServiceConnected stores the binder, sends the transaction,
 * then unbinds. A reflective WallpaperManager.setStream call is tried only when the transaction
 * throws RemoteException and both reflection fields were set.
 */
package com.ixdetro.picasso.util.wallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.ixdetro.util.CrashlyticsUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * MIUI锁屏壁纸
 * ============================================================================
 */
public class WpLockScreenWallpaperMiui extends WpLockScreenWallpaper implements ServiceConnection {

    /**
     * Compared case-insensitively with Build.BRAND by the base class and by checkSupport.
     */
    public static final String BRAND = "xiaomi";

    /**
     * Set together with method only below API 14; they serve only as the RemoteException fallback.
     */
    private WallpaperManager manager=null;
    private Method method=null;
    //MIUI V5
    Class<?> itheme;
    /**
     * Both defaults are replaced by miuiV5lockCheck when the newer interface class loads.
     */
    private String BIND_SERVICE_NAME = "miui.app.resourcebrowser.service.IThemeManagerService";
    private String InterfaceToken = "miui.app.resourcebrowser.service.IThemeManagerService";
    /**
     * volatile because onServiceConnected writes it on the thread that delivers connections while
     * setLockWallaper polls it from the calling thread.
     */
    private volatile IBinder binder = null;
	/**
	 * MIUI锁屏壁纸
	 */
	public WpLockScreenWallpaperMiui(Context context)throws SecurityException, NoSuchMethodException {
        super(context, BRAND);
        if (android.os.Build.VERSION.SDK_INT < 14) {
            manager = WallpaperManager.getInstance(context);
            method = WallpaperManager.class.getMethod("setStream", new Class[] {InputStream.class,boolean.class});
        }
        try {
            miuiV5lockCheck();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
	
	@Override
	public boolean setLockWallaper(String path) {
		boolean isSuc = false;
		try {
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				Intent intent = new Intent(BIND_SERVICE_NAME);
				// A false result from bindService returns false without unbinding; once binding is
				// requested, the finally block always unbinds.
				if (context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
					try {
						// 等待主题服务连接, 最多 5 秒; 不能在送回连接的主线程上调用
						for (int t = 0; binder == null && t < 100; t++) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// 没有连上算失败
						isSuc = binder != null && saveLockWallpaper(path);
					} finally {
						context.unbindService(this);
						// Cleared so the next call waits for a fresh connection instead of reusing
						// a stale binder.
						binder = null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
            CrashlyticsUtil.logException(e);
		} catch (Error e) {
            e.printStackTrace();
            CrashlyticsUtil.logException(e);

        }
		return isSuc;
	}
	
	

	/**
	 * Sends transaction code 1 with the interface token and the path, then reads the service's int
	 * result. readException rethrows service-side runtime exceptions, which reach
	 * setLockWallaper's catch.
	 */
	private boolean saveLockWallpaper(String srcPath) {
        boolean isSuc = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(InterfaceToken);
            data.writeString(srcPath);
            // Flag 0 makes the call synchronous, so the reply is filled when transact returns.
            binder.transact(1, data, reply, 0);
            reply.readException();
            int res = reply.readInt();
            //返回0时为设置锁屏失败
            if (res == 0) {
                return isSuc;
            }
            isSuc = true;
        } catch (RemoteException err) {
            err.printStackTrace();
            try {
                // 通过 WallpaperManager.setStream 反射设置
                if (manager != null && method != null) {
                    InputStream is;
                    is = new FileInputStream(srcPath);

                    Object[] args = new Object[2];
                    args[0] = is;
                    args[1] = true;

                    method.invoke(manager, args);
                    is.close();
                    isSuc = true;
                }
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            // The finally block also runs after the early return on a 0 result, so both parcels
            // are recycled on every path.
            reply.recycle();
            data.recycle();
        }
        return isSuc;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
        binder = service;
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
        binder = null;	
	}

    /**
     * The brand must match the running device. Either the newer interface class loads, or a bind
     * request succeeds and is undone at once.
     */
    @Override
    public boolean checkSupport() {
        if (!brand.equalsIgnoreCase(android.os.Build.BRAND)) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            try {
                if (miuiV5lockCheck()) {
                    return true;
                } else {

                    Intent intent = new Intent(BIND_SERVICE_NAME);
                    if (context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                        context.unbindService(this);
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

	@Override
	public void distory() {
		super.distory();
	}

    /**
     * Loads through the system class loader. Each success rewrites the service action and token,
     * so calling it again only sets the same values.
     */
    public boolean miuiV5lockCheck(){
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        if(cl!=null) {
            try {
                itheme = cl.loadClass("miui.content.res.IThemeService");
                if (itheme != null) {
                    BIND_SERVICE_NAME="com.miui.service.THEME";
                    InterfaceToken="miui.content.res.IThemeService";
                    return true;
                }
            }  catch (ClassNotFoundException e){
                e.printStackTrace();
            }
        }
        return false;
    }
}
