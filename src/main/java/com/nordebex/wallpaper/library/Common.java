/*
 * Static helpers for a wallpaper client. They detect the network, work out screen and wallpaper
 * sizes, keep settings in several SharedPreferences files, run the startup API sequence, download
 * and install packages, sync ad and welcome images, schedule alarms, and show dialogs, files,
 * streams and bitmaps. initApi runs on a background thread: it asks the init endpoint, then the
 * index endpoint, then the home feed, and stores the parsed results on LoveApplication.current().
 * Methods that read api2Index, such as requestAdimage, requestPreviewAd, search, goDiy and
 * toastSetUrl, see data only after that sequence has filled it. makeApi caches raw JSON in the
 * "DataCache" file under keys that join the model class name and the app version code, and the
 * Api2Init response sets how long those entries stay fresh. The class also keeps one piece of
 * shared mutable state of its own: a single Toast reused by every showMessage call.
 */
package com.nordebex.wallpaper.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welpage.WelPage;

import com.alibaba.fastjson.JSON;
import com.etsy.android.grid.StaggeredGridView;
import com.nordebex.wallpaper.ListActivity;
import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.LoveNotifyReceiver;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.WelcomeActivity;
import com.nordebex.wallpaper.activity.BaseActivity;
import com.nordebex.wallpaper.activity.HelpActivity;
import com.nordebex.wallpaper.activity.PreviewInfoActivity;
import com.nordebex.wallpaper.activity.ShortCutActivity;
import com.nordebex.wallpaper.activity.TagActivity;
import com.nordebex.wallpaper.controls.FilmAdapter;
import com.nordebex.wallpaper.controls.MessageDialog;
import com.nordebex.wallpaper.controls.ProgressBarDialog;
import com.nordebex.wallpaper.download.DownloadService;
import com.nordebex.wallpaper.fragment.SettingsAutoChangeFragment;
import com.nordebex.wallpaper.live.lock.LockWallpaper;
import com.nordebex.wallpaper.model.Api2Base;
import com.nordebex.wallpaper.model.Api2Clickto;
import com.nordebex.wallpaper.model.Api2ClicktoApps;
import com.nordebex.wallpaper.model.Api2Diy;
import com.nordebex.wallpaper.model.Api2ExchangeApp;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.model.Api2Init;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2List;
import com.nordebex.wallpaper.model.Api2Result;
import com.nordebex.wallpaper.model.Api2Version;
import com.nordebex.wallpaper.model.Api2Welcome;
import com.nordebex.wallpaper.ndk.WebP;
import com.nordebex.wallpaper.oauth.OAuth;
import com.nordebex.wallpaper.wallpaper.LockWallpaperMeizu;
import com.nordebex.wallpaper.wallpaper.LockWallpaperMiui;
import com.nordebex.wallpaper.wallpaper.Wallpaper;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Every member is static and nested types are interfaces, so callers use the class only as a
 * namespace and never hold an instance.
 */
@SuppressLint("DefaultLocale")
public class Common {

	/**
	 * Sent as client_id in the init, index and analyze query strings.
	 */
	public static final String clientId="1001";
	// 微信appid
	private final static String APP_ID = "YOUR_WEIXIN_APP_ID";
	public static final String LINE_ENTER = "\n";
	/**
	 * Millisecond durations: S is 1,000, M is 60,000, H is 3,600,000 and D is 86,400,000. D * 30
	 * is 2,592,000,000, which is past the int range, so code that needs whole months casts D to
	 * long before multiplying.
	 */
	public static final int S = 1000;
	public static final int M = S * 60;
	public static final int H = M * 60;
	public static final int D = H * 24;

	/**
	 * isHttpUrl matches these prefixes against a lower-cased URL, so scheme case does not matter.
	 */
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";

	public static final String mainHost = "wallpaper-app.example";
	/**
	 * The endpoints are built once from mainHost. api_initparam and api_index already carry a '?',
	 * so the query builders in initApi append their first parameter after '&'.
	 */
	public static final String mainSite = String.format(HTTP + "www.%s", mainHost);
	public static final String mainApi = String.format(HTTP + "api.%s/android_v3.php", mainHost);
	public static final String api_initparam = mainApi + "?a=initparam";// 访问初始化数据
	public static final String api_index = mainApi + "?a=index";// 访问主页数据
	public static final String api_analyze = String.format(HTTP + "clientapi.%s/analyze.php", mainHost);

	/**
	 * Type strings accepted by supportAppType. Lookup is an exact, case-sensitive set membership
	 * test.
	 */
	private static final HashSet<String> SupportList = new HashSet<String>();
	static {
		SupportList.add("other");
		SupportList.add("game");
		SupportList.add("shop");
		SupportList.add("soft");
		SupportList.add("special");
		SupportList.add("phone_case_diy");
		SupportList.add("puzzle_event");
	}

