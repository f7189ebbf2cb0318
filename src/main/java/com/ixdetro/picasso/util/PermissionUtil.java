/*
 * Checks runtime permissions for camera and external storage and asks the system for them when
 * missing. It also offers a dialog that sends the user to this app's system settings page. The
 * request methods return true only when the permission is already held. Otherwise they start an
 * asynchronous request with code 11 and return false, so the outcome must be read from the
 * activity's onRequestPermissionsResult.
 */
package com.ixdetro.picasso.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixdetro.picasso.dialog.CustomAlertDialog;
import com.ixdetro.util.LogUtil;
import com.nordebex.wallpaper.R;

public class PermissionUtil {
	private static final String tag = PermissionUtil.class.getSimpleName();

	/**
	 * Context must be an Activity when the permission is missing, since it is cast for the
	 * rationale check and the request; a granted permission returns before any cast.
	 */
	public static boolean requestCamera(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			LogUtil.i(tag, "granted user write storage permission");
			return true;
		} else {
			LogUtil.i(tag, "denied  user write storage permission");
			// Both branches issue the same request, so the rationale answer changes only the log
			// line.
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
				LogUtil.i(tag, "shouldShowRequestPermissionRationale");
				ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA},
						11);

			} else {
				LogUtil.i(tag, "showPermissionDialog");
				ActivityCompat.requestPermissions((Activity) context,
						new String[]{Manifest.permission.CAMERA},
						11);
			}
		}
		return false;
	}

	public static boolean requestWriteExternalStorage(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			LogUtil.i(tag, "granted user write storage permission");
			return true;
		} else {
			LogUtil.i(tag, "denied  user write storage permission");
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				LogUtil.i(tag, "shouldShowRequestPermissionRationale");
				ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						11);

			} else {
				LogUtil.i(tag, "showPermissionDialog");
				ActivityCompat.requestPermissions((Activity) context,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						11);
			}
		}
		return false;
	}

	private static final String PACKAGE_URL_SCHEME = "package:";

	/**
	 * The positive button opens the app settings page and the negative one only closes the dialog;
	 * neither reports back to the caller.
	 */
	public static void showPermissionDialog(final Context context) {

		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
		builder.setTitle(R.string.help_guide);
		builder.setMessage(R.string.permission_msg);

		builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showAppSettings(context);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private static void showAppSettings(Context context) {
		LogUtil.i(tag, "startAppSettings");
		try {
			Intent intent = new Intent(
					android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// The URI is package: followed by this app's package name, which the details settings
			// action uses to pick the app; a failure to start the activity is only logged.
			final Uri data = Uri.parse(PACKAGE_URL_SCHEME + context.getPackageName());
			intent.setData(data);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

}
