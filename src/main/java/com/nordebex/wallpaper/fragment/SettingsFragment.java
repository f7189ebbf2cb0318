/*
 * Builds a settings screen whose controls are filled from stored values read through Settings, and
 * sends every click to one onClick switch that flips or picks a value, writes it back and
 * refreshes the row's summary. Changing the storage folder runs a chain of static dialog steps.
 * move confirms the target folder. move1 asks whether to clear a non-empty target. move2 shows
 * progress while Folder.move works. move4 offers to delete the old folder, move5 does that
 * deletion off the UI thread, and move6 rescans media, broadcasts the change and calls the
 * listener.
 */
package com.nordebex.wallpaper.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.SettingsModeActivity;
import com.nordebex.wallpaper.controls.CheckPreference;
import com.nordebex.wallpaper.controls.DiskPreference;
import com.nordebex.wallpaper.controls.MessageDialog;
import com.nordebex.wallpaper.controls.SaveAsAlertDialog;
import com.nordebex.wallpaper.controls.TextPreference;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.Settings;
import com.nordebex.wallpaper.oauth.OAuth;

import java.io.File;
import java.util.EventListener;

/**
 * The fragment itself is the click listener for every preference row, so each new row needs both a
 * setOnClickListener call in onCreateView and a case in onClick.
 */
