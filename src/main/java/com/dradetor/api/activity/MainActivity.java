/*
 * Hosts the case-customization screen: it takes an image Uri from its launching Intent, then after
 * 300 ms opens DiyResource to pick a phone model with its cover, back and mask images. The
 * picker's result (request 0) builds a DiyModel in diyView from cached files plus the decoded user
 * image and enables payBtn. payBtn opens Pay, whose result (request 1) starts an upload through
 * httpUtil. HttpUtil calls loadResult on the UI thread, and parser sends a broadcast limited to
 * this app's package, then closes the screen on success.
 */
package com.dradetor.api.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetor.api.R;
import com.dradetor.api.loader.HttpUtil;
import com.dradetor.api.loader.JsonParse;
import com.dradetor.api.v3.library.ImageCache;
import com.dradetor.api.v3.view.DiyModel;
import com.dradetor.api.v3.view.DiyView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener, HttpUtil.loadFinishListener {

	private HttpUtil httpUtil = new HttpUtil();
	private ProgressDialog dialog;
	private DiyView diyView;
	private ImageButton payBtn;
	/**
	 * Model id from the picker's "MId" extra. It stays null until a model is chosen, which decides
	 * whether a cancelled picker closes this screen, and it must parse as an int when uploading.
	 */
	private String typeId;
	private String price;
	private String model;
	private Uri uri;
	private Intent backup;
	private int group_id;
	private int sale_price;
	private int sale_coupon;
	private String sale_message;
	private static final int MAXWIDTH = 1200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);
		init();

		Bundle b = getIntent().getExtras();
		uri = b.getParcelable("uri");

		// 团购订单
		group_id = b.getInt("group_id", 0);
		sale_coupon = b.getInt("sale_coupon", 0);
		sale_message = b.getString("sale_message");

		if (uri != null) {
			// 图片Uri成功获取，延迟300ms再进行机型分类的加载
			final Timer timer = new Timer();
			// The Timer runs on its own thread, so it only posts message 0 and the handler calls
			// loadResource on the UI thread; cancelling ends the timer thread after its single
			// run.
			timer.schedule(new TimerTask() {
				public void run() {
					handler.sendEmptyMessage(0);
					timer.cancel();
				}
			}, 300);
		} else {
			// Uri获取失败，友好提示
			Toast.makeText(this, "图片不能为空请选择图片！", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	/*
	 * 初始化
	 */
	private void init() {
		diyView = (DiyView) findViewById(R.id.diyView);
		payBtn = (ImageButton) findViewById(R.id.payBtn);
		findViewById(R.id.loadBtn).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.about).setOnClickListener(this);
		httpUtil.setLoadFinishListener(this);
		dialog = new ProgressDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("正在提交,请稍等...");
		payBtn.setOnClickListener(this);
		payBtn.setEnabled(false);
	}

	/*
	 * 资源加载
	 */
	private void loadResource(boolean autoSel) {
		Intent intent = new Intent(this, DiyResource.class);
		intent.putExtra("autoSelect", autoSel);
		intent.putExtra("sale_coupon", sale_coupon);// 传递coupon
		this.startActivityForResult(intent, 0);
		this.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	/*
	 * 支付
	 */
	private void pay() {
		Intent intent = new Intent(this, Pay.class);
		// Sale extras go to Pay only when both values are positive, and sale_message is added only
		// when the launcher supplied one.
		if (sale_price > 0 && sale_coupon > 0) {
			intent.putExtra("sale_price", sale_price);
			intent.putExtra("sale_coupon", sale_coupon);

			if (sale_message != null) {
				intent.putExtra("sale_message", sale_message);
			}
		}
		this.startActivityForResult(intent, 1);
		this.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	/*
	 * 准备上传
	 */
	private void prepareUpLoad(Intent intent) {
		dialog.show();
		Bundle bundle = intent.getExtras();
		String userInfo = bundle.getString("userInfo");
		// 团购商品的价格，特殊处理
		String price = this.price;
		// Example: Price "99" with sale_coupon 10 gives sale_price 99 and sends "89"; with coupon
		// 0 it sends "99", the same as the listed price.
		if (sale_price > 0) {
			price = String.valueOf(sale_price - sale_coupon);
		}
		String orderInfo = JsonParse.packDiyOrder(price);
		
		// copy(..., false) makes a separate immutable bitmap of the full decorated image for the
		// upload thread to compress, while bm1 is a thumbnail requested at 400 by 400.
		Bitmap bm0 = diyView.getDiyModel().decorateImage(true);
		bm0=bm0.copy(bm0.getConfig(), false);
		Bitmap bm1 = diyView.getDiyModel().getThumbImage(400, 400);

		backup = new Intent("com.nordebex.wallpaper.diy");
		backup.setPackage(getPackageName());
		backup.putExtra("userInfo", userInfo);
		backup.putExtra("orderInfo", orderInfo);
		backup.putExtra("typeId", typeId);
		backup.putExtra("model", model);
		if(group_id>0){
			backup.putExtra("group_id", group_id);
		}
		// Integer.valueOf throws NumberFormatException if typeId is not a decimal integer. The
		// progress dialog shown above is dismissed only in loadResult.
		httpUtil.uploadDiyOrder(userInfo, Integer.valueOf(typeId), bm0, bm1,
				orderInfo);
	}

	/*
	 * 解码原始图片
	 */
	private Bitmap decodeImage(Uri uri) {
		Bitmap bmp = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();

			float scale = 0;
			if (options.outWidth > MAXWIDTH || options.outHeight > MAXWIDTH) {
				float ws = (float) options.outWidth / MAXWIDTH;
				float hs = (float) options.outHeight / MAXWIDTH;
				scale = Math.max(ws, hs);
			}

			options.inJustDecodeBounds = false;
			// Adding 0.5 rounds the ratio: a 3000x2000 image gives ws 2.5, hs about 1.67, scale
			// 2.5 and sample size 3. Images within 1200 keep scale 0, which decodes at full size.
			options.inSampleSize = (int) (0.5f + scale);
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			is = getContentResolver().openInputStream(uri);
			bmp = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.loadBtn) {
			loadResource(false);
		} else if (v.getId() == R.id.payBtn) {
			pay();
		} else if (v.getId() == R.id.back) {
			MainActivity.this.finish();
		} else if (v.getId() == R.id.about) {
			startActivity(new Intent(this, About.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The picker returned nothing and no model was ever chosen, so the screen closes 300 ms
		// later through handler message 1. Once typeId is set, cancelling a re-opened picker keeps
		// the current design.
		if (requestCode == 0 && data == null && typeId == null) {
			// 资源选择页面没有返回数据，且尚未选定机型，安全退出
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					handler.sendEmptyMessage(1);// 退出该Activity
					timer.cancel();
				}
			}, 300);
		}
		
		if (requestCode == 0 && data != null) {
			diyProcess(data);

		} else if (requestCode == 1 && data != null) {
			prepareUpLoad(data);
		}
	}

	/*
	 * diy操作
	 */
	private void diyProcess(Intent data) {
		Bundle b = data.getExtras();
		typeId = b.getString("MId");
		price = b.getString("Price");
		model = b.getString("Title");
		((TextView) findViewById(R.id.textView1)).setText(model);

		ArrayList<String> diyResUrlList = b.getStringArrayList("diyResUrlList");
		Bitmap cover = null;
		Bitmap back = null;
		Bitmap mask = null;
		ImageCache ic = ImageCache.getInstance();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// The list must hold at least three URLs, in the order cover, back, mask. A null path from
		// ImageCache is treated as not stored, and fewer than three entries throws.
		String pathKongTu = ic.getUrlFromSd(diyResUrlList.get(0));
		String pathBackTu = ic.getUrlFromSd(diyResUrlList.get(1));
		String pathMaskTu = ic.getUrlFromSd(diyResUrlList.get(2));

		if (ic.getEnable() && pathKongTu != null) {
			cover = BitmapFactory.decodeFile(pathKongTu, opts);
		}
		if (ic.getEnable() && pathBackTu != null) {
			back = BitmapFactory.decodeFile(pathBackTu);
		}
		if (ic.getEnable() && pathMaskTu != null) {
			mask = BitmapFactory.decodeFile(pathMaskTu, opts);
		}

		// All three layers are required. If any path is null, ImageCache is not enabled or a
		// decode fails, the else branch deletes the image cache on a background thread.
		if (cover != null && back != null && mask != null) {// 资源加载完毕
			diyView.setDiyModel(new DiyModel(back, mask, cover));
			Bitmap bmp = decodeImage(uri);// 解码用户图片
			if (bmp != null) {// 图片解码成功，可以预览
				diyView.getDiyModel().setBitmap(bmp);
				payBtn.setEnabled(true);// 使能支付
			}
			final SharedPreferences sp = getSharedPreferences("tips",
					Context.MODE_PRIVATE);
			final int num = sp.getInt("num", 0);
			// The stored count starts at 0 and rises by one per showing, so tips appear on the
			// first three loads (0, 1, 2) and stop once it reads 3.
			if (num != 3) {
				payBtn.postDelayed(new Runnable() {
					public void run() {
						showTips();
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt("num", num + 1);
						editor.commit();
					}
				}, 800);
			}
			try {
				// If Price is not an int, sale_price keeps its earlier value (0 at first).
				sale_price = Integer.parseInt(price);// 记录当前实际价格，进行团购判断
			} catch (NumberFormatException e) {
			}
		} else {// 缓存错误，清理缓存
			Toast.makeText(this, "资源加载错误，请重新尝试!", Toast.LENGTH_LONG).show();
			clearCache();
		}
	}

	/*
	 * 清理缓存
	 */
	private void clearCache() {
		new Thread(new Runnable() {
			public void run() {
				ImageCache.deleteCacheFromSd();
			}
		}).start();
	}

	private void showTips() {
		try {
			View v = LayoutInflater.from(this)
					.inflate(R.layout.user_help, null);
			final PopupWindow pw = new PopupWindow(v, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			pw.setBackgroundDrawable(new BitmapDrawable());// 控制系统返回键
			pw.setOutsideTouchable(true);// 控制外部触摸
			pw.setFocusable(true);
			v.findViewById(R.id.tips).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							pw.dismiss();
						}
					});
			pw.setAnimationStyle(R.style.PopupAnimation);
			pw.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
			pw.update();
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	@Override
	public void loadResult(String result, int operation) {
		dialog.dismiss();
		// A failed upload or a null body only shows a toast: no broadcast is sent and the screen
		// stays open.
		if (operation == HttpUtil.OPERATION_SUCCESS && result != null) {
			parser(result);
		} else {
			Toast.makeText(this, "抱歉,订单提交失败!",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void parser(String result) {
		boolean finish = false;
		try {
			JSONObject jsonobj = new JSONObject(result);
			// A true "result" also needs an "orderId" string. Without it, the success toast is
			// followed by the failure toast and finish stays false.
			if (jsonobj.getBoolean("result") == true) {
				Toast.makeText(this, "订单提交成功，谢谢您的购物", Toast.LENGTH_LONG).show();
				if (backup != null) {
					backup.putExtra("orderId", jsonobj.getString("orderId"));// 订单回传
				}
				finish = true;// 退出标识
			} else {
				Toast.makeText(this, jsonobj.getString("error"), Toast.LENGTH_LONG)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "抱歉,订单提交失败!",
					Toast.LENGTH_LONG).show();
		}

		// 通知
		if (backup != null) {
			// Sent whether the server accepted or rejected the order or replied with non-JSON;
			// only acceptance adds orderId.
			sendBroadcast(backup);
		}

		if (finish) {
			MainActivity.this.finish();
		}
	}

	/**
	 * Created with the activity on the UI thread, so its messages run there: 0 opens the picker
	 * with auto-select, 1 closes the screen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				loadResource(true);// 加载diy图片资源
			} else if (msg.what == 1) {
				finish();// 安全退出
			}
		}
	};
}
