/*
 * Collects a suggestion and a contact string and posts them as a URL-encoded form to the URL given
 * in the "feedback" extra, keeping unsent text as a draft in SharedPreferences. Drafts are loaded
 * into the two fields on create. They are saved again when back is pressed or a send fails, and
 * cleared when a send succeeds or the clear link is tapped. A send first shows a progress dialog
 * through showdialog(1), then runs dopost on an AsyncTask background thread. onPostExecute cancels
 * the dialog and passes the result to show(), which either finishes or offers a retry dialog.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.UuidHelper;
import com.nordebex.wallpaper.library.WallpaperHelper;
import com.nordebex.wallpaper.model.Api2Result;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FeedbackActivity extends Activity {
	/**
	 * editText1 is the required suggestion, capped at 500 characters; editText2 is the optional
	 * contact.
	 */
	private EditText editText1, editText2;
	private TextView textView1;
	private Button button1;
	private TextView clean;// 清除
	/**
	 * Replaced on every showdialog(1), and onPostExecute cancels whichever instance is current.
	 */
	private ProgressDialog pbdialog;
	private String strResult = null;
	private SharedPreferences shared;// 辅助存储
	private String edittextofsuggesstion;
	private String edittextofconnection;
	private String s1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);
		shared = getSharedPreferences(WallpaperHelper.sharedName, MODE_PRIVATE);
		// Both reads give null when no draft is stored.
		edittextofsuggesstion = shared.getString("edittextofsuggesstion", null);
		edittextofconnection = shared.getString("edittextofconnection", null);
		editText1 = (EditText) findViewById(R.id.editText1);
		editText2 = (EditText) findViewById(R.id.editText2);
		// s1 is the URL that every dopost call posts to.
		s1 = getIntent().getExtras().getString("feedback");
		button1 = (Button) findViewById(R.id.button1);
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
				// Storing null for a key removes it, so the next onCreate reads null.
				editor.putString("edittextofsuggesstion", null);
				editor.putString("edittextofconnection", null);
				editor.commit();

			}
		});
		editText1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// For example, 120 characters shows 380 remaining. Pasting up to 520 characters
				// deletes characters 500 to 519, and setText fires this watcher again with exactly
				// 500, which takes the else branch and shows 0.
				int num = s.toString().length();
				if (num > 500) {
					s.delete(500, s.toString().length());
					editText1.setText(s);
					// Moves the cursor to the end after the text was replaced.
					editText1.setSelection(editText1.getText().length());
				} else {
					textView1.setText((500 - num) + getResources().getString(R.string.zi));
				}
			}
		});

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text of only whitespace counts as empty; the contact field may be empty.
				if (!"".equals(editText1.getText().toString().trim())) {
					showdialog(1);
					AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							return dopost(s1);
						}

						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							// Cancels the progress dialog before show() can finish the activity or
							// open the failure dialog.
							pbdialog.cancel();
							show(result);
						}
					};
					at.execute();
				} else {
					Common.showMessage(FeedbackActivity.this, R.string.contentnotnull);
				}
			}
		});

	}

	// 执行httppost--建议
	public boolean dopost(String posturl) {
		// Returns true only for a reply whose state is 0. Any exception, including a silent
		// IOException, gives false.
		boolean result = false;
		// The form sends the fields uuid, version, client_id, content and contact, and content and
		// contact are trimmed.
		HttpPost httpRequest = new HttpPost(posturl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uuid", UuidHelper.getUUID(this)));
		params.add(new BasicNameValuePair("version", Common.getAppVersion(this)));
		params.add(new BasicNameValuePair("client_id", "1001"));
		params.add(new BasicNameValuePair("content", editText1.getText().toString().trim()));
		params.add(new BasicNameValuePair("contact", editText2.getText().toString().trim()));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// UTF-8 form encoding lets non-ASCII text reach the server intact.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse;
			httpResponse = httpClient.execute(httpRequest);
			strResult = EntityUtils.toString(httpResponse.getEntity());
			// Any state other than 0, or a null parse result, leaves result false.
			Api2Result reply = JsonEx.parse(strResult, Api2Result.class);
			if (reply != null && reply.state == 0) {
				result = true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
		} finally {
			// Each call creates its own client, so its connection manager is shut down on every
			// path, including exceptions.
			httpClient.getConnectionManager().shutdown();
		}
		return result;

	}

	/**
	 * On success it thanks the user, clears both drafts and finishes; on failure it saves the
	 * current text as the draft and opens the retry dialog.
	 */
	protected void show(boolean b) {
		SharedPreferences.Editor editor = shared.edit();
		edittextofsuggesstion = editText1.getText().toString();
		edittextofconnection = editText2.getText().toString();
		if (b) {
			Common.showMessage(this, R.string.thanks);
			editor.putString("edittextofsuggesstion", null);
			editor.putString("edittextofconnection", null);
			editor.commit();
			finish();
		} else {
			editor.putString("edittextofsuggesstion", edittextofsuggesstion);
			editor.putString("edittextofconnection", edittextofconnection);
			editor.commit();
			showdialog(0);
		}
	}

	/**
	 * Case 0 is the failure dialog with retry, case 1 is the progress dialog, and any other value
	 * does nothing.
	 */
	protected void showdialog(int i) {
		switch (i) {
		case 0:
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.feedbackfail);
			ab.setMessage(R.string.networkfail);
			ab.setPositiveButton(R.string.needtry, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retry repeats the send flow of button1 without the empty check, so a further
					// failure brings this dialog back through show(false).
					showdialog(1);
					AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {
							return dopost(s1);
						}

						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							pbdialog.cancel();
							show(result);
						}
					};
					at.execute();
				}
			});
			// Discard only dismisses the dialog; the draft was already saved by show(false).
			ab.setNegativeButton(R.string.crop_discard_text, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ab.create().show();
			break;
		case 1:
			pbdialog = new ProgressDialog(this);
			pbdialog.setMessage(getResources().getString(R.string.seeding));
			pbdialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SharedPreferences.Editor editor = shared.edit();// 修改字段名字时，这里也要跟着修改
			// Saves the current text even when it is empty, then lets the default back handling
			// run.
			edittextofsuggesstion = editText1.getText().toString();
			edittextofconnection = editText2.getText().toString();
			editor.putString("edittextofsuggesstion", edittextofsuggesstion);
			editor.putString("edittextofconnection", edittextofconnection);
			editor.commit();
		}
		return super.onKeyDown(keyCode, event);
	}
}