public class SettingsFragment extends BaseFragment implements OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// The activity title is set on every view creation, so it is restored when the fragment is
		// shown again.
		getActivity().setTitle(R.string.settings);
        // Inflating with a null parent means the root's layout parameters are not taken from the
        // container; the SuppressLint annotation covers that warning.
        View view = inflater.inflate(R.layout.fragment_settings, null);
        // 模式
        TextPreference mode = (TextPreference)view.findViewById(R.id.prefMode);
        String[] titles = getResources().getStringArray(R.array.settings_modes);
        // The stored mode is used directly as an index into settings_modes, so it must stay within
        // that array's range.
        mode.setSummary(titles[Settings.getWallpaperMode(getActivity())]);
        // The mode row is hidden whenever Common.isSmartisanOS() returns true, but it still gets
        // its summary and click listener.
        if(Common.isSmartisanOS()){
        	mode.setVisibility(View.GONE);
        }
        // 节省内存
        CheckPreference memory = (CheckPreference)view.findViewById(R.id.prefMemory);
        memory.setChecked(Settings.getMemoryFromConfig(getActivity()));
        // 原图
		TextPreference original = (TextPreference)view.findViewById(R.id.prefOriginal);
		String[] originals = getResources().getStringArray(R.array.settings_original_values);
		// Stored value 1 maps to entry 0 and any other value maps to entry 1. For example, stored
		// 0 shows originals[1].
		original.setSummary(originals[Settings.getWallpaperOriginal(getActivity()) == 1 ? 0 : 1]);
        // 屏幕
        TextPreference orientation = (TextPreference)view.findViewById(R.id.prefOrientation);
        String[] orientations = getResources().getStringArray(R.array.settings_orientation_values);
        // Unlike the original row, the stored orientation is used as the array index unchanged.
        orientation.setSummary(orientations[Settings.getOrientationFromConfig(getActivity())]);
        // The row is made visible only on API 11 and above. On older versions it keeps whatever
        // visibility the layout gives it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
        	orientation.setVisibility(View.VISIBLE);
        }
        
        //付费下载
        CheckPreference vip_download = (CheckPreference)view.findViewById(R.id.prefVipDownload);
        vip_download.setChecked(Settings.getWallpaperVipDownload(getActivity()));
        //关闭付费功能
        CheckPreference vip_app_close = (CheckPreference)view.findViewById(R.id.prefVipCloseFuncApp);
        vip_app_close.setChecked(Settings.getWallpaperVipCloseFuncApp(getActivity()));
        
        CheckPreference vip_ring_close = (CheckPreference)view.findViewById(R.id.prefVipCloseFuncRing);
        vip_ring_close.setChecked(Settings.getWallpaperVipCloseFuncRing(getActivity()));
        
        // 通知
        CheckPreference notify = (CheckPreference)view.findViewById(R.id.prefNotify);
        notify.setChecked(Settings.getToastFromConfig(getActivity()));
        // 显示状态栏
        CheckPreference statebar = (CheckPreference)view.findViewById(R.id.prefStateBar);
        statebar.setChecked(Settings.getFullFromConfig(getActivity()));
        CheckPreference boothack = (CheckPreference)view.findViewById(R.id.prefBootHack);
        boothack.setChecked(Settings.getBootHack(getActivity()));
        // 存储位置
        TextPreference path = (TextPreference)view.findViewById(R.id.prefPath);
    	// The summary is formatted from two paths, the save folder and the include folder. It is
    	// rebuilt the same way after a folder move.
    	path.setSummary(getString(R.string.settings_storage_path_fmt, 
    			Folder.save().getPath(), Folder.include().getPath()));
 	    // 绑定事件
	    notify.setOnClickListener(this);
        statebar.setOnClickListener(this);
		mode.setOnClickListener(this);
        memory.setOnClickListener(this);
    	path.setOnClickListener(this);
        original.setOnClickListener(this);
        vip_download.setOnClickListener(this);
        vip_app_close.setOnClickListener(this);
        vip_ring_close.setOnClickListener(this);
        boothack.setOnClickListener(this);
        orientation.setOnClickListener(this);
        return view;
	}
	
	@Override
	public void onClick(View view) {
		// Each case looks its row up again by id instead of keeping a field, so the rows are found
		// in the currently attached view.
		switch(view.getId()) {
			case R.id.prefOrientation:
				// The value is captured as final for the anonymous listener, and it is compared
				// against the tapped entry so that re-picking the current entry neither saves nor
				// shows the message.
				final int current = Settings.getOrientationFromConfig(getActivity());
				Common.alert(getActivity()).setTitle(R.string.settings_orientation)
					.setSingleChoiceItems(R.array.settings_orientation_values, 
							current, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									// The dialog closes on any tap, including a tap on the entry
									// that is already selected.
									dialogInterface.cancel();
									if(current != which) {
										Settings.setOrientationToConfig(getActivity(), which);
										String[] originals = getResources().getStringArray(R.array.settings_orientation_values);
										TextPreference original = (TextPreference)findViewById(R.id.prefOrientation);
										// The summary index equals the stored orientation value,
										// matching how onCreateView fills it.
										original.setSummary(originals[(which) ]);
										Common.showMessage(getActivity(), R.string.settings_next_effect);
									}
								}
							}
					)
					.setNegativeButton(R.string.cancel, null)
					.create().show();
				break;			
			case R.id.prefOriginal:
				// This uses the same stored-to-index mapping as onCreateView, so the preselected
				// radio matches the shown summary.
				final int current2 = Settings.getWallpaperOriginal(getActivity()) == 1 ? 0 : 1;
				Common.alert(getActivity()).setTitle(R.string.settings_original)
					.setSingleChoiceItems(R.array.settings_original_values, 
							current2, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.cancel();
									if(current2 != which){
										// The reverse mapping stores 1 for entry 0 and 0 for entry
										// 1. For example, picking entry 1 stores 0, and reading it
										// back on the next line gives summary index 1 again.
										Settings.setWallpaperOriginal(getActivity(), which == 1 ? 0 : 1);
										String[] originals = getResources().getStringArray(R.array.settings_original_values);
										TextPreference original = (TextPreference)findViewById(R.id.prefOriginal);
										original.setSummary(originals[Settings.getWallpaperOriginal(getActivity()) == 1 ? 0 : 1]);
										Common.showMessage(getActivity(), R.string.settings_next_effect);
									}
								}
							}
					)
					.setNegativeButton(R.string.cancel, null)
					.create().show();
				break;
			case R.id.prefStateBar:
				CheckPreference pref1 = (CheckPreference)findViewById(R.id.prefStateBar);
				// The check state is flipped first and then saved from isChecked(), so the stored
				// value is always the new state.
				pref1.setChecked(pref1.isChecked() ? false : true);
				Settings.setFullToConfig(getActivity(), pref1.isChecked());
				Common.showMessage(getActivity(), R.string.settings_next_effect);
				break;
			case R.id.prefNotify:
				CheckPreference pref2 = (CheckPreference)findViewById(R.id.prefNotify);
				pref2.setChecked(pref2.isChecked() ? false : true);
				Settings.setToastToConfig(getActivity(), pref2.isChecked());
				// toastNotify runs after the new flag is saved.
				Common.toastNotify(getActivity());
				break;
			case R.id.prefBootHack:
				CheckPreference pref3 = (CheckPreference)findViewById(R.id.prefBootHack);
				pref3.setChecked(pref3.isChecked() ? false : true);
				Settings.setBootHack(getActivity(), pref3.isChecked());
				break;
			case R.id.prefVipDownload:
				final CheckPreference pref4 = (CheckPreference)findViewById(R.id.prefVipDownload);
				// The flag flips and is saved only when loginVipAsk returns true. Otherwise the
				// checkbox and the stored value stay unchanged. The prompt text is a fixed prefix
				// joined to the row's label.
				boolean is_login=OAuth.current().loginVipAsk(getActivity(), 12289, "开启"+getString(R.string.settings_vip_download));
				if(is_login){
					pref4.setChecked(pref4.isChecked() ? false : true);
					Settings.setWallpaperVipDownload(getActivity(), pref4.isChecked());
				}
				break;
			case R.id.prefVipCloseFuncApp:
				final CheckPreference pref5 = (CheckPreference)findViewById(R.id.prefVipCloseFuncApp);
				// Same gate as the download row: nothing changes unless loginVipAsk returns true.
				boolean is_login_app=OAuth.current().loginVipAsk(getActivity(), 12289, "开启"+getString(R.string.settings_vip_close_func_app));
				if(is_login_app){
					pref5.setChecked(pref5.isChecked() ? false : true);
					Settings.setWallpaperVipCloseFuncApp(getActivity(), pref5.isChecked());
				}
				break;
			case R.id.prefVipCloseFuncRing:
				final CheckPreference pref6 = (CheckPreference)findViewById(R.id.prefVipCloseFuncRing);
				// Same gate again for the ring row.
				boolean is_login_ring=OAuth.current().loginVipAsk(getActivity(), 12289, "开启"+getString(R.string.settings_vip_close_func_ring));
				if(is_login_ring){
					pref6.setChecked(pref6.isChecked() ? false : true);
					Settings.setWallpaperVipCloseFuncRing(getActivity(), pref6.isChecked());
				}
				break;
			case R.id.prefMode:
				// The mode is edited in a separate activity, and the summary here is only set when
				// the view is created.
				Intent intent = new Intent(getActivity(), SettingsModeActivity.class);
				startActivity(intent);
				break;			
			case R.id.prefPath:
				// 更改存储路径
		        SaveAsAlertDialog saad = new SaveAsAlertDialog(getActivity());
		        // Choosing a subfolder is turned off for this picker.
		        saad.setEnableSelectSubFolder(false);
		        saad.setSureButtonText(R.string.select);
		        saad.setOnCompleteEvent(new SaveAsAlertDialog.CompleteEvent() {
					@Override
					public void Complete(SaveAsAlertDialog sender, File path) {
						// The chosen folder goes through the move dialog chain. The callback then
						// refreshes the path summary and the disk usage row.
						move(getActivity(), path, new OnMoveFolderListener() {
							@Override
							public void onComplete() {
								// Any exception while refreshing these rows is discarded, so a
								// failed refresh does not surface from the move chain.
								try {
									TextPreference path = (TextPreference)findViewById(R.id.prefPath);
								    path.setSummary(getString(R.string.settings_storage_path_fmt, 
								    	Folder.save().getPath(), Folder.include().getPath()));
								    DiskPreference disk = (DiskPreference)findViewById(R.id.prefDisk);
								    disk.refresh();
								} catch(Exception e) {}
							}
						});
					}
				});
				// Browsing starts at Folder.root().
				saad.showAlertDialog(Folder.root());
				break;
			case R.id.prefMemory:
				CheckPreference pref7 = (CheckPreference)findViewById(R.id.prefMemory);
				pref7.setChecked(pref7.isChecked() ? false : true);
				Settings.setMemoryToConfig(getActivity(), pref7.isChecked());
				// MainActivity.current(this).resetMemory() is called after the new value is saved.
				MainActivity.current(this).resetMemory();
				break;
		}
	}
	
	/**
	 * Builds the shared file_ready dialog with every optional text and checkbox hidden, so each
	 * step re-shows only what it needs. It cannot be cancelled by back or outside touch, so its
	 * buttons are the only way out.
	 */
	private static MessageDialog createMove(Context context, int title, int btn1, int btn2) {
		final MessageDialog dialog = new MessageDialog(context);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.file_ready);
		TextView txTitle = (TextView)dialog.findViewById(R.id.tvTitle);
		txTitle.setText(title);
		TextView tx1 = (TextView)dialog.findViewById(R.id.textView1);
		tx1.setVisibility(View.GONE);
		TextView tx2 = (TextView)dialog.findViewById(R.id.textView2);
		tx2.setVisibility(View.GONE);
		CheckBox cbCopy = (CheckBox)dialog.findViewById(R.id.checkBox1);
		cbCopy.setVisibility(View.GONE);
		CheckBox cbSrc = (CheckBox)dialog.findViewById(R.id.checkBox2);
		cbSrc.setVisibility(View.GONE);
		CheckBox cbTaget = (CheckBox)dialog.findViewById(R.id.checkBox3);
		cbTaget.setVisibility(View.GONE);
		Button button1 = (Button)dialog.findViewById(R.id.button1);
		button1.setText(btn1);
		Button button2 = (Button)dialog.findViewById(R.id.button2);
		button2.setText(btn2);
		return dialog;
	}
	
	/**
	 * Public entry point of the move chain. It needs only a Context, so it can run without this
	 * fragment. The listener may be null.
	 */
	public static void move(final Context context, final File taget, final OnMoveFolderListener listener) {
		final MessageDialog dialog = createMove(context, 
				R.string.folder_change, 
				R.string.sure, 
				R.string.cancel);	
		// 新目录
		TextView text = (TextView)dialog.findViewById(R.id.textView1);
		// The first text line shows the target path, and checkBox1 is the copy option passed down
		// the chain.
		text.setVisibility(View.VISIBLE);
		text.setText(taget.getPath());
		final CheckBox cbCopy = (CheckBox)dialog.findViewById(R.id.checkBox1);
		cbCopy.setVisibility(View.VISIBLE);
		// 事件
		dialog.findViewById(R.id.button1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The confirm dialog closes before the target is inspected.
				dialog.cancel();
				// 目录是否为空
				File[] files = taget.listFiles();
				// listFiles returns null when the target is not a readable directory, and then the
				// chain stops silently. A non-empty target goes to move1 for the clear question.
				// An empty one goes straight to move2 with clear set to false.
				if(files != null) {
					if(files.length > 0) {
						move1(context, taget, cbCopy.isChecked(), listener);
					} else {
						move2(context, taget, cbCopy.isChecked(), false, listener);
					}
				}
			}
		});
		dialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Second confirmation, used only for a non-empty target. checkBox3 decides whether the target
	 * is cleared, and the copy choice from move is passed on unchanged.
	 */
	private static void move1(final Context context, final File taget, final boolean checked, final OnMoveFolderListener listener) {
		final MessageDialog dialog = createMove(context, 
				R.string.folder_change_clear_taget_title, 
				R.string.sure, 
				R.string.cancel);
		TextView text = (TextView)dialog.findViewById(R.id.textView2);
		text.setVisibility(View.VISIBLE);
		final CheckBox cbClear = (CheckBox)dialog.findViewById(R.id.checkBox3);
		cbClear.setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.button1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				// Cancelling here ends the chain with nothing moved.
				move2(context, taget, checked, cbClear.isChecked(), listener);				
			}
		});
		dialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Shows a non-cancellable progress dialog and hands the move to Folder.move. Its callbacks
	 * drive the bar and then close the dialog.
	 */
	private static void move2(final Context context, File taget, boolean checked, boolean clear, final OnMoveFolderListener listener) {
		// 同步对象
		final MessageDialog syncDialog = new MessageDialog(context);
		syncDialog.setCancelable(false);
		syncDialog.setCanceledOnTouchOutside(false);
		syncDialog.setContentView(R.layout.file_moving);
		final ProgressBar syncProg = (ProgressBar)syncDialog.findViewById(R.id.progressBar1);
		final TextView syncText = (TextView)syncDialog.findViewById(R.id.textView1);
		syncDialog.show();
		// 转移
		Folder.move(taget, checked, clear, new Folder.OnMoveListener() {
			// Holds the total from OnReady so later OnMoving calls can clamp against it and print
			// it.
			private int sum;
			@Override
			public void OnReady(int sum) {
				this.sum = sum;
				syncProg.setMax(sum);
				syncText.setText(String.format("0/%d", sum));
			}
			@Override
			public void OnMoving(int now) {
				// Progress is clamped to the total. For example, now 12 with sum 10 shows 10/10.
				int prog = Math.min(now, sum);
				syncProg.setProgress(prog);
				syncText.setText(String.format("%d/%d", prog, sum));
			}
			@Override
			public void OnComplete(File old, int sum) {
				syncDialog.cancel();
				// The old folder reported by Folder.move is carried on so move4 and move5 can
				// delete and rescan it.
				move4(context, old, listener);
			}
		});
	}
	
	/**
	 * Reports success and offers deleting the old folder through checkBox2. The cancel button is
	 * hidden, so the only exit continues to move5 or move6.
	 */
	private static void move4(final Context context, final File old, final OnMoveFolderListener listener) {
		final MessageDialog dialog = createMove(context, 
					R.string.folder_change_succeeded, 
					R.string.sure, 
					R.string.cancel);
		final CheckBox cbClear = (CheckBox)dialog.findViewById(R.id.checkBox2);
		cbClear.setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.button1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				if(cbClear.isChecked()) {
					move5(context, old, listener);
				} else {
					move6(context, listener);
				}
			}
		});
		dialog.findViewById(R.id.button2).setVisibility(View.GONE);
		dialog.show();
	}
	
	private static void move5(final Context context, final File old, final OnMoveFolderListener listener) {
		// The old folder's file paths are listed before deleteOldLoveDir runs, so the removed
		// files can still be rescanned afterwards. The listing and deletion run in doInBackground.
		new AsyncTask<Void, Void, String[]>(){
			@Override
			protected String[] doInBackground(Void... v) {
				String[] fulls = Common.listFiles(old);
				Folder.deleteOldLoveDir(old, Folder.root());
				return fulls;
			}
			@Override
			protected void onPostExecute(String[] fulls) {
				// onPostExecute runs on the UI thread. It rescans the listed paths only if there
				// are any, then finishes through move6.
				if(fulls.length > 0) Common.scanFile(context, fulls);
				move6(context, listener);
				super.onPostExecute(fulls);
			}			
		}.execute();
	}
	
	private static void move6(Context context, OnMoveFolderListener listener) {
		// 同步图库
		String[] files = Common.listFiles(Folder.root());
		if(files.length > 0) Common.scanFile(context, files);
		// 结束
		Common.showMessage(context, R.string.folder_change_message);
		// The broadcast action is a fixed string, and Folder.save() is sent as the path extra.
		context.sendBroadcast(new Intent("com.nordebex.multiscreen.change.settings.folder")
			.putExtra("path", Folder.save()));
		// This is the last step of both branches, so the listener fires once per completed move.
		// Cancelling at any dialog means it is never called.
		if(listener != null) listener.onComplete();
	}
	
	/**
	 * Callback for callers of move. onComplete is invoked from move6 after the rescan and
	 * broadcast.
	 */
	public interface OnMoveFolderListener extends EventListener {
		void onComplete();
	}
	
}