	/**
	 * inputStream2String ends every line with "\n", so trim() strips that trailing newline from
	 * the single-line asset. A missing asset or any read error is logged and gives "".
	 */
	public static String build() {
		String r = "";
		try {
			InputStream stream = LoveApplication.current().getAssets().open("build");
			String b = inputStream2String(stream);
			stream.close();
			if (b != null) {
				r = b.trim();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return r;
	}

	// 辗转相除法求最大公约数
	public static int divisor(int m, int n) {
		// Worked trace for divisor(1920, 1080): 1920 % 1080 = 840 gives (1080, 840), then 240
		// gives (840, 240), then 120 gives (240, 120), and 240 % 120 = 0 returns 120. n must be
		// non-zero or the first % throws ArithmeticException.
		while (m % n != 0) {
			int temp = m % n;
			m = n;
			n = temp;
		}
		return n;
	}

	// 随机打乱列表
	public static <T> void randomArray(List<T> array) {
		// Runs 2 * count times. Each pass removes the element at index Rand.nextInt(count) and
		// appends it, so the list keeps its size but must be modifiable.
		int count = array.size();
		for (int i = 0; i < count * 2; i++) {
			array.add(array.remove(Rand.nextInt(count)));
		}
	}

	// 获取Mac地址
	public static String getWifiMac(Context context) {
		// The returned string is sent as the "mac" field of click-tracking posts in clickto.
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	// 获取网络类型
	public static int getNetworkType(Context context) {
		// Returns the ConnectivityManager type constant of the active network. It returns -1 when
		// there is no manager, no active network or an exception, and -1 matches neither TYPE_WIFI
		// nor TYPE_MOBILE, so isWiFi and is3G both report false then.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					Log.i("LoveNetInfo", ni.toString());
					return ni.getType();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	// 获取网络类型名称
	public static String getNetworkTypeName(Context context) {
		// For mobile data the subtype name, such as the radio technology, is more telling than the
		// type name, so it is returned instead. Every other case uses the type name, and "" means
		// no active network. initApi and analyseSync send the result as network_type.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					switch (ni.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						return ni.getTypeName();
					case ConnectivityManager.TYPE_MOBILE:
						return ni.getSubtypeName();
					default:
						return ni.getTypeName();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	// 是否WIFI
	public static boolean isWiFi(Context context) {
		// Relies on getNetworkType returning -1 rather than throwing when offline.
		return ConnectivityManager.TYPE_WIFI == getNetworkType(context);
	}

	// 是否3G
	public static boolean is3G(Context context) {
		// Any mobile connection of generation 3 or higher counts, so 4G networks also return true.
		// A telephony lookup failure is treated as false.
		try {
			if (getNetworkType(context) == ConnectivityManager.TYPE_MOBILE) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				return networkGeneration(telephonyManager.getNetworkType()) >= 3;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Groups telephony network-type ints into generations 2, 3 or 4. The bare literals are the
	 * same values getNetworkTypeName labels: 16 goes with the 2G group, and 18, 19 and 20 with the
	 * LTE group. Any value not listed, including 17 and unknown future types, falls to 3.
	 */
	private static int networkGeneration(int net) {
		switch (net) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case 16:
			return 2;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case 18:
		case 19:
		case 20:
			return 4;
		default:
			return 3;
		}
	}

	/**
	 * Display labels for telephony subtype ints. Values not listed, including
	 * NETWORK_TYPE_UNKNOWN, give "UNKNOWN".
	 */
	public static String getNetworkTypeName(int type) {
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "EDGE";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "CDMA - EvDo rev. 0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return "CDMA - EvDo rev. A";
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return "CDMA - EvDo rev. B";
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "GPRS";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "HSPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "UMTS";
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "CDMA - eHRPD";
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "HSPA+";
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "iDEN";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "LTE";
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return "CDMA - 1xRTT";
		case 16:
			return "GSM";
		case 17:
			return "TD_SCDMA";
		case 18:
			return "IWLAN";
		case 19:
			return "LTE_CA";
		default:
			return "UNKNOWN";
		}
	}

	// 获取网络类型名称
	public static String internetType(Context context) {
		// Returns "4g", "3g" or "2g" for mobile data by way of networkGeneration, and "wifi" for
		// Wi-Fi. Any other type, no connection or an exception gives null, so callers must handle
		// null.
		try {
			int cType = getNetworkType(context);
			if (cType == ConnectivityManager.TYPE_MOBILE) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				int net = telephonyManager.getNetworkType();
				int gen = networkGeneration(net);
				return gen >= 4 ? "4g" : gen == 3 ? "3g" : "2g";
			} else if (ConnectivityManager.TYPE_WIFI == cType) {
				return "wifi";
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isHttpUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			String urlLowerCase = url.toLowerCase();
			return urlLowerCase.startsWith(HTTP) || urlLowerCase.startsWith(HTTPS);
		}
		return false;
	}

	/**
	 * Unlike getNetworkType this has no try/catch, so exceptions from the connectivity service
	 * reach the caller.
	 */
	public static boolean haveInternet(Context aContext) {
		ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.isConnected();
			}
		}
		return false;
	}

	/**
	 * The "url" extra is left out entirely when url is null, so ListActivity sees the extra as
	 * absent rather than null.
	 */
	public static void goList(Context context, String url) {
		Intent intent = new Intent(context, ListActivity.class);
		if (url != null) {
			intent.putExtra("url", url);
		}
		context.startActivity(intent);
	}

	/**
	 * Keeps the screen width and scales the height to the wallpaper aspect ratio. Example: a
	 * 1080-wide screen with a 2160x1920 wallpaper gives 1080 * 1920 / 2160 = 960. Multiplying
	 * before dividing keeps the integer result exact for these sizes.
	 */
	public static Size getReSize(Context context) {
		Size size = getWallpaperSize(context);
		Size dispsize = getPixels(context);
		return new Size(dispsize.x, dispsize.x * size.y / size.x);
	}

	// 壁纸是否跟屏幕一样大小
	public static boolean isWallpaperSizeSameScreenSize(Context context) {
		// Compares against the orientation-corrected screen size from getPixels(context, true), so
		// a rotated device still matches a portrait-sized wallpaper.
		Size targetSize = getWallpaperSize(context);
		Size point = getPixels(context, true);
		return targetSize.equals(point);
	}

	/**
	 * On API 13+ it calls Display.getRealMetrics through reflection to get the full panel size
	 * including system bars, and any reflection failure falls back to getMetrics. With orientation
	 * true, an odd rotation (90 or 270 degrees) swaps the axes, so a 1920x1080 reading at rotation
	 * 1 comes back as 1080x1920.
	 */
	public static Size getPixels(Context context, boolean orientation) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();

		try {
			if (Build.VERSION.SDK_INT >= 13) {
				@SuppressWarnings("rawtypes")
				Class cls = display.getClass();
				@SuppressWarnings({ "unchecked" })
				Method method = cls.getMethod("getRealMetrics", new Class[] { DisplayMetrics.class });
				method.invoke(display, new Object[] { displayMetrics });
			} else {
				display.getMetrics(displayMetrics);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			display.getMetrics(displayMetrics);
		}

		int h = displayMetrics.heightPixels;
		int w = displayMetrics.widthPixels;
		if (orientation) {
			// Rotation values are 0 to 3, so % 2 != 0 selects the two sideways rotations.
			return display.getOrientation() % 2 != 0 ? new Size(h, w) : new Size(w, h);
		} else {
			return new Size(w, h);
		}
	}

	/**
	 * Column counts build on the integer resource wallpaper_list_column. A portrait wallpaper size
	 * adds 1, and landscape adds one more on top. With a base of 2 and a portrait wallpaper:
	 * portrait 3, landscape 4.
	 */
	public static int getColumnNumsWithPortraitWithoutWallpaperSize(Context context) {
		return getColumnNumsWithPortrait(context, false);
	}

	public static int getColumnNumsWithPortrait(Context context) {
		return getColumnNumsWithPortrait(context, true);
	}

	public static int getColumnNumsWithPortrait(Context context, boolean wallpaper_size) {
		// 预览计算列
		int cols = context.getResources().getInteger(R.integer.wallpaper_list_column);
		if (wallpaper_size) {
			Size wallpaper = getWallpaperSize(context);
			if (wallpaper.isPortrait()) {
				cols++;
			}
		}

		return cols;
	}

	public static int getColumnNumsWithLandscapeWithoutWallpaperSize(Context context) {
		return getColumnNumsWithLandscape(context, false);
	}

	public static int getColumnNumsWithLandscape(Context context) {
		return getColumnNumsWithLandscape(context, true);
	}

	public static int getColumnNumsWithLandscape(Context context, boolean wallpaper_size) {
		return getColumnNumsWithPortrait(context, wallpaper_size) + 1;
	}

	/**
	 * Chooses portrait or landscape from the raw, unswapped display size, so it follows the
	 * current rotation.
	 */
	public static int getColumnNumsWithoutWallpaperSize(Context context) {
		Size display = getPixels(context);
		return display.isLandscape() ? getColumnNumsWithLandscape(context, false) : getColumnNumsWithPortrait(context, false);
	}

	public static int getColumnNums(Context context) {
		Size display = getPixels(context);
		return display.isLandscape() ? getColumnNumsWithLandscape(context) : getColumnNumsWithPortrait(context);
	}

	/**
	 * The shorter screen edge regardless of rotation, e.g. 1080 for a 1080x1920 panel.
	 */
	public static int getMinPixels(Context context) {
		Size p = getPixels(context);
		return Math.min(p.x, p.y);
	}

	public static int getMaxPixels(Context context) {
		Size p = getPixels(context);
		return Math.max(p.x, p.y);
	}

	/**
	 * Size of the area an app can use, excluding system decorations, unlike getPixels which reads
	 * real metrics. getSize is used from API 13 and getWidth/getHeight below it.
	 */
	public static Size getWorkerPixels(Context context) {
		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		Size size;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point point = new Point();
			display.getSize(point);
			size = new Size(point.x, point.y);
		} else {
			size = new Size(display.getWidth(), display.getHeight());
		}
		return size;
	}

	/**
	 * Real screen height minus usable height. Example: 1920 - 1794 = 126 pixels of bar.
	 */
	public static int getBottomBarHeight(Context context) {
		Size worker = getWorkerPixels(context);
		Size screen = getPixels(context);
		return screen.y - worker.y;
	}

	public static Size getPixels(Context context) {
		return getPixels(context, false);
	}

	/**
	 * orientation 1 asks for portrait and 2 for landscape. The activity is changed only when the
	 * current screen differs, and true means a change was requested.
	 */
	public static boolean resetOrientationWithConfig(Activity activity, int orientation) {
		Size size = getPixels(activity);
		boolean result = true;
		// 需要竖屏
		if (orientation == 1 && size.isLandscape()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// 需要横屏
		else if (orientation == 2 && size.isPortrait()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * save() persists both keys together. getWallpaperSize reads them back before any other
	 * source.
	 */
	public static void setWallpaperSize(Context context, int w, int h) {
		LoveConfig config = new LoveConfig(context, "wallpaper.config");
		config.set("Width", w);
		config.set("Height", h);
		config.save();
	}

	/**
	 * A scrolling wallpaper uses the stored wallpaper size. Otherwise the screen size is used:
	 * devices that ScreenHelper.isScreenLarge4 accepts keep the current rotation, and others use
	 * the orientation-corrected size.
	 */
	public static Size getWallpaperSize(Context context, boolean isScroll) {
		// 桌面动态壁纸使用屏幕尺寸保存
		Size size;
		if (isScroll) {
			size = getWallpaperSize(context);
		} else {
			if (ScreenHelper.isScreenLarge4(context)) {
				size = getPixels(context, false);
			} else {
				size = getPixels(context, true);
			}
		}
		return size;
	}

	public static Size getWallpaperSize(Context context) {
		// 尝试从新的文件中加载壁纸尺寸
		LoveConfig config = new LoveConfig(context, "wallpaper.config");
		// Lookup order: the new "wallpaper.config" first, then the legacy "Configuration" prefs,
		// which are copied into the new file, then a fresh ScreenHelper computation. The w * h > 0
		// test rejects a pair where either side is 0, and the computed fallback is not stored.
		int w = config.get("Width", int.class, 0);
		int h = config.get("Height", int.class, 0);
		Size size;
		if (w * h > 0) {
			return new Size(w, h);
		}

		// 尝试从旧文件中加载
		SharedPreferences sp = context.getSharedPreferences("Configuration", Context.MODE_PRIVATE);
		w = sp.getInt("Width", 0);
		h = sp.getInt("Height", 0);
		// 旧文件存取到新文件
		if (w * h > 0) {
			setWallpaperSize(context, w, h);
			return new Size(w, h);
		}

		size = getWallpaperSizeByCompute(context);
		return size;
	}

	/**
	 * compute() must run before mWallpaperWidth and mWallpaperHeight are read, since the fields
	 * are filled by that call.
	 */
	public static Size getWallpaperSizeByCompute(Context context) {
		ScreenHelper screen = new ScreenHelper(context);
		screen.compute();
		return new Size(screen.mWallpaperWidth, screen.mWallpaperHeight);
	}

	/**
	 * Returns the system's desired minimum wallpaper dimensions, or null on exception. initApi
	 * then sends 0 for api_width and api_height.
	 */
	public static Size getWallpaperSizeFromApi(Context context) {
		Size size = null;
		try {
			WallpaperManager wall = WallpaperManager.getInstance(context);
			size = new Size(wall.getDesiredMinimumWidth(), wall.getDesiredMinimumHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	// 是否为调试版本
	public static boolean IsDebugVersion(Context context) {
		// True only when the installed package carries FLAG_DEBUGGABLE. Lookup failures give
		// false.
		boolean debuggable = false;
		try {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager != null) {
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				if (packageInfo != null && packageInfo.applicationInfo != null) {
					int flags = packageInfo.applicationInfo.flags;
					debuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return debuggable;
	}

	// 从配置文件中读取应用版本
	public static int getAppVersionCodeFromConfig(Context context) {
		// Version code saved at the last upgrade check. 0 when never stored, so the first initApi
		// run always counts as an upgrade.
		SharedPreferences sp = context.getSharedPreferences("Configuration", Context.MODE_PRIVATE);
		return sp.getInt("LastVersionCode", 0);
	}

	/**
	 * Stores the current installed version code so later initApi runs stop treating the app as
	 * upgraded.
	 */
	public static void setAppVersionCodeToConfig(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Configuration", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("LastVersionCode", Common.getAppVersionCode(context));
		edit.apply();
	}

	// 应用版本
	public static int getAppVersionCode(Context context) {
		// 0 when the package lookup fails. That value also becomes part of every DataCache key.
		int versionCode = 0;
		try {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				versionCode = pi.versionCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * null on failure. initApi and analyseSync pass this straight to Uri.encode.
	 */
	public static String getAppVersion(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				return pi.versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null folder is ignored, so a stored folder cannot be cleared through this method.
	 */
	public static void setSaveAsFolder(Context context, String folder) {
		SharedPreferences shared = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		if (folder != null) {
			SharedPreferences.Editor edit = shared.edit();
			edit.putString("saveas", folder);
			edit.apply();
		}
	}

	/**
	 * Falls back to the external storage root when no folder was ever saved.
	 */
	public static String getSaveAsFolder(Context context) {
		SharedPreferences shared = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		String folder = shared.getString("saveas", null);
		if (folder == null) {
			folder = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return folder;
	}

	/**
	 * Only String, Boolean and Integer values are written. Any other type, or null, commits an
	 * edit that changes nothing.
	 */
	public static <T> void setConfig(Context context, String name, T object) {
		SharedPreferences shared = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = shared.edit();
		if (object instanceof String) {
			edit.putString(name, (String) object);
		} else if (object instanceof Boolean) {
			edit.putBoolean(name, (Boolean) object);
		} else if (object instanceof Integer) {
			edit.putInt(name, (Integer) object);
		}
		edit.apply();
	}

	/**
	 * The stored type is chosen from defValue, so it must match what setConfig wrote. Example:
	 * askFilm passes 5 and gets the stored Integer back. A null defValue returns null without
	 * reading.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getConfig(Context context, String name, T defValue) {
		SharedPreferences shared = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		if (defValue instanceof String) {
			return (T) shared.getString(name, (String) defValue);
		} else if (defValue instanceof Boolean) {
			return (T) Boolean.valueOf(shared.getBoolean(name, (Boolean) defValue));
		} else if (defValue instanceof Integer) {
			return (T) Integer.valueOf(shared.getInt(name, (Integer) defValue));
		}
		return defValue;
	}

	/**
	 * The parse runs asynchronously and the callback does the comparison. The listener is not
	 * called when the response fails to parse or the check throws, so callers cannot rely on
	 * OnFinish always arriving.
	 */
	public static void checkUpdate(final Context context, String url, final UpdateListener listener) {
		JsonEx.parseUrlAsync(url, Api2Version.class, new JsonEx.OnJsonParsedListener<Api2Version>() {
			@Override
			public void OnJsonParsed(String url, Api2Version version) {
				if (version != null) {
					try {
						int code = getAppVersionCode(context);
						boolean hasNewer = version.version_code > code;
						if (hasNewer) {
							// The newer version name is kept on the application object for other
							// screens to show.
							LoveApplication.current().newVersion = version.version_name;
							startUpdate(context, version);
						}

						if (listener != null) {
							listener.OnFinish(hasNewer);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * The neutral button starts InstallApk with the server's download URL and the app name as the
	 * file name. Cancel only dismisses.
	 */
	private static void startUpdate(final Context context, final Api2Version version) {
		AlertDialog.Builder alert = alert(context);
		alert.setTitle(R.string.newvesion).setMessage(version.descripation).setNeutralButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InstallApk(context, version.download, context.getString(R.string.app_name));
			}
		}).setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/**
	 * Returns the last path segment, e.g. "/a/b/app.apk" gives "app.apk". It returns def when
	 * there are no segments or parsing throws.
	 */
	public static String getNameFromUrl(String url, String def) {
		try {
			List<String> paths = Uri.parse(url).getPathSegments();
			if (paths != null && paths.size() > 0) {
				return paths.get(paths.size() - 1);
			}
		} catch (Exception ex) {
		}
		return def;
	}

	/**
	 * When the URL has no usable file name, the current time in milliseconds becomes the name so
	 * downloads still get distinct names.
	 */
	public static void InstallApk(Context context, String url) {
		String name = getNameFromUrl(url, null);
		if (name == null) {
			name = String.valueOf(System.currentTimeMillis());
		}
		InstallApk(context, url, name);
	}

	public static boolean download(Context context, String url, String name) {
		return download(context, url, name, null, true);
	}

	/**
	 * Packs url, name, the optional target and the open flag into an intent for DownloadService.
	 * FLAG_ACTIVITY_NEW_TASK lets it be started from non-activity contexts. Any exception or error
	 * gives null.
	 */
	public static Intent downloadGen(Context context, String url, String name, String targetName, boolean open) {
		try {
			Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("url", url);
			intent.putExtra("name", name);
			if (stringHasContent(targetName)) {
				intent.putExtra("target", targetName);
			}
			intent.putExtra("open", open);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean download(Context context, String url, String name, String targetName, boolean open) {
		return startService(context, downloadGen(context, url, name, targetName, open));
	}

	/**
	 * Any exception or error from starting the service is caught and reported as false, which
	 * InstallApk uses to switch to its in-process download.
	 */
	public static boolean startService(Context context, Intent intent) {
		try {
			context.startService(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The download goes through DownloadService first. Only when that cannot start does an
	 * AsyncTask download the file here with a progress dialog and then offer to open it as an APK.
	 */
	public static void InstallApk(final Context context, final String url, final String name) {
		if (download(context, url, name) == false) {
			AsyncTask<String, Integer, File> task = new AsyncTask<String, Integer, File>() {
				ProgressBarDialog progressDialog;

				// Codes placed in slot 0 of published progress values. onProgressUpdate reads only
				// slot 1, the percentage.
				private final int ProgressCreate = 8193;
				@SuppressWarnings("unused")
				private final int ProgressInit = 8194;
				private final int ProgressStep = 8195;

				// isCancel is set from the dialog only while isLoading is true. onLoading hands it
				// back to the HTTP layer on every chunk, and onPostExecute clears isLoading so a
				// late cancel has no effect.
				private boolean isLoading = true;
				private boolean isCancel = false;

				@Override
				protected void onPreExecute() {
					try {
						progressDialog = new ProgressBarDialog(context);
						progressDialog.setProgressTitle(R.string.loading);
						progressDialog.setMax(100);
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (isLoading) {
									isCancel = true;
								}
							}
						});
						progressDialog.show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					super.onPreExecute();
				}

				@Override
				protected File doInBackground(String... params) {
					publishProgress(ProgressCreate);
					CacheEx.clearCache(params[0]);
					Http.HttpResult stream = HttpEx.request(params[0], new Http.OnDownloadProgress() {
						private long size = 0;

						@Override
						public void onStart(long len, String url) {
							size = len;
						}

						@Override
						public void onOver() {
						}

						@Override
						public boolean onLoading(long progress) {
							// Percentage of the announced length, computed in long so large files
							// do not overflow. Example: 512 of 2048 bytes gives 25. An unknown
							// length (size 0) reports 0.
							Integer[] integers = { ProgressStep, size > 0 ? (int) (progress * 100 / size) : 0 };
							publishProgress(integers);
							return isCancel;
						}
					});
					// The cached file is returned only when the request succeeded, so
					// onPostExecute opens nothing after a failure or cancel.
					return stream.succeeded() ? stream.cache : null;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					if (progressDialog != null) {
						try {
							progressDialog.setIndeterminate(false);
							progressDialog.setProgress(values[1]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					super.onProgressUpdate(values);
				}

				@Override
				protected void onPostExecute(File result) {
					try {
						isLoading = false;
						if (progressDialog != null) {
							try {
								progressDialog.cancel();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The file is opened through a chooser with the system MIME type for
						// "apk". Nothing happens when no such type is registered, and any failure
						// is swallowed.
						if (result != null) {
							String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk");
							if (mime != null) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(result), mime);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(Intent.createChooser(intent, null));
							}
						}
					} catch (Exception e) {
					}
					super.onPostExecute(result);
				}
			};
			task.execute(url);
		}
	}

	/**
	 * One Toast shared by all showMessage calls, so a new message replaces the text of the visible
	 * toast instead of queueing another. It is built with the first context passed in.
	 */
	static Toast toast = null;

	public static void showMessage(int resId) {
		showMessage(LoveApplication.current(), resId);
	}

	public static void showMessage(String message) {
		showMessage(LoveApplication.current(), message);
	}

	public static void showMessage(Context context, int resId) {
		showMessage(context, context.getString(resId));
	}

	/**
	 * setText runs on every call because makeText's text applies only when the toast is first
	 * created. Failures are logged, never thrown.
	 */
	public static void showMessage(Context context, String message) {
		try {
			if (toast == null) {
				toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 保存设备ID
	public static void setDeviceId(Context context, long id) {
		// Written by initApi when the init response carries a positive device_id.
		context.getSharedPreferences("UUID", Context.MODE_PRIVATE).edit().putLong("DEVICE_ID", id).apply();
	}

	// 获得设备ID
	public static long getDeviceId(Context context) {
		// 0 means the server has not issued an id yet. makeApi then skips the cache and always
		// reads from the network.
		return context.getSharedPreferences("UUID", Context.MODE_PRIVATE).getLong("DEVICE_ID", 0);
	}

	/**
	 * The first call reads the first line of the "channel" asset, uses "1" when it is missing or
	 * blank, and stores the result under "UUID". Later calls return the stored value without
	 * touching the asset.
	 */
	public static String getChannel(Context context) {
		SharedPreferences shared = context.getSharedPreferences("UUID", Context.MODE_PRIVATE);
		String channel = shared.getString("channel", null);
		if (channel == null) {
			try {
				InputStream stream = context.getAssets().open("channel");
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				channel = reader.readLine().trim();
				reader.close();
				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (stringIsEmpty(channel)) {
				channel = "1";
			}
			shared.edit().putString("channel", channel).apply();
		}
		return channel.trim();
	}

	/**
	 * Clears every cached API response and also the expires/expires_span pair, so the next makeApi
	 * call reads from the network.
	 */
	public static void clearApiCache(Context context) {
		SharedPreferences dataCache = context.getSharedPreferences("DataCache", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = dataCache.edit();
		edit.clear();
		edit.apply();
	}

	/**
	 * Returns true while the cache may be used. makeApi stores expires = save time + span, so
	 * expires - span is the save time, and with span 3,600,000 a check 1,800,000 ms later is still
	 * fresh. Offline the cache never counts as expired, and the second term forces a network read
	 * whenever mainApi does not embed mainHost.
	 */
	private static boolean checkApiExp(Context context) {
		SharedPreferences dataCache = context.getSharedPreferences("DataCache", Context.MODE_PRIVATE);
		long expires = dataCache.getLong("expires", 0);
		int span = dataCache.getInt("expires_span", 0);
		boolean isExp = haveInternet(context) && timeSpan(System.currentTimeMillis(), expires - span, span);
		isExp = isExp || !mainApi.contains(mainHost);
		return !isExp;
	}

	/**
	 * The key joins the simple class name and the current version code, e.g. "Api2Index.57", so
	 * entries from an older build are never read after an upgrade.
	 */
	public static <T> T getApiFromCache(Context context, Class<T> cls) {
		SharedPreferences dataCache = context.getSharedPreferences("DataCache", Context.MODE_PRIVATE);
		String html = dataCache.getString(String.format("%s.%d", cls.getSimpleName(), Common.getAppVersionCode(context)), null);
		if (html != null) {
			Object o = JsonEx.parse(html, cls);
			if (o != null) {
				return (T) o;
			}
		}
		return null;
	}

	/**
	 * The key uses the runtime class of the object, which matches getApiFromCache when called with
	 * that same class.
	 */
	public static <T> void setApiToCache(Context context, T cls) {
		SharedPreferences dataCache = context.getSharedPreferences("DataCache", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = dataCache.edit();
		String html = JsonEx.toJSONString(cls);
		edit.putString(String.format("%s.%d", cls.getClass().getSimpleName(), Common.getAppVersionCode(context)), html);
		edit.apply();
	}

	/**
	 * Reads from the network and stores the raw response under the same "<Class>.<version>" key.
	 * For Api2Init it also records the freshness window: expires is in seconds, so 3600 becomes
	 * 3,600,000 ms stored as both the span and now + span.
	 */
	private static <T> T makeApi(Context context, String url, Class<T> cls) {
		Object o;

		// 测试从缓存读取
		if (checkApiExp(context)) {
			// The cache is consulted only when it is fresh and the server has issued a device id.
			// A fresh install therefore always hits the network once.
			long did = getDeviceId(context);
			if (did > 0) {
				o = getApiFromCache(context, cls);
				if (o != null) {
					return (T) o;
				}
			}
		}

		// 不成功的话就直接从网络读取
		String html = HttpEx.requestHtml(url);
		// A failed request or unparsable body leaves the cache untouched and returns null.
		if (html != null) {
			o = JsonEx.parse(html, cls);
			if (o != null) {
				SharedPreferences dataCache = context.getSharedPreferences("DataCache", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = dataCache.edit();
				edit.putString(String.format("%s.%d", cls.getSimpleName(), Common.getAppVersionCode(context)), html);
				if (cls == Api2Init.class) {
					int exp = ((Api2Init) o).expires * 1000;
					edit.putLong("expires", System.currentTimeMillis() + exp);
					edit.putInt("expires_span", exp);
				}

				edit.apply();

				return (T) o;
			}
		}

		return null;
	}

	public static void initApi(Context context, final OnInitApiListener listener) {
		initApi(context, listener, true);
	}

	/**
	 * The work runs on a new thread, and results come back to the main thread through the handler:
	 * 4097 carries progress text and 4098 the home JSON. Every path ends in exactly one 4098
	 * message, with null on failure or when no index was loaded. listener must be non-null because
	 * it is called without a check.
	 */
	public static void initApi(final Context context, final OnInitApiListener listener, final boolean home) {

		final Handler handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 进度消息
				case 4097:
					listener.onProgress((String) msg.obj);
					break;
				// 完成消息
				case 4098:
					listener.OnInitApi((String) msg.obj);
					break;
				}
				super.handleMessage(msg);
			}
		};

		final Runnable runnable = new Runnable() {

			void publishProgress(String msg) {
				handler.obtainMessage(4097, msg).sendToTarget();
			}

			void complete(String json) {
				handler.obtainMessage(4098, json).sendToTarget();
			}

			@Override
			public void run() {
				try {

					// 清理初始化数据
					LoveApplication.current().api2Init = null;
					// Both fields are cleared first so other code sees null, rather than stale
					// data, until this run replaces them.
					LoveApplication.current().api2Index = null;

					publishProgress("复制预加载壁纸");
					Common.copyPreinstallToSave(context);

					// 在版本升级的情况下去除所有缓存
					if (getAppVersionCodeFromConfig(context) < getAppVersionCode(context)) {
						// A stored version code below the installed one means an upgrade. The new
						// code is saved first, and then every cache and the API cache are wiped.
						// Otherwise only the "url" cache is cleared, and only when online.
						publishProgress("版本升级清除所有缓存");
						setAppVersionCodeToConfig(context);
						CacheEx.clearAllCache(true);
						clearApiCache(context);

					} else {
						publishProgress("清理缓存");
						if (haveInternet(context)) {
							CacheEx.clearAllCache("url");
						}
					}

					String UUID = UuidHelper.getUUID(context);

					String os = "android";
					String os_version = "";
					try {
						os_version = Uri.encode(Build.VERSION.RELEASE);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// display is the orientation-corrected screen size and compute is the size
					// ScreenHelper derives. Both are sent so the server can choose a wallpaper
					// size.
					Size display = getPixels(context, true);
					Size compute = getWallpaperSizeByCompute(context);
					String channel = getChannel(context);
					String networkname = getNetworkTypeName(context);

					// -1 means no wallpaper mode has been saved yet. The server's mode_id is
					// adopted below in that case.
					int mode = Settings.getWallpaperModeWithoutDefault(context);
					int original = Settings.getWallpaperOriginal(context, mode == -1);

					// 初始请求API
					publishProgress("请求初始化数据");
					// A null size from the wallpaper API is sent as 0x0 rather than leaving the
					// parameters out.
					Size bizhi = getWallpaperSizeFromApi(context);
					StringBuilder url = new StringBuilder(api_initparam);
					// api_initparam already contains '?', so this always appends '&'. The check
					// only matters if the constant changes.
					if (url.indexOf("?") >= 0) {
						url.append('&');
					} else {
						url.append('?');
					}

					url.append("os=").append(os);
					url.append("&os_apilevel=").append(String.valueOf(Build.VERSION.SDK_INT));
					url.append("&os_version=").append(os_version);
					url.append("&screen_width=").append(display.x);
					url.append("&screen_height=").append(display.y);
					if (bizhi != null) {
						url.append("&api_width=").append(bizhi.x);
						url.append("&api_height=").append(bizhi.y);
					} else {
						url.append("&api_width=").append(0);
						url.append("&api_height=").append(0);
					}

					url.append("&bizhi_width=").append(compute.x);
					url.append("&bizhi_height=").append(compute.y);
					url.append("&uuid=").append(UUID);
					url.append("&channel=").append(channel);
					url.append("&user_id=").append(String.valueOf(0));
					url.append("&brand=").append(Uri.encode(Build.BRAND));
					url.append("&model=").append(Uri.encode(Build.MODEL));
					url.append("&mode=").append(mode);
					url.append("&version_code=").append(String.valueOf(getAppVersionCode(context)));
					url.append("&aliyunos=").append(Common.isYunOSSystem() ? 1 : 0);
					url.append("&smartisanos=").append(Common.isSmartisanOS() ? 1 : 0);
					url.append("&geak=").append(Common.isGeak() ? 1 : 0);
					url.append("&device_id=").append(getDeviceId(context));
					url.append("&version=").append(Uri.encode(getAppVersion(context)));
					url.append("&client_id=").append(Uri.encode(clientId));
					url.append("&platform=android");
					url.append("&manufacturer=").append(Uri.encode(Build.MANUFACTURER));
					url.append("&network_type=").append(Uri.encode(networkname));

					// Goes through makeApi, so a fresh cached init response is reused and a
					// network response also refreshes the expiry window.
					LoveApplication.current().api2Init = makeApi(context, url.toString(), Api2Init.class);

					/** ~~~~~~~~~~~~~~~~~~~~~~~~~~~ 初始化请求 ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */

					publishProgress("请求索引数据");
					// The rest of the sequence needs a device_id from the server. Without it,
					// api2Index stays null and the listener receives null.
					if (LoveApplication.current().api2Init != null && LoveApplication.current().api2Init.device_id > 0) {

						setDeviceId(context, LoveApplication.current().api2Init.device_id);

						Api2Init init = LoveApplication.current().api2Init;
						setWallpaperSize(context, init.bizhi_width, init.bizhi_height);

						// With no saved mode, the server's mode_id is used, with 0 mapped to 1.
						// With mode 0, the server wallpaper size is compared to the screen: the
						// same ratio ignoring orientation gives 3 when landscape and 2 when
						// portrait, and any other ratio gives 1. Example: 1080x1920 against a
						// 1080x1920 screen gives 2, and 2160x1920 gives 1.
						if (mode == -1) {
							mode = init.mode_id;
							if (mode == 0) {
								mode = 1;
							}
							Settings.setWallpaperMode(context, mode);
							Settings.setWallpaperModeHack(context, init.samsung_mode == 1);

							if (mode > 0) {
								LoveApplication.current().putDictionary("auto.mode", mode);
							}
						} else if (mode == 0) {
							Size s = new Size(init.bizhi_width, init.bizhi_height);
							if (s.equalsRatioIgnoreOrientation(display)) {
								if (s.isLandscape()) {
									mode = 3;
								} else {
									mode = 2;
								}
							} else {
								mode = 1;
							}
							Settings.setWallpaperMode(context, mode);
						}

						// 请求索引数据
						StringBuilder apiUrl = new StringBuilder(api_index);
						// api_index also already contains '?', so parameters follow '&'.
						if (apiUrl.indexOf("?") >= 0) {
							apiUrl.append('&');
						} else {
							apiUrl.append('?');
						}

						apiUrl.append("client_id=").append(Uri.encode(clientId));
						apiUrl.append("&uuid=").append(UUID);
						apiUrl.append("&channel_id=").append(channel);
						apiUrl.append("&model_id=").append(String.valueOf(init.model_id));
						apiUrl.append("&mode=").append(mode);
						apiUrl.append("&version_code=").append(String.valueOf(getAppVersionCode(context)));
						apiUrl.append("&screen_width=").append(String.valueOf(display.x));
						apiUrl.append("&screen_height=").append(String.valueOf(display.y));
						apiUrl.append("&bizhi_width=").append(init.bizhi_width);
						apiUrl.append("&bizhi_height=").append(init.bizhi_height);
						apiUrl.append("&original=").append(original);
						apiUrl.append("&device=").append(String.format("%s(%s)", Uri.encode(Build.BRAND), Uri.encode(Build.MODEL)));

						Locale locale = Locale.getDefault();
						apiUrl.append("&language=").append(String.format("%s-%s", locale.getLanguage(), locale.getCountry()));
						apiUrl.append("&device_id=").append(getDeviceId(context));
						apiUrl.append("&network_type=").append(Uri.encode(networkname));

						// The index is fetched directly rather than through makeApi, so it is
						// always read from the network and then written to the cache separately.
						LoveApplication.current().api2Index = JsonEx.parse(HttpEx.requestHtml(apiUrl.toString()), Api2Index.class);
						setApiToCache(context, LoveApplication.current().api2Index);
						if (LoveApplication.current().api2Index != null && LoveApplication.current().api2Index.more != null) {
							// The server-provided phone_studio address is kept in settings.config
							// under "diy.uploader.url" for other screens to read.
							if (stringHasContent(LoveApplication.current().api2Index.more.phone_studio)) {
								LoveConfig config = new LoveConfig(context, "settings.config");
								config.set("diy.uploader.url", LoveApplication.current().api2Index.more.phone_studio).save();
							}
						}

						if (LoveApplication.current().api2Index != null) {
							// Stores the splash-ad setting from the index. getSplashAd reads it
							// back later.
							setSplashAd(context, LoveApplication.current().api2Index.app_recommend_startup_sdk);
						}
					}

					publishProgress("请求首屏数据");

					if (LoveApplication.current().api2Index != null) {

						Api2Index index = LoveApplication.current().api2Index;
						// The home feed URL comes from the index. Its raw JSON is kept on the
						// application object and also handed to the listener.
						String result = HttpEx.requestHtml(index.home);
						LoveApplication.current().api2homejson = result;

						publishProgress("数据请求完毕");
						complete(result);
						return;
					}

				} catch (Exception ex) {
					// Any failure is logged and reported as progress. Control then falls through
					// to complete(null).
					publishProgress("数据请求出错");
					ex.printStackTrace();
				}
				complete(null);
			}
		};

		// A plain thread not tied to any component's lifecycle, so the callback can arrive after
		// the calling screen is gone.
		Thread thread = new Thread(runnable);
		thread.start();

	}

	public static void setSplashAd(Context context, int ad) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ad-splash", ad).apply();
	}

	/**
	 * Signed-in VIP accounts always get 0, whatever the index stored.
	 */
	public static int getSplashAd(Context context) {
		return !OAuth.current().isVip() ? PreferenceManager.getDefaultSharedPreferences(context).getInt("ad-splash", 0) : 0;
	}

	/**
	 * Sends device and build details to the analyze endpoint and parses the reply. On success it
	 * records the request URL and the time in "Configuration". Any failure gives null, and imei is
	 * always sent empty.
	 */
	public static Api2Result analyseSync(Context context, String channel) {
		Api2Result result = null;
		try {
			StringBuilder url = new StringBuilder(api_analyze);
			if (url.indexOf("?") >= 0) {
				url.append('&');
			} else {
				url.append('?');
			}

			String os = "android";
			String os_version = "";
			try {
				os_version = Uri.encode(Build.VERSION.RELEASE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Size display = getPixels(context, true);
			String networkname = getNetworkTypeName(context);

			url.append("version=").append(Uri.encode(getAppVersion(context)));
			url.append("&client_id=").append(Uri.encode(clientId));
			url.append("&platform=").append(Uri.encode("android"));
			url.append("&uuid=").append(Uri.encode(UuidHelper.getUUID(context)));
			url.append("&channel=").append(Uri.encode(channel));
			url.append("&brand=").append(Uri.encode(Build.BRAND));
			url.append("&model=").append(Uri.encode(Build.MODEL));
			url.append("&manufacturer=").append(Uri.encode(Build.MANUFACTURER));
			url.append("&os=").append(os);
			url.append("&os_version=").append(os_version);
			url.append("&os_apilevel=").append(String.valueOf(Build.VERSION.SDK_INT));
			url.append("&screen_width=").append(display.x);
			url.append("&screen_height=").append(display.y);
			url.append("&imei=");
			url.append("&device_id=").append(getDeviceId(context));
			url.append("&network_type=").append(Uri.encode(networkname));

			String uri = url.toString();
			result = JsonEx.parseUrl(uri, Api2Result.class);

			try {
				// The two keys are spelled "analyse.url" and "analyze.last" exactly as shown.
				// Readers must use the same spellings.
				context.getSharedPreferences("Configuration", Context.MODE_PRIVATE).edit().putString("analyse.url", uri).putLong("analyze.last", System.currentTimeMillis()).apply();
			} catch (Exception ee) {
				ee.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static void analyse(Context context) {
		analyse(context, getChannel(context));
	}

	/**
	 * Runs analyseSync off the main thread. The parsed result is discarded.
	 */
	public static void analyse(final Context context, final String channel) {
		new AsyncTaskForBackground<Void, Void, Api2Result>() {

			@Override
			protected Api2Result doInBackground(Void... params) {
				return analyseSync(context, channel);
			}
		}.execute();
	}

	/**
	 * 判断是否为魅族或者小米MIUI系统
	 */
	public static boolean isMeizuOrMiUI() {
		// Both checks live in the lock-wallpaper helper classes. addShortcut uses the combined
		// result to skip creating a shortcut.
		boolean isMeizu = LockWallpaperMeizu.isMeizu();
		return isMeizu || LockWallpaperMiui.isMiUI();
	}

	/**
	 * 判断是否为魅族的flyme系统
	 */
	public static boolean isFlyme() {
		// The answer depends only on whether ActionBar exposes setTabsShowAtBottom, found by
		// reflection.
		boolean isFlyme = findActionBarTabsShowAtBottom();
		return isFlyme;
	}

	/**
	 * True when the VM name contains "lemur" or the ro.yunos.version system property is set.
	 */
	public static boolean isYunOSSystem() {
		return System.getProperty("java.vm.name").toLowerCase().contains("lemur") || (System.getProperty("ro.yunos.version") != null);
	}

	@SuppressLint("NewApi")
	public static boolean isSmartisanOsWithSmartisanLauncher(Context context) {
		boolean result = false;
		if (isSmartisanOS()) {
			try {
				// A missing launcher_mode setting reads as 9, so an unset value also counts as
				// using that launcher.
				if (android.provider.Settings.Global.getInt(context.getContentResolver(), "launcher_mode", 9) > 0) {
					result = true;
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Any one of host, manufacturer or brand equal to "smartisan", ignoring case, is enough.
	 */
	public static boolean isSmartisanOS() {
		return "smartisan".equalsIgnoreCase(Build.HOST) || "smartisan".equalsIgnoreCase(Build.MANUFACTURER) || "smartisan".equalsIgnoreCase(Build.BRAND);
	}

	public static boolean isGeak() {
		return Build.MODEL != null && Build.MODEL.startsWith("Geak");
	}

	/**
	 * 获取设备的 IMEI
	 */
	public static String imei(Context context) {
		// "" when the id is empty or cannot be read, so callers never receive null.
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = telephonyManager.getDeviceId();
			if (!TextUtils.isEmpty(deviceId)) {
				return deviceId;
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * 获取设备的 ANDROID_ID
	 */
	public static String idfa(Context context) {
		// Same contract as imei: the ANDROID_ID string, or "" when empty or unreadable.
		try {
			String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if (!TextUtils.isEmpty(androidId)) {
				return androidId;
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * 判断设备是否为平板
	 */
	public static boolean isTablet(Context context) {
		// Masks the size bits of screenLayout. LARGE and XLARGE both pass, and any failure gives
		// false.
		boolean result = false;
		try {
			int screenLayout = context.getResources().getConfiguration().screenLayout;
			result = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 检查ActionBar.setTabsShowAtBottom()方法
	 */
	private static boolean findActionBarTabsShowAtBottom() {
		// An exception means the method is missing, and that is the signal isFlyme relies on.
		boolean findSuccess = true;
		try {
			Class.forName("android.app.ActionBar").getMethod("setTabsShowAtBottom", boolean.class);
		} catch (Exception e) {
			findSuccess = false;
		}
		return findSuccess;
	}

	/**
	 * The flag is saved before the channel check, so this runs at most once per install even when
	 * the channel is not in channels.
	 */
	public static void addOnShortcut(Context context, String[] channels) {
		SharedPreferences settings = context.getSharedPreferences("Shortcut", Context.MODE_PRIVATE);
		boolean booleanCreateShort = settings.getBoolean("create.on.key.shortcut", false);

		if (booleanCreateShort == false) {
			settings.edit().putBoolean("create.on.key.shortcut", true).apply();

			String channel = getChannel(context);

			for (String c : channels) {
				if (c.equals(channel)) {
					ShortCutActivity.create(context);
					break;
				}
			}
		}
	}

	/**
	 * "createshort" starts true and is cleared before anything else. The return value tells the
	 * caller whether this was the first call, even when the vendor check skipped creation or
	 * creation threw.
	 */
	public static boolean addShortcut(final Context context) {

		SharedPreferences settings = context.getSharedPreferences("Shortcut", Context.MODE_PRIVATE);
		boolean booleanCreateShort = settings.getBoolean("createshort", true);

		if (booleanCreateShort) {

			try {

				settings.edit().putBoolean("createshort", false).apply();

				// 检查是否魅族和小米的MIUI系统
				boolean isMeizuMIUI = isMeizuOrMiUI();
				if (!isMeizuMIUI) {
					createShortcut(context, WelcomeActivity.class);
				}

			} catch (final Exception e) {
				e.printStackTrace();
			}

		}
		return booleanCreateShort;
	}

	/**
	 * Uses the legacy launcher install-shortcut broadcast. duplicate=false asks launchers that
	 * honour it not to add a second icon.
	 */
	public static void createShortcut(Context context, Class<?> cls) {
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.logo));
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		intent.putExtra("duplicate", false);

		Intent sIntent = new Intent(Intent.ACTION_MAIN);
		sIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		sIntent.setClass(context, cls);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, sIntent);

		context.sendBroadcast(intent);
	}

	/**
	 * Clamps m into [i, j], e.g. climp(15, 0, 10) = 10 and climp(-3, 0, 10) = 0. If i > j, the
	 * lower bound is checked first and wins.
	 */
	public static int climp(int m, int i, int j) {
		int r = m;
		if (m < i) {
			r = i;
		} else if (m > j) {
			r = j;
		}
		return r;
	}

	/**
	 * The list goes through the application dictionary under "data" instead of intent extras. The
	 * preview screen therefore shows whatever was stored last, and index selects the starting
	 * item.
	 */
	public static Intent getDetailsIntent(Context context, List<Api2Item> list, int pos, String nextUrl) {
		LoveApplication.current().putDictionary("data", list);
		Intent intent = new Intent(context, PreviewInfoActivity.class);
		intent.putExtra("index", pos);
		if (stringHasContent(nextUrl)) {
			intent.putExtra("url", nextUrl);
		}
		return intent;
	}

	public static void gotoDetails(Context context, List<Api2Item> list, int pos, String nextUrl) {
		context.startActivity(getDetailsIntent(context, list, pos, nextUrl));
	}

	/**
	 * Deletes files recursively but leaves every directory in place. The count includes files
	 * whose delete() failed.
	 */
	public static int clearFolder(File file) {
		int count = 0;
		if (file != null && file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						count += clearFolder(f);
					} else {
						f.delete();
						count++;
					}
				}
			}
		}
		return count;
	}

	public static void toastNotify(Context context) {
		toastNotify(context, Settings.getToastFromConfig(context));
	}

	public static void toastSetUrl(Context context) {
		if (LoveApplication.current() != null && LoveApplication.current().api2Index != null && LoveApplication.current().api2Index.more != null) {
			LoveNotifyReceiver.setUrl(context, LoveApplication.current().api2Index.more.notification);
		}
	}

	/**
	 * The URL is set first so the receiver has it when the alarm fires. The alarm repeats every 60
	 * minutes starting 5 minutes from now, and turning it off cancels the matching pending intent.
	 */
	public static void toastNotify(Context context, boolean on) {

		toastSetUrl(context);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intentRequest = new Intent("com.nordebex.wallpaper.notification.request");
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action. am.cancel still
		// matches it because matching compares intents, not instances.
		PendingIntent piRequest = PendingIntent.getBroadcast(context, 0, intentRequest, PendingIntent.FLAG_CANCEL_CURRENT);

		if (on) {
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 60 * 1000, 60 * 60 * 1000, piRequest);

		} else {
			am.cancel(piRequest);
		}
	}

	/**
	 * The delimiter goes only between elements, so one element gives just its toString().
	 */
	public static String join(Collection<Object> array, String delimiter) {
		StringBuilder buffer = new StringBuilder();
		Iterator<Object> iter = array.iterator();
		while (iter.hasNext()) {
			buffer.append(iter.next().toString());
			if (iter.hasNext()) {
				buffer.append(delimiter);
			}
		}

		return buffer.toString();
	}

	/**
	 * A null array gives "". The delimiter goes only between elements.
	 */
	public static String join(Object[] array, String delimiter) {
		if (array == null) {
			return "";
		}
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			buffer.append(array[i].toString());
			if (i < array.length - 1) {
				buffer.append(delimiter);
			}
		}
		return buffer.toString();
	}

	/**
	 * copy closes both streams on success. closeQuietly in finally covers the failure paths, and
	 * closing an already closed stream does no harm here.
	 */
	public static boolean saveContent(Context context, Uri uri, File file) {
		InputStream stream = null;
		try {
			ContentResolver cr = context.getContentResolver();
			stream = cr.openInputStream(uri);
			if (stream != null) {
				FileOutputStream output = new FileOutputStream(file);
				boolean copy = copy(stream, output);
				output.close();
				stream.close();
				return copy;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(stream);
		}
		return false;
	}

	/**
	 * Closes both streams through their buffered wrappers, so callers must not reuse source or
	 * target. The loop ends when read returns 0 or -1, and any exception gives false.
	 */
	public static boolean copy(InputStream source, OutputStream target) {
		boolean result = false;
		try {
			BufferedInputStream bis = new BufferedInputStream(source);
			BufferedOutputStream bos = new BufferedOutputStream(target);

			byte[] buf = new byte[8192];
			int len;
			while ((len = bis.read(buf)) > 0) {
				bos.write(buf, 0, len);
			}
			bos.flush();
			bos.close();
			bis.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * When alreadywrite is false and the target already has content, nothing is copied and the
	 * result is true. Copying a file onto itself is refused and gives false, without deleting it.
	 * Any existing target is deleted before the copy.
	 */
	public static boolean copy(File file, File taget, boolean alreadywrite) {
		boolean result = false;
		if (alreadywrite || taget.length() <= 0) {
			InputStream stream = null;
			FileOutputStream fos = null;
			try {
				if (!file.equals(taget)) {
					if (taget.exists()) {
						taget.delete();
					}

					stream = new FileInputStream(file);

					BufferedInputStream bis = new BufferedInputStream(stream);

					fos = new FileOutputStream(taget);

					BufferedOutputStream bos = new BufferedOutputStream(fos);

					byte[] buf = new byte[8192];

					int len;

					while ((len = bis.read(buf)) > 0) {
						bos.write(buf, 0, len);
					}

					bos.flush();

					bos.close();

					fos.close();

					bis.close();

					stream.close();

					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(fos);
				closeQuietly(stream);
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * 执行一个命令并返回执行结果
	 */
	public static String run(String cmd) {
		// Standard output is read fully before waitFor, so a chatty command cannot block on a full
		// pipe. Standard error is not read, and an IOException gives null.
		String res = null;
		try {
			Process proc = Runtime.getRuntime().exec(cmd);
			InputStream std = proc.getInputStream();
			res = inputStream2String(std);

			std.close();
			try {
				proc.waitFor();
			} catch (InterruptedException e) {
				proc.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Syncs a folder of welcome or ad images with a server list. Each image is stored under a name
	 * joining stime, etime, orientation (0 for shu, 1 for heng), size and number. Example: stime
	 * 100, etime 200, a shu of size 5000 and no number give "100,200,0,5000,0".
	 */
	private static void requestImage(final Context context, final String url, final File dir, final boolean isad) {
		AsyncTaskForBackground<Void, Void, Void> task = new AsyncTaskForBackground<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String html = HttpEx.requestHtml(url);
					List<Api2Welcome> lis = JSON.parseArray(html, Api2Welcome.class);
					if (lis != null) {
						if (dir != null && dir.exists() && dir.isDirectory()) {

							HashMap<String, String[]> li = new HashMap<String, String[]>();
							for (Api2Welcome i : lis) {
								String number = "0";
								if (stringHasContent(i.number)) {
									number = i.number;
								}

								if (i.shu != null) {
									// The key doubles as the file name. The array adds the image
									// URL, link and view at positions 5 to 7 for the download and
									// config steps.
									String taget = String.format("%s,%s,%s,%s,%s", String.valueOf(i.stime), String.valueOf(i.etime), "0", String.valueOf(i.shu.size), number);
									li.put(taget, new String[] { String.valueOf(i.stime), String.valueOf(i.etime), "0", String.valueOf(i.shu.size), number,
											String.valueOf(i.shu.url), i.link, i.view });
								}

								if (i.heng != null) {
									String taget = String.format("%s,%s,%s,%s,%s", String.valueOf(i.stime), String.valueOf(i.etime), "1", String.valueOf(i.heng.size), number);
									li.put(taget, new String[] { String.valueOf(i.stime), String.valueOf(i.etime), "1", String.valueOf(i.heng.size), number,
											String.valueOf(i.heng.url), i.link, i.view });
								}
							}

							File[] files = dir.listFiles();

							// 清除无效文件
							if (files != null) {
								// Subfolders are removed whole. A file whose first three fields
								// match an entry is kept only when size and number also match, and
								// its entry is then dropped from li so it is not downloaded again.
								// Every other file is deleted.
								for (File f : files) {
									if (f.isDirectory()) {
										CacheEx.deleteDir(f);
									} else {
										String[] keys = f.getName().split(",");
										// Names that do not split into exactly five
										// comma-separated parts cannot come from this scheme, so
										// they are deleted.
										if (keys.length == 5) {
											String[] c = null;

											for (Map.Entry<String, String[]> stringEntry : li.entrySet()) {

												String[] entry = stringEntry.getValue();

												if (entry[0].equals(keys[0]) && entry[1].equals(keys[1]) && entry[2].equals(keys[2])) {
													c = entry;
													break;
												}
											}

											if (c != null) {
												if (keys[3].equals(c[3]) && keys[4].equals(c[4])) {
													// When all five fields match, the file name equals
													// the map key, so this removes exactly the entry
													// that matched.
													li.remove(f.getName());
												} else {
													f.delete();
												}
											} else {
												f.delete();
											}
										} else {
											f.delete();
										}
									}
								}
							}

							LoveConfig infomap = null;
							if (isad) {
								infomap = new LoveConfig(context, "ad.config");
							}

							// li now holds only images still missing. Each is fetched fresh after
							// its cache entry is cleared, and the target is named with its key.
							for (Map.Entry<String, String[]> in : li.entrySet()) {
								String taget = in.getKey();
								String[] i = in.getValue();

								File file = new File(dir, taget);
								CacheEx.clearCache(i[5]);

								HttpEx.saveUrlToFile(i[5], file);
								if (i[6] != null && i[7] != null && infomap != null) {
									infomap.set(taget, new String[] { taget, i[6], i[7] });
								}
							}

							if (isad) {
								// The old ad.config file is deleted here. infomap, already loaded
								// in memory, is then pruned to keys whose files exist and saved
								// over it.
								File ad = new File(Folder.settings(), "ad.config");
								ad.delete();

								files = dir.listFiles();

								if (files != null) {
									HashMap<String, File> filemap = new HashMap<String, File>();
									for (File file : files) {
										filemap.put(file.getName(), file);
									}

									String[] storedKeys = infomap.keys();

									for (String key : storedKeys) {
										if (!filemap.containsKey(key)) {
											infomap.remove(key);
										}
									}

									// li holds only entries downloaded in this pass, so files kept
									// from before keep the link and view values already stored in
									// infomap.
									for (Map.Entry<String, File> stringFileEntry : filemap.entrySet()) {
										String key = stringFileEntry.getKey();
										if (li.containsKey(key)) {
											String[] i = li.get(key);
											infomap.set(key, new String[] { key, i[6], i[7] });
										}
									}

									infomap.save();

								}

							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};

		task.execute();
	}

	/**
	 * Resets the preview-ad counter before anything else, even when no download follows. Images
	 * missing from the preview folder are fetched, and ImageEx.handle2 deletes any file it cannot
	 * read as an image. The config is then rewritten to the current list.
	 */
	public static void requestPreviewAd(final Context context) {
		LoveApplication.current().adPreviewCount = 0;
		final Api2Index api = LoveApplication.current().api2Index;
		if (api != null && api.more != null && api.more.exchange_apps != null && Folder.root().exists()) {
			AsyncTaskForBackground<Void, Void, Void> task = new AsyncTaskForBackground<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					String json = HttpEx.requestHtml(api.more.exchange_apps);
					Api2ExchangeApp[] load = JsonEx.parse(json, Api2ExchangeApp[].class);
					File dir = Folder.adPreview();
					if (load != null && dir.exists()) {

						for (Api2ExchangeApp app : load) {
							File file = new File(dir, app.key());
							if (file.exists() == false) {
								HttpEx.saveUrlToFile(app.image, file);
								ImageInfo info = ImageEx.handle2(file);
								if (info == null) {
									file.delete();
								}
							}
						}

						// 写入广告
						LoveConfig config = new LoveConfig(context, "ad.preview.config", false);
						config.clear();
						for (Api2ExchangeApp app : load) {
							config.set(app.key(), app);
						}
						config.save();

						// 删除过期文件
						File[] files = dir.listFiles();
						if (files != null) {
							// D is cast to long before multiplying, because 30 days in
							// milliseconds exceeds the int range. Files not modified for 30 days
							// are deleted, including ones still listed.
							long exdata = System.currentTimeMillis() - (long) Common.D * 30;
							for (File f : files) {
								if (f.exists() && f.lastModified() < exdata) {
									f.delete();
								}
							}
						}
					}
					return null;
				}
			};

			task.execute();
		}
	}

	public static void requestAdimage(final Context context) {
		Api2Index api = LoveApplication.current().api2Index;
		if (api != null && api.more != null && api.more.advert_welcome != null && Folder.root().exists()) {
			requestImage(context, api.more.advert_welcome, Folder.ad(), true);
		}
	}

	public static void requestLoadimage(final Context context) {
		Api2Index api = LoveApplication.current().api2Index;
		if (api != null && api.more != null && api.more.loadimage != null && Folder.root().exists()) {
			requestImage(context, api.more.loadimage, Folder.load(), false);
		}
	}

	/**
	 * The interval comes from SettingsAutoChangeFragment in minutes and is scaled to milliseconds
	 * by M. "ChangeInt", default true, enables the night skip in refFormatNowDate.
	 */
	public static void autochange(final Context context) {
		SharedPreferences shared = context.getSharedPreferences(Wallpaper.sharedName, Context.MODE_PRIVATE);
		boolean change = shared.getBoolean("ChangeInt", true);
		long span = SettingsAutoChangeFragment.getTimeForConfig(context, shared) * M;
		long beginTime = refFormatNowDate(context, change, span);
		setup(context, beginTime, span);
	}

	/**
	 * The existing alarm is always cancelled first, so a non-positive start or span simply turns
	 * auto change off.
	 */
	public static void setup(Context context, long begin_time, long span) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent("com.nordebex.wallpaper.AUTO_CHANGE"), 0);
		if (begin_time > 0 && span > 0) {
			alarmManager.cancel(pending);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, begin_time, span, pending);
		} else {
			alarmManager.cancel(pending);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static long refFormatNowDate(Context context, boolean sleep, long add) {
		if (add == 0) {
			return 0;
		}

		long result = 0;
		Calendar cal = Calendar.getInstance();
		long time1 = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long time = cal.getTimeInMillis();

		// 从零点起按间隔推进到当前时间之后的第一个时刻
		while (time < time1) {
			// result tracks the last step taken. If now is exactly midnight the loop never runs
			// and 0 comes back.
			time += add;
			result = time;
		}

		// When sleep is set, a slot strictly between 02:00 and 07:00 today moves to 07:00 (the
		// variable named eight holds 07:00). A slot that rolled past midnight is compared against
		// today's window, so it is never moved.
		if (sleep) {
			cal.set(Calendar.HOUR_OF_DAY, 2);
			long two = cal.getTimeInMillis();
			cal.set(Calendar.HOUR_OF_DAY, 7);
			long eight = cal.getTimeInMillis();
			if (result > two && result < eight) {
				result = eight;
			}
		}

		return result;
	}

	/**
	 * Scales to the given width at the source aspect ratio, draws into an RGB_565 bitmap and
	 * encodes it as JPEG quality 75. Example: 1080x1920 at width 150 gives height 150 * 1920 /
	 * 1080 = 266. Any exception gives null.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, int width, boolean needRecycle) {
		int srcWidth = bmp.getWidth();
		int srcHeight = bmp.getHeight();
		int height = width * srcHeight / srcWidth;
		try {
			Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(target);
			canvas.drawBitmap(bmp, new Rect(0, 0, srcWidth, srcHeight), new Rect(0, 0, width, height), null);
			if (needRecycle) {
				bmp.recycle();
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			target.compress(Bitmap.CompressFormat.JPEG, 75, output);
			target.recycle();
			byte[] bs = output.toByteArray();
			output.close();
			return bs;
		} catch (Exception e) {
		}
		return null;
	}

	// 向微信注册App
	public static boolean registerWeixin(Context context) {
		// Registration is attempted only when the WeChat app is installed, because &&
		// short-circuits.
		IWXAPI wxapi = getWeixin(context);
		return wxapi.isWXAppInstalled() && wxapi.registerApp(APP_ID);
	}

	public static boolean testWeixin(Context context) {
		IWXAPI wxapi = getWeixin(context);
		return wxapi.isWXAppInstalled();
	}

	public static IWXAPI getWeixin(Context context) {
		return WXAPIFactory.createWXAPI(context, APP_ID, true);
	}

	/**
	 * Actually creates and deletes a randomly named file, so a folder that reports canWrite but
	 * rejects writes still fails.
	 */
	public static boolean testFolderCanWrite(File folder) {
		try {
			File temp = new File(folder, UUID.randomUUID().toString());

			if (folder.isDirectory() && folder.canWrite() && temp.createNewFile() && temp.delete()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * CacheEx.testDisk runs off the main thread, and an error toast appears only when it reports
	 * false.
	 */
	public static void testSdCard(final Context context) {
		new AsyncTaskForBackground<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return CacheEx.testDisk();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result == false) {
					showMessage(context, R.string.error_io);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Each search starts one character past the last match, so overlapping matches are all styled.
	 * For example "aa" in "aaa" styles ranges starting at 0 and 1.
	 */
	public static void setTextViewTextForSpecialStyle(TextView textView, String source, String[] highLight, int color) {

		SpannableStringBuilder style = new SpannableStringBuilder(source);
		for (String high : highLight) {
			int pos = -1;
			do {
				pos = source.indexOf(high, pos + 1);
				if (pos >= 0) {
					style.setSpan(new ForegroundColorSpan(color), pos, pos + high.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			} while (pos >= 0);
		}
		textView.setText(style);
	}

	public static boolean stringHasContent(CharSequence api) {
		return !stringIsEmpty(api);
	}

	public static boolean stringIsEmpty(CharSequence api) {
		return TextUtils.isEmpty(api);
	}

	/**
	 * OnComplete receives the echo type shown: 2 for the toast, 1 for the dialog.
	 */
	public interface OnEchoComplete extends EventListener {
		public void OnComplete(int type);
	}

	public static boolean showEcho(Context context, Api2Base base) {
		return showEcho(context, base, null);
	}

	/**
	 * A non-empty echo_message is shown either as a long toast (type 2) or as a dialog (type 1).
	 * The return value tells callers a message was shown so they can skip their own. The callback
	 * fires at once for the toast, but only on the OK button for the dialog.
	 */
	public static boolean showEcho(Context context, Api2Base base, final OnEchoComplete complete) {
		if (context != null && base != null) {
			try {
				if (base.echo_message != null && !stringIsEmpty(base.echo_message.data)) {
					if (base.echo_message.type == 2) {
						Toast.makeText(context, base.echo_message.data, Toast.LENGTH_LONG).show();
						if (complete != null) {
							complete.OnComplete(2);
						}
						return true;
					} else if (base.echo_message.type == 1) {
						Common.alert(context).setTitle(R.string.app_name).setMessage(base.echo_message.data).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (complete != null) {
									complete.OnComplete(1);
								}
							}
						}).create().show();
						return true;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	public static boolean handleApiReuslt(Context context, Api2Result result) {
		return handleApiReuslt(context, result, null, null);
	}

	/**
	 * Returns true only when state is 0 and no server echo was shown. On failure the first
	 * non-empty of error, info and the caller's failed text is shown. A null result shows the
	 * network-failure message.
	 */
	public static boolean handleApiReuslt(Context context, Api2Result result, String succeed, String failed) {
		if (result != null) {
			if (!showEcho(context, result)) {
				if (result.state == 0) {
					if (stringHasContent(succeed)) {
						showMessage(context, succeed);
					}
					return true;
				} else {
					if (stringHasContent(result.error)) {
						showMessage(context, result.error);
					} else if (stringHasContent(result.info)) {
						showMessage(context, result.info);
					} else if (stringHasContent(failed)) {
						showMessage(context, failed);
					}
				}
			}
		} else {
			showMessage(context, R.string.networkfail);
		}
		return false;
	}

	/**
	 * Compares only the last two host labels with mainHost, so any subdomain matches. For example,
	 * a host "a.b.c" is compared as "b.c". Parse failures and hosts with fewer than two labels
	 * give false.
	 */
	public static boolean IsSameHost(String url) {
		try {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			if (host != null) {
				String[] hosts = host.split("\\.");
				if (hosts.length >= 2 && Common.mainHost.equalsIgnoreCase(hosts[hosts.length - 2] + "." + hosts[hosts.length - 1])) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 集合转换成数组
	 */
	public static <T> T[] toArray(Collection<T> contents, Class<T> cls) {
		// Array.newInstance creates a real array of cls, which a plain cast from Object[] could
		// not give.
		int s = contents.size();
		@SuppressWarnings("unchecked") T[] newArray = (T[]) Array.newInstance(cls, s);
		Iterator<T> iter = contents.iterator();

		for (int i = 0; iter.hasNext() && i < s; i++) {
			newArray[i] = iter.next();
		}
		return newArray;
	}

	/**
	 * Delegates to isInstalledPackage with the package name com.android.vending.
	 */
	public static boolean hasGooglePlay(Context context) {
		return isInstalledPackage(context, "com.android.vending");
	}

	/**
	 * A missing package throws NameNotFoundException, which is logged and reported as false.
	 */
	public static boolean isInstalledPackage(Context context, String pkg) {
		boolean result = false;
		try {
			if (context.getPackageManager().getPackageInfo(pkg, 0) != null) {
				result = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Called when the user picks the plain download entry, or directly when there is nothing else
	 * to offer.
	 */
	public interface ClickToEvent extends EventListener {
		abstract public void OnDownLoad();
	}

	/**
	 * Entry 0 of the menu is always the download action. Each later entry has a matching row in
	 * cls holding link, kind, analyze URL and app name, so a choice which maps to cls.get(which -
	 * 1). With no store or app links, the dialog is skipped and OnDownLoad is called directly.
	 */
	public static void clickto(final Context context, Api2Item item, final ClickToEvent event) {
		if (item.clickto != null && item.clickto.length > 0) {
			List<String> menu = new ArrayList<String>();
			final List<String[]> cls = new ArrayList<String[]>();

			menu.add(context.getResources().getString(R.string.ad_download_pic));

			for (Api2Clickto click : item.clickto) {
				if (click.apps != null) {
					if (stringHasContent(click.apps.android_store)) {
						String title = click.apps.title;
						if (stringIsEmpty(title)) {
							title = context.getResources().getString(R.string.ad_open_with_store, click.apps.name);
						}
						menu.add(title);
						cls.add(new String[] { click.apps.android_store, "android_store", click.analyze, click.apps.name });
					}
					if (stringHasContent(click.apps.android_app)) {
						String title = click.apps.title;
						if (stringIsEmpty(title)) {
							title = context.getResources().getString(R.string.ad_open_with_browser, click.apps.name);
						}
						menu.add(title);
						cls.add(new String[] { click.apps.android_app, "android_app", click.analyze, click.apps.name });
					}
				}
			}

			if (menu.size() > 1) {
				AlertDialog.Builder alert = Common.alert(context);
				alert.setTitle(R.string.ad_download);
				alert.setItems(Common.toArray(menu, String.class), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							if (event != null) {
								event.OnDownLoad();
							}
						} else {
							// A store link opens the package page through a market: URI. Any other
							// link is installed as an APK when its path ends in ".apk", and is
							// otherwise shown in HelpActivity.
							String[] clickto = cls.get(which - 1);
							if ("android_store".equalsIgnoreCase(clickto[1])) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								Uri content_url = Uri.parse(String.format("market://details?id=%s", clickto[0]));
								intent.setData(content_url);
								context.startActivity(intent);
							} else {
								try {
									Uri uri = Uri.parse(clickto[0]);
									if (uri.getPath().toLowerCase().endsWith(".apk")) {
										Common.InstallApk(context, clickto[0], clickto[3]);
									} else {
										Intent intent = new Intent(context, HelpActivity.class);
										intent.putExtra("url", clickto[0]);
										if (Common.stringHasContent(clickto[3])) {
											intent.putExtra("name", clickto[3]);
										}
										intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										context.startActivity(intent);
									}
								} catch (Exception e) {

								}
							}

							// Every non-download choice posts a tracking request with the link
							// kind and the Wi-Fi MAC to that entry's analyze URL.
							TreeMap<String, String> map = new TreeMap<String, String>();
							map.put("key", clickto[1]);
							map.put("mac", Common.getWifiMac(context));

							HttpEx.post(clickto[2], map);
						}
					}
				});
				AlertDialog dialog = alert.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();

			} else {
				if (event != null) {
					event.OnDownLoad();
				}
			}
		} else {
			if (event != null) {
				event.OnDownLoad();
			}
		}
	}

	/**
	 * Unlike clickto, no download entry comes first, so menu and cls stay index-aligned and which
	 * is used directly. The urls entries add named links beside the store and app ones, and
	 * nothing is shown when the menu ends up empty.
	 */
	public static void clicktoMore(final Context context, Api2Clickto[] item) {
		if (item != null && item.length > 0) {

			List<String> menu = new ArrayList<String>();
			final List<AdsData> cls = new ArrayList<AdsData>();

			for (Api2Clickto click : item) {
				if (click.apps != null) {
					if (stringHasContent(click.apps.android_store)) {
						String title = click.apps.title;
						if (stringIsEmpty(title)) {
							title = context.getResources().getString(R.string.ad_open_with_store, click.apps.name);
						}
						menu.add(title);
						cls.add(new AdsData("android_store", "android_store", click.apps.android_store, click.analyze, click.apps.from, click.apps.name));
					}
					if (stringHasContent(click.apps.android_app)) {
						String title = click.apps.title;
						if (stringIsEmpty(title)) {
							title = context.getResources().getString(R.string.ad_open_with_browser, click.apps.name);
						}
						menu.add(title);
						cls.add(new AdsData("android_app", "android_app", click.apps.android_app, click.analyze, click.apps.from, click.apps.name));
					}

				}

				if (click.urls != null) {
					for (Api2ClicktoApps urls : click.urls) {
						if (stringHasContent(urls.link)) {
							menu.add(urls.name);
							cls.add(new AdsData(urls.name, urls.key, urls.link, click.analyze, urls.from, null));
						}
					}
				}
			}

			AlertDialog.Builder alert = Common.alert(context);
			alert.setTitle(R.string.ad_more);

			if (menu.size() > 0) {
				alert.setItems(Common.toArray(menu, String.class), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clickto(context, cls.get(which));
					}
				});

				AlertDialog dialog = alert.create();
				dialog.getWindow().setWindowAnimations(R.style.ad_alert_dialog_animation);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}

		}
	}

	public static void clickto(final Context context, AdsData clickto) {
		// Only the "android_store" key opens a market URI. Every other key, including those from
		// urls entries, opens link in HelpActivity. Either way a tracking post follows.
		if ("android_store".equalsIgnoreCase(clickto.key)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri content_url = Uri.parse(String.format("market://details?id=%s", clickto.link));
			intent.setData(content_url);
			context.startActivity(intent);
		} else {
			Intent intent = new Intent(context, HelpActivity.class);
			intent.putExtra("url", clickto.link);
			if (stringHasContent(clickto.title)) {
				intent.putExtra("name", clickto.title);
			}
			context.startActivity(intent);
		}

		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("key", clickto.key);
		map.put("mac", Common.getWifiMac(context));

		HttpEx.post(clickto.analyze, map);
	}

	/**
	 * Shows the number-search dialog only when the index has loaded, since search reads its URL
	 * template from api2Index. The keyboard request is posted so it runs after the field is
	 * attached to the window.
	 */
	public static void searchNo(final Context context) {

		if (LoveApplication.current().api2Index != null) {

			final MessageDialog dialog = new MessageDialog(context);
			dialog.setContentView(R.layout.dialog_number);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			final EditText txKey = (EditText) dialog.findViewById(R.id.txKey);
			txKey.post(new Runnable() {

				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(txKey, InputMethodManager.SHOW_IMPLICIT);
				}
			});

			dialog.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					txKey.setText(null);
				}
			});

			dialog.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					String key = txKey.getEditableText().toString().trim();
					search(context, key, null);
				}
			});

			txKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						dialog.cancel();
						String key = txKey.getEditableText().toString().trim();
						search(context, key, null);
					}
					// Returning false lets the default editor action handling continue after the
					// search starts.
					return false;
				}
			});

		}
	}

	/**
	 * onSearching fires before the request. onSearched fires after the response is handled,
	 * whatever the outcome.
	 */
	public interface OnSearchNumberListener extends EventListener {
		public void onSearching();

		public void onSearched();
	}

	public static void search(final Context context, String key, final OnSearchNumberListener listener) {
		if (key != null && key.length() > 0) {
			try {
				// "{id}" in the server template is replaced with the encoded key. If the index or
				// its template is missing, the exception is logged and neither listener method
				// runs.
				String url = LoveApplication.current().api2Index.more.number_download.replace("{id}", Uri.encode(key));

				if (listener != null) {
					listener.onSearching();
				}

				JsonEx.parseUrlAsync(url, Api2List.class, new JsonEx.OnJsonParsedListener<Api2List>() {

					@Override
					public void OnJsonParsed(String url, Api2List result) {
						// Type "list" opens TagActivity with the same URL. Any other type opens
						// the preview on result.data through the shared "data" dictionary. A null
						// result or missing type shows the empty-search message.
						if (result != null && result.type != null) {
							if (result.type.equals("list")) {
								Intent intent = new Intent(context, TagActivity.class);
								intent.putExtra("url", url);
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								context.startActivity(intent);
							} else {
								Intent intent = new Intent(context, PreviewInfoActivity.class);
								intent.putExtra("index", 0);
								LoveApplication.current().putDictionary("data", Arrays.asList(result.data));
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								context.startActivity(intent);
							}
						} else {
							Common.showMessage(context, R.string.search_id_empty);
						}

						if (listener != null) {
							listener.onSearched();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * onStart runs after the chosen step and loop settings are saved.
	 */
	public interface OnAskFilmListener extends EventListener {
		public void onStart();
	}

	/**
	 * The gallery offers step values 3 to 20 and starts at the saved value, default 5. Both values
	 * are saved only when button1 is pressed, and a dismissed dialog changes nothing.
	 */
	public static void askFilm(final Activity context, final OnAskFilmListener listener) {
		int step = getConfig(context, "film_step", 5);
		boolean loop = getConfig(context, "film_loop", true);
		final MessageDialog md = new MessageDialog(context);
		md.setContentView(R.layout.film_settings);
		final Gallery gallery = (Gallery) md.findViewById(R.id.gallery1);

		ArrayList<Integer> data = new ArrayList<Integer>();
		for (int i = 3; i <= 20; i++) {
			data.add(i);
		}

		FilmAdapter sa = new FilmAdapter(context, data);
		gallery.setUnselectedAlpha(0.2f);
		gallery.setAdapter(sa);
		gallery.setSelection(data.indexOf(step));
		gallery.setSpacing(10);
		final CheckBox check = (CheckBox) md.findViewById(R.id.checkbox1);
		check.setChecked(loop);
		md.show();

		md.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setConfig(context, "film_step", (Integer) gallery.getSelectedItem());
				setConfig(context, "film_loop", check.isChecked());

				md.cancel();

				if (listener != null) {
					listener.onStart();
				}
			}
		});
	}

	// 递归设置指定类型子视图的可见性，返回设置的数量
	public static int setVis(ViewGroup vg, Class<? extends View> cls, int vis) {
		// Matches the exact class only, so subclasses are skipped. Matching groups are still
		// searched, and nested matches add to the count.
		int result = 0;
		int count = vg.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = vg.getChildAt(i);
			if (v.getClass() == cls) {
				v.setVisibility(vis);
				result++;
			}
			if (v instanceof ViewGroup) {
				result += setVis((ViewGroup) v, cls, vis);
			}
		}
		return result;
	}

	@SuppressLint("NewApi")
	public static AlertDialog.Builder alert(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new AlertDialog.Builder(context, R.style.AppTheme_AlertDialog) : new AlertDialog.Builder(context);
	}

	/**
	 * 将字符串写到指定文件中
	 */
	public static boolean writeStringToFile(File file, String content) {
		// Writes with the platform default charset and replaces any existing content. false on any
		// exception or error.
		try {
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(content);
			osw.flush();
			osw.close();
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 复制asserts文件夹里面的预装壁纸和缓存
	 */
	public static void copyPreinstallToSave(Context context) {
		// One-shot: the "Preinstall.Wallpaper" flag is cleared after both asset folders,
		// wallpaper/save and wallpaper/include, are copied into same-named folders under
		// Folder.root(). A single file that fails is skipped, but an IOException from listing
		// stops the run with the flag unset, so it is retried next time.
		try {

			SharedPreferences sp = context.getSharedPreferences("Configuration", Context.MODE_PRIVATE);
			if (!sp.getBoolean("Preinstall.Wallpaper", true)) {
				return;
			}

			AssetManager assets = context.getAssets();

			String[] paths = new String[] { "save", "include" };

			for (String p : paths) {
				String path = String.format("wallpaper/%s", p);
				String[] files = assets.list(path);
				byte[] buf = new byte[1024];
				for (String file : files) {
					if (!stringIsEmpty(file)) {
						InputStream is = null;
						FileOutputStream fos = null;
						try {
							is = assets.open(String.format("%s/%s", path, file));

							BufferedInputStream bis = new BufferedInputStream(is);

							fos = new FileOutputStream(new File(Folder.get(Folder.root(), p), file));

							BufferedOutputStream bos = new BufferedOutputStream(fos);

							int len;

							while ((len = bis.read(buf)) > 0) {
								bos.write(buf, 0, len);
							}

							bos.flush();

							bos.close();

							fos.close();

							bis.close();

							is.close();

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							closeQuietly(fos);
							closeQuietly(is);
						}
					}
				}
			}
			sp.edit().putBoolean("Preinstall.Wallpaper", false).apply();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes c when non-null. A failing close is logged rather than thrown, so finally blocks can
	 * call it unconditionally.
	 */
	static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the decoded text and the number of bytes read. The bytes are decoded with the
	 * platform default charset. Any error gives null, and the input stream is always closed.
	 */
	public static Pair<String, Integer> stream2string(InputStream is) {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(is);
			OutputStream os = null;
			try {
				os = new ByteArrayOutputStream();

				byte[] buffer = new byte[8192];

				int len;

				int sum = 0;

				while ((len = bis.read(buffer)) > 0) {
					os.write(buffer, 0, len);
					sum += len;
				}

				os.flush();

				String html = os.toString();
				return new Pair<String, Integer>(html, sum);

			} catch (Exception | Error e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (Exception | Error e2) {
						e2.printStackTrace();
					}
				}
			}
			return null;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception | Error e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Every line, the last one included, gets a trailing "\n", and \r\n endings become \n:
	 * "a\r\nb" gives "a\nb\n". Closing the reader closes is as well.
	 */
	public static String inputStream2String(InputStream is) {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
			br.close();
			isr.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same line handling as inputStream2String, but read from a file. A missing file or read error
	 * gives null.
	 */
	public static String readFileToString(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
			br.close();
			isr.close();
			fis.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Children are changed before the view itself. A null view is ignored.
	 */
	public static void enableViewTree(View v, boolean enable) {
		if (v instanceof ViewGroup) {
			int count = ((ViewGroup) v).getChildCount();
			for (int i = 0; i < count; i++) {
				Common.enableViewTree(((ViewGroup) v).getChildAt(i), enable);
			}
		}
		if (v != null) {
			v.setEnabled(enable);
		}
	}

	/**
	 * Runs only with the boot workaround on, in mode 2 or 3, and when no live wallpaper is active.
	 * It re-applies last.jpg from app storage at screen size, or asks for a random wallpaper when
	 * that file is missing.
	 */
	public static void restoreWallpaper(Context context) {
		if (Settings.getBootHack(context)) {
			int mode = Settings.getWallpaperMode(context);
			if (mode == 2 || mode == 3) {
				WallpaperManager wall = WallpaperManager.getInstance(context);
				if (wall.getWallpaperInfo() == null) {
					try {
						File file = new File(context.getFilesDir(), "last.jpg");
						if (file.exists()) {
							Size display = Common.getPixels(context, true);
							wall.suggestDesiredDimensions(display.x, display.y);
							FileInputStream fis = new FileInputStream(file);
							try {
								wall.setStream(fis);
							} finally {
								fis.close();
							}
						} else {
							Wallpaper.Create(context).setWallpaperByRandomAsync(null, false, false);
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 从Uri获得文件路径
	 */
	public static String getFileFromUri(Activity activity, Uri uri) {
		// file URIs give their path directly. content URIs are copied into a cache file first so
		// callers get a real path. Other schemes and any failure give null.
		String sourcePath = null;
		try {
			if (uri != null) {
				String scheme = uri.getScheme();
				if (scheme != null) {
					if (scheme.equalsIgnoreCase("file")) {
						sourcePath = uri.getPath();
					} else if (scheme.equalsIgnoreCase("content")) {
						File temp = CacheEx.requestFile(uri.toString());
						if (Common.saveContent(activity, uri, temp)) {
							sourcePath = temp.getPath();
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return sourcePath;
	}

	/**
	 * Empty URLs are ignored. The name extra is added only when non-empty.
	 */
	public static void goWeb(Context context, String url, CharSequence name) {
		if (!stringIsEmpty(url)) {
			Intent intent = new Intent(context, HelpActivity.class);
			intent.putExtra("url", url);
			if (Common.stringHasContent(name)) {
				intent.putExtra("name", name);
			}
			context.startActivity(intent);
		}
	}

	/**
	 * Uses the same launcher-style intent as createShortcut, so an existing task is brought
	 * forward rather than duplicated.
	 */
	public static void launchLoveWallpaper(Context context) {
		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(intent);
	}

	/**
	 * The separator goes only between items. An empty list gives "".
	 */
	public static String stringJoin(String sp, List<String> array) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.size(); i++) {
			builder.append(array.get(i));
			if (i < array.size() - 1) {
				builder.append(sp);
			}
		}
		return builder.toString();
	}

	public static String stringJoin(String sp, String... array) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			builder.append(array[i]);
			if (i < array.length - 1) {
				builder.append(sp);
			}
		}
		return builder.toString();
	}

	/**
	 * Maps the server's color keys to their drawable resource ids. Keys are matched exactly.
	 */
	public static HashMap<String, Integer> getSelectionColors() {

		HashMap<String, Integer> colors = new HashMap<String, Integer>();

		colors.put("chengse", R.drawable.color_chengse);
		colors.put("baise", R.drawable.color_color_baise);
		colors.put("duocai", R.drawable.color_duocai);
		colors.put("fense", R.drawable.color_fense);
		colors.put("heibai", R.drawable.color_heibai);
		colors.put("heise", R.drawable.color_heise);
		colors.put("hongse", R.drawable.color_hongse);
		colors.put("huangse", R.drawable.color_huangse);
		colors.put("lanse", R.drawable.color_lanse);
		colors.put("lvse", R.drawable.color_lvse);
		colors.put("qingse", R.drawable.color_qingse);
		colors.put("quanse", R.drawable.color_quanse);
		colors.put("zise", R.drawable.color_zise);
		colors.put("zongse", R.drawable.color_zongse);

		return colors;
	}

	/**
	 * The image toast shows first, and the activity finishes 100 ms later on the main thread.
	 */
	public static void finishActiivyWithToast(final Activity activity) {
		Toast toast = new Toast(activity);
		ImageView image = new ImageView(activity);
		image.setImageResource(R.drawable.return_left);
		toast.setView(image);

		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
		new Handler(activity.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				activity.finish();
			}
		}, 100);
	}

	/**
	 * A close fling must be mostly horizontal (horizontal speed above twice the vertical), move
	 * right by more than a fifth of rule.x, and drift vertically less than an eighth of rule.y.
	 * Example: with rule 1080x1920 it needs dx > 216 and |dy| < 240.
	 */
	public static boolean flingCloseWithX(MotionEvent e1, MotionEvent e2, float x, float y, Size rule) {
		// 快速关闭
		return Math.abs(x) > Math.abs(y) * 2 && e2.getX() - e1.getX() > rule.x / 5 && Math.abs(e2.getY() - e1.getY()) < rule.y / 8;
	}

	/**
	 * The vertical twin of flingCloseWithX: downward travel above rule.y / 8, sideways drift under
	 * rule.x / 5, and speed mostly vertical. Null events give false.
	 */
	public static boolean flingCloseWithY(MotionEvent e1, MotionEvent e2, float x, float y, Size rule) {
		// 快速关闭
		try {
			return e1 != null && e2 != null && Math.abs(y) > Math.abs(x) * 2 && e2.getY() - e1.getY() > rule.y / 8 && Math.abs(e2.getX() - e1.getX()) < rule.x / 5;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Euclidean distance between the two events' first pointers, e.g. offsets 3 and 4 give 5.
	 */
	public static float spacing(MotionEvent event, MotionEvent event2) {
		float x = event.getX() - event2.getX();
		float y = event.getY() - event2.getY();
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 回到顶部
	 */
	public static boolean scrollViewIfFind(View view) {
		// The scrollable types are tested before AbsListView and ViewGroup, because they are also
		// ViewGroups and would otherwise be searched as plain containers. For other groups the
		// search goes depth-first and stops at the first child subtree that scrolls.
		boolean result = false;
		if (view != null) {
			if (view instanceof RecyclerView) {
				((RecyclerView) view).scrollToPosition(0);
				result = true;
			} else if (view instanceof ScrollView) {
				((ScrollView) view).scrollTo(0, 0);
				result = true;
			} else if (view instanceof StaggeredGridView) {
				((StaggeredGridView) view).resetToTop();
				result = true;
			} else if (view instanceof AbsListView) {
				((AbsListView) view).setSelection(0);
				result = true;
			} else if (view instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) view;
				int count = parent.getChildCount();
				for (int i = 0; i < count; i++) {
					if (scrollViewIfFind(parent.getChildAt(i))) {
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * true only when a focused view exists and the input method reports that it hid the keyboard.
	 */
	public static boolean hideSoftInput(Activity activity) {
		boolean result = false;
		if (activity != null) {
			View focus = activity.getCurrentFocus();
			if (focus != null) {
				result = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		return result;
	}

	/**
	 * When MimeTypeMap finds no extension, everything after the last '.' is used instead. A URL
	 * with no dot comes back whole, because lastIndexOf gives -1 and substring starts at 0.
	 */
	public static String getExtensionFromUrl(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (Common.stringIsEmpty(extension)) {
			extension = url.substring(url.lastIndexOf('.') + 1);
		}

		return extension;
	}

	/**
	 * Empty extensions give null without querying MimeTypeMap.
	 */
	public static String getMimeFromExtension(String extension) {
		return (Common.stringHasContent(extension)) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
	}

	public static String getMimeFromUrl(String url) {
		String extension = getExtensionFromUrl(url);
		return getMimeFromExtension(extension);

	}

	/**
	 * Asks the media scanner to index this single file through a broadcast.
	 */
	public static void scanImageFileToLibrary(Context context, File file) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	public static void goDiy(final Context context, final File file, final int group_id) {
		goDiy(context, file, group_id, -1);
	}

	/**
	 * sp_level -1 means unknown. When the index is loaded, it is fetched from the phone_studio
	 * endpoint with the calling screen marked busy, and a failed fetch passes -1 through.
	 */
	public static void goDiy(final Context context, final File file, final int group_id, final int sp_level) {

		if (sp_level == -1 && LoveApplication.current().api2Index != null) {
			if (context instanceof BaseActivity) {
				((BaseActivity) context).setBusy(true);
			}
			JsonEx.parseUrlAsync(LoveApplication.current().api2Index.more.phone_studio, Api2Diy.class, new JsonEx.OnJsonParsedListener<Api2Diy>() {

				@Override
				public void OnJsonParsed(String url, Api2Diy diy) {
					if (context instanceof BaseActivity) {
						((BaseActivity) context).setBusy(false);
					}
					goDiy2(context, file, group_id, diy != null ? diy.sp_level : sp_level);
				}
			});
		} else {
			goDiy2(context, file, group_id, sp_level);
		}
	}

	/**
	 * uid is the signed-in user id when OAuth is available, and otherwise the device UUID.
	 * group_id and sp_level are added only when they carry a real value.
	 */
	private static void goDiy2(final Context context, final File file, final int group_id, final int sp_level) {
		Intent intent = new Intent(context, com.dradetor.api.activity.MainActivity.class);
		intent.putExtra("uri", Uri.fromFile(file));
		if (group_id > 0) {
			intent.putExtra("group_id", group_id);
		}

		if (OAuth.current().available()) {
			intent.putExtra("uid", String.valueOf(OAuth.current().oAuth().user_id));
		} else {
			intent.putExtra("uid", UuidHelper.getUUID(context));
		}

		if (sp_level >= 0) {
			intent.putExtra("sp_level", sp_level);
		}
		context.startActivity(intent);
	}

	/**
	 * True only for the types added to SupportList in the static block.
	 */
	public static boolean supportAppType(String type) {
		return SupportList.contains(type);
	}

	/**
	 * checks is changed in place by the multi-choice listener, and the OK button passes the final
	 * state to setRingtone2. Only the first option starts checked. The neutral button plays the
	 * file through whatever viewer handles its MIME type.
	 */
	public static Dialog setRingtone(final Context context, final File file) {
		final String[] titles = { "来电", "短信", "闹钟" };
		final boolean[] checks = { true, false, false };

		AlertDialog result = alert(context).setMultiChoiceItems(titles, checks, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checks[which] = isChecked;
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setRingtone2(context, file, checks);
			}
		}).setNeutralButton("播放", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String mime = Common.getMimeFromUrl(file.getPath());
				context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}).setNegativeButton("取消", null).setTitle(String.format("设置『%s』为：", file.getName())).create();

		result.show();
		return result;
	}

	/**
	 * Any existing media row with this path is deleted first, so the insert does not create a
	 * duplicate. Each checked type then points its system default at the new row. Errors,
	 * including missing write permission, are swallowed without a message.
	 */
	public static void setRingtone2(Context context, File file, boolean[] state) {

		try {

			ContentResolver resolver = context.getContentResolver();

			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });

			ContentValues values = new ContentValues();

			values.put(MediaStore.MediaColumns.DATA, file.getPath());
			values.put(MediaStore.MediaColumns.TITLE, file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeFromUrl(file.getPath()));

			values.put(MediaStore.Audio.Media.IS_RINGTONE, state[0]);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, state[1]);
			values.put(MediaStore.Audio.Media.IS_ALARM, state[2]);
			values.put(MediaStore.Audio.Media.IS_MUSIC, true);

			Uri newUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			if (state[0]) {
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
			}
			if (state[1]) {
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, newUri);
			}

			if (state[2]) {
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri);
			}

			showMessage(context, String.format("设置铃声『%s』成功", file.getName()));
		} catch (Exception e) {

		}
	}

	/**
	 * 判断时间相差
	 */
	public static boolean timeSpan(long time1, long time2, long span) {
		// True when the two times are at least span apart in either direction. Example: 10,000 and
		// 4,000 with span 6,000 give true.
		return Math.abs(time1 - time2) >= span;
	}

	@SuppressLint("NewApi")
	public static void scanFile(Context context, String... files) {
		try {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		} catch (Exception | Error e) {
			try {
				MediaScannerConnection.scanFile(context, files, null, null);
			} catch (Exception | Error e2) {
			}

		}
	}

	/**
	 * Full paths of the entries. A missing folder, a non-directory or an empty folder gives an
	 * empty array, never null.
	 */
	public static String[] listFiles(File folder) {
		File[] files = folder.listFiles();
		if (files != null && files.length > 0) {
			String[] ss = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				ss[i] = files[i].getPath();
			}
			return ss;
		}
		return new String[0];
	}

	/**
	 * succeed is false when the list could not be loaded, and no navigation happens then.
	 */
	public interface GoPreviewListener extends EventListener {
		public void onComplete(boolean succeed);
	}

	/**
	 * Looks for the item whose key matches and opens the preview there. When the key is absent,
	 * the loop ends with i equal to the length, and both that and the no-key case start at index
	 * 0. The listener hears the outcome before the activity starts.
	 */
	public static void goPreview(final Context context, String url, final String key, final GoPreviewListener listener) {
		JsonEx.parseUrlAsync(url, Api2List.class, new JsonEx.OnJsonParsedListener<Api2List>() {

			@Override
			public void OnJsonParsed(String url, Api2List list) {
				if (listener != null) {
					listener.onComplete(list != null);
				}
				if (list != null) {
					int i = -1;
					if (Common.stringHasContent(key)) {
						while (++i < list.data.length) {
							if (list.data[i].key.equals(key)) {
								break;
							}
						}
					}
					if (i < 0 || i >= list.data.length) {
						i = 0;
					}

					LoveApplication.current().putDictionary("data", Arrays.asList(list.data));
					Intent intent = new Intent(context, PreviewInfoActivity.class);
					intent.putExtra("index", i);
					intent.putExtra("url", list.link.next);
					context.startActivity(intent);
				}
			}
		});
	}

	/**
	 * True only when the active live wallpaper is this app's LockWallpaper service. Errors give
	 * false.
	 */
	public static boolean isServiceEnable(Context context) {
		try {
			WallpaperManager wm = WallpaperManager.getInstance(context);
			WallpaperInfo info = wm.getWallpaperInfo();
			if (info != null && info.getServiceName().equals(LockWallpaper.class.getName())) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Posts notification id 0, replacing any earlier one, when no live wallpaper runs or the
	 * running one belongs to another package. Tapping it launches cls.
	 */
	public static void notifyDisable(Context context, Class<?> cls, int tip) {
		WallpaperManager wm = WallpaperManager.getInstance(context);
		WallpaperInfo wallpaperInfo = wm.getWallpaperInfo();
		if (wallpaperInfo == null || !context.getPackageName().equals(wallpaperInfo.getPackageName())) {
			Notification notification = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.logo).setTicker(context.getString(R.string.app_name)).setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, cls).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), PendingIntent.FLAG_UPDATE_CURRENT))
					.setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(tip)).build();
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(0, notification);
		}
	}

	/**
	 * The "desktop.wallpaper" key uses the wall raw resource and the stored wallpaper size. Every
	 * other key uses the lock resource and the orientation-corrected screen size. The backing file
	 * is the key's name under app storage.
	 */
	public static Bitmap loadBitmap(Context context, Bitmap old, String key) {
		int id = R.raw.lock;
		Size size;
		if ("desktop.wallpaper".equals(key)) {
			id = R.raw.wall;
			size = Common.getWallpaperSize(context);
		} else {
			size = Common.getPixels(context, true);
		}

		return loadBitmap(context, old, new File(context.getFilesDir(), key), size, id);
	}

	/**
	 * old is recycled before anything else, so callers must drop their reference to it. If the
	 * file is missing or unreadable, the raw default is scaled and centered to size, saved as JPEG
	 * quality 92, and then decoded. If that also fails, a copy of the current system wallpaper is
	 * returned, or null.
	 */
	public static Bitmap loadBitmap(Context context, Bitmap old, File file, Size size, int def) {
		try {

			// 回收之前的图片资源
			if (old != null && !old.isRecycled()) {
				old.recycle();
			}

			ImageInfo info = ImageEx.handle(file);

			// 从raw创建
			if (info == null && size != null) {

				InputStream stream = context.getResources().openRawResource(def);

				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inDither = true;
				op.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// Subsampling targets about 2048 pixels: for size 720x1280, min(2048 / 720, 2048 /
				// 1280) = min(2, 1) = 1, so no subsampling. Integer division makes any size over
				// 1024 on either side give 1 or 0.
				int sample = Math.min(1024 * 2 / size.x, 1024 * 2 / size.y);
				if (sample > 1) {
					op.inSampleSize = sample;
				}
				Bitmap bmp = BitmapFactory.decodeStream(stream, null, op);
				stream.close();

				Bitmap target = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
				Size src = new Size(bmp.getWidth(), bmp.getHeight());

				float ratio = size.calculateRatio(src);

				Matrix matrix = new Matrix();
				matrix.setScale(ratio, ratio);
				matrix.preTranslate(-src.centerX(), -src.centerY());
				matrix.postTranslate(size.centerX(), size.centerY());

				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				new Canvas(target).drawBitmap(bmp, matrix, paint);
				bmp.recycle();

				FileOutputStream fos = new FileOutputStream(file);
				target.compress(Bitmap.CompressFormat.JPEG, 92, fos);
				fos.close();
				target.recycle();
			}

			info = ImageEx.handle(file);

			// 从文件解析
			if (info != null) {

				Size imageSize = new Size(info.width, info.height);
				// The ratio truncated to int becomes inSampleSize. When size is null, the
				// orientation-corrected screen size is used instead.
				float ratio = imageSize.calculateRatio(size == null ? Common.getPixels(context, true) : size);

				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inSampleSize = (int) ratio;
				op.inDither = true;
				op.inPreferredConfig = Bitmap.Config.ARGB_8888;

				if (file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), op);
					if (bitmap != null) {
						return bitmap;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			WallpaperManager manager = WallpaperManager.getInstance(context);
			if (manager.getDrawable() != null) {
				return Bitmap.createBitmap(((BitmapDrawable) manager.getDrawable()).getBitmap());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Clears the welcome pages, the API response cache, the saved source history and the file
	 * caches. The file cleanup is started asynchronously, so it may still be running when this
	 * returns.
	 */
	public static void clearAllCache(Context context) {
		WelPage.clear();
		SharedPreferences dataCache = context.getSharedPreferences("DataCache", Context.MODE_PRIVATE);
		dataCache.edit().clear().apply();
		LoveConfig.delete(context, "setup.source.history");
		CacheEx.clearAllCacheAsync(context, null, true);
	}

	/**
	 * 获取当前进程名称
	 */
	public static String currentAppName(Context context) {
		// Looks up this process's own name by its pid. A match is not always found, so "" can come
		// back.
		return getAppNameByPID(context, android.os.Process.myPid());
	}

	/**
	 * Scans the running processes for pid. No match gives "".
	 */
	public static String getAppNameByPID(Context context, int pid) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {

			if (processInfo.pid == pid) {
				return processInfo.processName;
			}
		}

		return "";
	}

	// 通过第三方分享图片
	public static void shareByLocalApp(Context context, File file, String summary) {
		// Shares the file as an image stream with summary as text, through a chooser so the user
		// picks the target app.
		Intent share_intent = new Intent();
		share_intent.setAction(Intent.ACTION_SEND);
		share_intent.putExtra(Intent.EXTRA_TEXT, summary);
		share_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		share_intent.setType("image/*");
		context.startActivity(Intent.createChooser(share_intent, "请选择分享壁纸方式"));
	}

	/**
	 * Splits seconds into seconds, minutes, hours, 30-day months' days, months and years, dropping
	 * zero parts. Example: 3661 gives 1 second, then 61 / 60 gives 1 minute, then 1 / 60 gives 1
	 * hour, so the text reads 1 hour 1 minute 1 second. 3600 shows only the hour, and 0 shows zero
	 * seconds.
	 */
	public static String second2String(int second) {

		int[] us = new int[] { 60, 60, 24, 30, 12 };
		String[] uns = new String[] { "秒", "分", "小时", "天", "月", "年" };

		if (second == 0) {
			return String.format("%1$d%2$s", second, uns[0]);
		}

		String r = "";
		for (int i = 0; i < us.length; i++) {
			int u = us[i];
			if (second % u != 0) {
				r = String.format("%1$d%2$s%3$s", second % u, uns[i], r);
			}

			second /= u;

			if (second == 0) {
				break;
			}
		}
		if (second > 0) {
			r = String.format("%1$d%2$s%3$s", second, uns[uns.length - 1], r);
		}
		return r;
	}

	/**
	 * Scales to fit inside w x h while keeping the aspect ratio. Example: 2000x1000 into 500x500
	 * uses min(0.25, 0.5) = 0.25 and gives 500x250.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = (float) w / width;
		float scaleHeight = (float) h / height;
		float r = Math.min(scaleWidht, scaleHeight);
		matrix.postScale(r, r);
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return newbmp;
	}

	/**
	 * Formats the platform can decode are subsampled by the longer side over minWidth, e.g.
	 * 4000x3000 with minWidth 1000 gives inSampleSize 4. WebP goes through the native decoder
	 * instead. Other formats, unreadable files or any exception or error give null.
	 */
	public static Bitmap readFile(String path, int minWidth) throws FileNotFoundException {
		Bitmap bitmap = null;

		try {
			ImageInfo inf = ImageEx.handle2(path);
			if (inf != null) {
				File file = new File(path);
				if (inf.isSupportNativeDecode()) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					opt.inSampleSize = Math.max(inf.width, inf.height) / minWidth;
					FileInputStream in = new FileInputStream(file);
					try {
						bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in), null, opt);
					} finally {
						in.close();
					}
				} else if (inf.isWebP()) {
					FileInputStream fis = new FileInputStream(path);
					// 格式4为带透明通道的WebP
					try {
						bitmap = WebP.webpToBitmap(fis, (inf.format == 4));
					} finally {
						fis.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 将Map转换为UrlData
	 */
	public static String mapToUrlData(Map<String, String> map) {
		// Values are URI-encoded but keys are not. The trailing '&' is removed, so {a: "x y"}
		// gives "a=x%20y", and an empty map gives "".
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			buf.append(entry.getKey()).append('=').append(Uri.encode(entry.getValue())).append('&');
		}
		if (buf.length() > 0) {
			buf.setLength(buf.length() - 1);
		}
		return buf.toString();
	}

	/**
	 * Calls every public no-argument getter whose name starts with "get" or "is", inherited ones
	 * included. Simple values are stored as strings, and anything else is converted recursively.
	 * "get" is stripped from the key while "is" stays, so getName becomes "Name" and isVip stays
	 * "isVip". Getters that throw are logged and left out.
	 */
	public static JSONObject reflect(Object c) {
		JSONObject map = new JSONObject();
		for (Method method : c.getClass().getMethods()) {
			final String name = method.getName();
			if (name.startsWith("get") || name.startsWith("is")) {
				try {

					Object obj = method.invoke(c);

					if (obj instanceof String || obj instanceof Integer || obj instanceof Boolean || obj instanceof Long || obj instanceof Double || obj instanceof Float) {
						map.put(name.substring(name.startsWith("get") ? 3 : 0), String.valueOf(obj));
					} else {
						map.put(name.substring(name.startsWith("get") ? 3 : 0), reflect(obj));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	/**
	 * 初始化api的监听接口
	 */
	public interface OnInitApiListener {
		/**
		 * Both callbacks are delivered on the main thread through the initApi handler. OnInitApi
		 * receives the home JSON, or null.
		 */
		public void OnInitApi(String result);

		public void onProgress(String message);
	}

	// 更新事件的监听接口
	public interface UpdateListener extends EventListener {
		/**
		 * Called only when a version reply was parsed, with whether it is newer than the installed
		 * build.
		 */
		abstract public void OnFinish(boolean newer);
	}

	public interface OnFinashListener extends EventListener {
		public void OnFinash();
	}

}
