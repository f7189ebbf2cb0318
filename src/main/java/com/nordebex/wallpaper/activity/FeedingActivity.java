/*
 * Lets the user write a feedback message with optional contact details and post it. Both fields
 * are kept as a draft in shared preferences. The draft is loaded on create, saved when back is
 * pressed or a send fails, and emptied by the clear button or a successful send. Sending runs
 * dopost on an AsyncTask against the "feedback" extra's address. show() then either finishes with
 * result code 24577 or offers a retry that runs the same task again. The message field is capped
 * at 500 characters, with a remaining-count label.
 */
package com.nordebex.wallpaper.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.UuidHelper;
import com.nordebex.wallpaper.model.Api2Result;
import com.nordebex.wallpaper.wallpaper.Wallpaper;
import com.umeng.analytics.MobclickAgent;

import java.util.TreeMap;

@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
public class FeedingActivity extends BaseActivity {

	private TextView textView1;
	private EditText editText1;
	private EditText editText2;
	// Last draft values, read from or written to preferences under their own names as keys.
	private String edittextofsuggesstion;
	private String edittextofconnection;
	private String feedbackUrl;
	private String strResult = null;
	
	private TextView clean;

	private SharedPreferences shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback);
		
		setTitle(R.string.feedback);
		MobclickAgent.onEvent(this, "105");
		
		shared = getSharedPreferences(Wallpaper.sharedName, MODE_PRIVATE);
		
		edittextofsuggesstion = shared.getString("edittextofsuggesstion", "");
		edittextofconnection = shared.getString("edittextofconnection", "");
		editText1 = (EditText) findViewById(R.id.editText1);
		editText2 = (EditText) findViewById(R.id.editText2);
		// The intent must carry extras with a "feedback" address, since getExtras() is
		// dereferenced directly.
		feedbackUrl = getIntent().getExtras().getString("feedback");
		textView1 = (TextView) findViewById(R.id.textViewofedit);
		editText1.setText(edittextofsuggesstion);
		editText2.setText(edittextofconnection);
		
		clean = (TextView) findViewById(R.id.clean);
		clean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText1.setText("");
				editText2.setText("");
				SharedPreferences.Editor editor = shared.edit();
				editor.putString("edittextofsuggesstion", "");
				editor.putString("edittextofconnection", "");
				// Clearing also empties the stored draft, so a later start shows empty fields.
				editor.apply();
			}
		});
		
		// The initial count comes from the loaded draft: a 20-character draft shows 480 followed
		// by the R.string.zi text.
		textView1.setText(500 - edittextofsuggesstion.length()+ getResources().getString(R.string.zi));
		editText1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int num = s.toString().length();
				// Take a paste that reaches 510 characters. The tail 500..510 is deleted, and
				// setText fires this watcher again with 500, whose else branch sets the count to
				// 0. The cursor is then moved to the end.
				if (num > 500) {
					s.delete(500, s.toString().length());
					editText1.setText(s);
					editText1.setSelection(editText1.getText().length());
				} else {
					String text = String.valueOf(500 - num) + getResources().getString(R.string.zi);
					textView1.setText(text);
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(0, 8193, 0, R.string.send).setIcon(R.drawable.send), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 8193) {
			// An empty message shows a notice and posts nothing; only the message field is
			// required.
			if (Common.stringHasContent(editText1.getText().toString())) {				
				setBusy(true);
				AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						// Runs the blocking post off the UI thread; onPostExecute passes the
						// outcome to show().
						return dopost(feedbackUrl);
					}
	
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						setBusy(false);
						show(result);
					}
				};
				task.execute();
			} else
				Common.showMessage(this, R.string.contentnotnull);
		}
		return super.onOptionsItemSelected(item);
	}
	
	public boolean dopost(String posturl) {
		// Any exception leaves this false, including a NullPointerException when parse yields
		// null, so show() treats it as a failure.
		boolean success = false;
		try {
			// The posted form holds the device uuid, app version, a fixed client_id, the trimmed
			// message and contact, and the network type as a number.
			TreeMap<String, String> data = new TreeMap<String, String>();
			data.put("uuid", UuidHelper.getUUID(this));
			data.put("version", Common.getAppVersion(this));
			data.put("client_id", "1001");
			data.put("content", editText1.getText().toString().trim());
			data.put("contact", editText2.getText().toString().trim());
			// 增加网络类型
			data.put("network", String.valueOf(Common.getNetworkType(this)));
			
			strResult = HttpEx.post(posturl, data);		
			// Success is a reply whose state is 0.
			if (JsonEx.parse(strResult, Api2Result.class).state == 0)
				success = true;
		} catch (Exception e) {
		}
		return success;
	}

	// 根据服务器返回结果进行相关UI的选择
	protected void show(boolean b) {
		SharedPreferences.Editor editor = shared.edit();
		// Current texts are read before the branch so that a failed send stores them as the draft.
		edittextofsuggesstion = editText1.getText().toString();
		edittextofconnection = editText2.getText().toString();
		if (b) {
			Common.showMessage(this, R.string.thanks);
			editor.putString("edittextofsuggesstion", "");
			editor.putString("edittextofconnection", "");
			editor.apply();
			// 24577 is the same result code the feedback chat screen sets after a change.
			setResult(24577);
			finish();
		} else {
			editor.putString("edittextofsuggesstion", edittextofsuggesstion);
			editor.putString("edittextofconnection", edittextofconnection);
			editor.apply();
			showdialog();
		}
	}

	protected void showdialog() {
		AlertDialog.Builder ab = Common.alert(this);
		ab.setTitle(R.string.feedbackfail);
		ab.setMessage(R.string.networkfail);
		// Retry repeats the same post-and-show flow, so a further failure opens this dialog again.
		ab.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setBusy(true);
				AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						return dopost(feedbackUrl);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						setBusy(false);
						show(result);
					}
				};
				task.execute();
			}
		});
		
		ab.setNegativeButton(R.string.cancel, null);
		ab.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the current texts as the draft; returning super keeps the normal back
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SharedPreferences.Editor editor = shared.edit();
			edittextofsuggesstion = editText1.getText().toString();
			edittextofconnection = editText2.getText().toString();
			editor.putString("edittextofsuggesstion", edittextofsuggesstion);
			editor.putString("edittextofconnection", edittextofconnection);
			editor.apply();
		}
		return super.onKeyDown(keyCode, event);
	}
}
