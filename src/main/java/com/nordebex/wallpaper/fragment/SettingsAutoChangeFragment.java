/*
 * Settings screen for automatic wallpaper changing, with three controls: a timed interval in
 * minutes, a change count on unlocking, and a sleep-mode switch. onCreate loads the interval and
 * the sleep flag from the shared preferences file into the fields time and change. onCreateView,
 * the sleep listener and both dialogs then update those fields and write them back, while the
 * unlock count is read and stored through Settings each time. After each choice the timer summary
 * is rebuilt from Common.refFormatNowDate, and resetSleepState enables the sleep switch only while
 * some automatic change is on. Static helpers give the same state to other screens without an
 * instance.
 */
package com.nordebex.wallpaper.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.CheckPreference;
import com.nordebex.wallpaper.controls.TextPreference;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Settings;
import com.nordebex.wallpaper.wallpaper.Wallpaper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SettingsAutoChangeFragment extends BaseFragment {

	/**
	 * Millisecond lengths; getTimeString divides them down to minute thresholds, 1440 for a day
	 * and 60 for an hour.
	 */
	private final static int DAY_MILLIS = 24*60*60*1000;

	private final static int HOUR_MILLIS = 60*60*1000;

	private final static int MINUTE_MILLIS = 60*1000;

	/**
	 * Same preferences file the static helpers open; it holds the Time, Unit and ChangeInt keys.
	 */
	private SharedPreferences shared;   

	/**
	 * Interval in minutes, 0 meaning off; multiplied by MINUTE_MILLIS wherever a millisecond
	 * interval is passed on.
	 */
	private int time;

	/**
	 * Sleep-mode flag mirrored in ChangeInt, which reads as true when unset.
	 */
	private boolean change;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		shared = getActivity().getSharedPreferences(Wallpaper.sharedName,  
	            Context.MODE_PRIVATE);
		time = getTimeForConfig(getActivity(), shared);
		change = shared.getBoolean("ChangeInt", true);
		super.onCreate(savedInstanceState);
    }
		
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getActivity().setTitle(R.string.menu_autochange);
        View v = inflater.inflate(R.layout.fragment_settings_autochange, null);

        //更换时间
        TextPreference timer = (TextPreference) v.findViewById(R.id.prefAutoTimer);
        timer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTimeDialog();
			}
		});
        // The next change time depends on both the sleep flag and the interval; the same summary
        // logic repeats in the sleep listener and the time dialog, so edits must be kept in step.
        long nextDate = Common.refFormatNowDate(getActivity(), change, 
        		time * MINUTE_MILLIS);
        if (time > 0) {
        	timer.setSummary(String.format("%s(%s)", 
        			getTimeString(time), getNextTime(nextDate)));
        } else {
        	timer.setSummary("关闭");
        }
        
        // 锁屏更换
        TextPreference lock = (TextPreference) v.findViewById(R.id.prefAutoLock);
        lock.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showLockDialog();
			}
		});
        int unlock = Settings.getUnLockChangeFromConfig(getActivity());
        lock.setSummary(unlock > 0 ? String.format("%d次", unlock) : "关闭");
        
        //休眠模式
        CheckPreference sleep = (CheckPreference) v.findViewById(R.id.prefAutoSleep);
        sleep.setChecked(change);
        sleep.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The field is toggled first so the summary, the check mark and the stored
				// ChangeInt all use the new value.
				change = !change;
				
				// 用于刷新下一次更换的时间
				TextPreference timer = (TextPreference) findViewById(R.id.prefAutoTimer);
		        long nextDate = Common.refFormatNowDate(getActivity(), change, 
		        		time * MINUTE_MILLIS);
		        if (time > 0) {
		        	timer.setSummary(String.format("%s(%s)", 
		        			getTimeString(time), getNextTime(nextDate)));
		        } else {
		        	timer.setSummary("关闭");
		        }

				CheckPreference sleep = (CheckPreference) findViewById(R.id.prefAutoSleep);
    			sleep.setChecked(change);
				
				SharedPreferences.Editor editor = shared.edit();
				editor.putBoolean("ChangeInt", change);
				editor.apply();
			}
		});
        
        resetSleepState();
        
		return v;
	}

	/**
	 * 显示锁屏更换次数选择窗口
	 */
	public void showLockDialog() {
		// 读取当前配置
		int unlock = Settings.getUnLockChangeFromConfig(getActivity());
		// Counts are ascending, as Arrays.binarySearch needs, so the stored count maps to its row;
		// a count outside 0 to 10 gives a negative index.
		final int[] unlocks = new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		String[] unlocksString = new String[unlocks.length];
		for (int i = 0; i < unlocks.length; i++) {
			unlocksString[i] = unlocks[i]==0 ? "关闭" :  String.format("%d次", unlocks[i]);
		}

		Common.alert(getActivity()).setSingleChoiceItems(unlocksString, 
				Arrays.binarySearch(unlocks, unlock), 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						int unlock = unlocks[which];

						Settings.setUnLockChangeToConfig(getActivity(), unlock);
						TextPreference lock = (TextPreference) findViewById(R.id.prefAutoLock);
						lock.setSummary(unlock > 0 ? String.format("%d次", unlock) : "关闭");
						
						// The notice appears only when a nonzero count is chosen and Common
						// reports the matching launcher.
						if (unlock > 0 && Common.isSmartisanOsWithSmartisanLauncher(getActivity())) {
							Common.showMessage(getActivity(), "锁屏自动更换会更新你的锁屏壁纸");
						}
						
						resetSleepState();
					}
				}).setTitle(R.string.settings_auto_lock).create().show();
	}
	
	/**
	 * 弹出定时更换时间选择窗口
	 */
	public void showTimeDialog() {
		// Choices are minutes in ascending order for the binarySearch on the current time; 1440 is
		// one day.
		final int[] times = new int[]{ 0, 1, 5, 10, 15, 30, 60, 120, 360, 720, 1440 };
		String[] timesString = new String[times.length];
		for (int i = 0; i < times.length; i++) {
			timesString[i] = times[i]==0 ? "关闭" :  getTimeString(times[i]);
		}

		Common.alert(getActivity()).setSingleChoiceItems(timesString, 
				Arrays.binarySearch(times, time), 
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

				int time = times[which];
				// Time and Unit are stored so that Time * Unit / MINUTE_MILLIS gives minutes back.
				// Tracing 120: it is below HOUR_MILLIS, so unit stays MINUTE_MILLIS, the modulo
				// leaves 120, and 120 * 60000 / 60000 = 120 is read back.
				int unit = MINUTE_MILLIS;

				// 拆分天小时分钟
				if (time >= DAY_MILLIS) {
					// 天
					unit = DAY_MILLIS;
				} else if (time >= HOUR_MILLIS) {
					// 小时
					unit = HOUR_MILLIS;
				}
				time = time % DAY_MILLIS;
				SharedPreferences.Editor editor = shared.edit();
				editor.putInt("Time", time);
				editor.putInt("Unit", unit);
				editor.apply();

				// The field is set here, not the local that shadows it, so later clicks and
				// resetSleepState see the new interval.
				SettingsAutoChangeFragment.this.time = time * unit / MINUTE_MILLIS;
				
				TextPreference timer = (TextPreference) findViewById(R.id.prefAutoTimer);
				long nextDate = Common.refFormatNowDate(getActivity(), change, 
						SettingsAutoChangeFragment.this.time * MINUTE_MILLIS);
				if (SettingsAutoChangeFragment.this.time > 0) {
					timer.setSummary(String.format("%s(%s)", 
							getTimeString(SettingsAutoChangeFragment.this.time), getNextTime(nextDate)));
					// 提示锁屏自动更换
					if (Common.isSmartisanOsWithSmartisanLauncher(getActivity())) {
						Common.showMessage(getActivity(), "定时自动更换会更新你的锁屏壁纸");
					}
  				} else {
  					timer.setSummary("关闭");
  				}
  				
  				// 安排任务
  				Common.setup(getActivity(), nextDate, SettingsAutoChangeFragment.this.time * MINUTE_MILLIS);
  				resetSleepState();
			}
		}).setTitle(R.string.settings_auto_time).create().show();
	}
	
	/**
	 * 重置休眠模式
	 */
	private void resetSleepState() {
		// 开启自动更换的时候才可用
		int unlock = Settings.getUnLockChangeFromConfig(getActivity());

		// The sleep switch only matters while the timer or unlock changing is on, so it is
		// disabled when both are 0.
		Common.enableViewTree(findViewById(R.id.prefAutoSleep), 
				(time > 0 || unlock > 0) ? true : false);
	}

	/**
	 * 获取下次更换时间
	 */
	public String getNextTime(long time) {
		// Returns null for a non-positive time; otherwise formats the epoch milliseconds with the
		// settings_auto_format pattern.
		String result = null;
		if (time > 0) {
			Date curDate = new Date(time);
			SimpleDateFormat sdFormatter = new SimpleDateFormat(getResources().getString(
					R.string.settings_auto_format));
			result = sdFormatter.format(curDate);
		}
		return result;
	}
	
	/**
	 * 获取自动更换的状态
	 */
	public static String getState(Context context) {
		SharedPreferences shared = context.getSharedPreferences(Wallpaper.sharedName,  
	            Context.MODE_PRIVATE);
		int time = getTimeForConfig(context, shared);
		int unlock = Settings.getUnLockChangeFromConfig(context);
		// Fills the setup_auto_state template with the unlock count, then the interval, each shown
		// as 关闭 when 0.
		return context.getResources().getString(R.string.setup_auto_state, 
				unlock > 0 ? String.format("%d次", unlock) : "关闭", 
				time > 0 ? SettingsAutoChangeFragment.getTimeString(time) : "关闭");
	}
	
	/**
	 * 获取休眠模式的状态
	 */
	public static boolean isSleepMode(Context context) {
		SharedPreferences shared = context.getSharedPreferences(Wallpaper.sharedName,  
	            Context.MODE_PRIVATE);
		// Same key and default as onCreate, so this agrees with the switch shown on the screen.
		return shared.getBoolean("ChangeInt", true);
	}
	
	/**
	 * 获取定时更换时间（分钟）
	 */
	public static int getTimeForConfig(Context context, SharedPreferences shared) {
		// Returns minutes. With both keys saved, Time * Unit / MINUTE_MILLIS gives them, e.g. 30 *
		// 60000 / 60000 = 30. With either key missing, the channel decides: 60 minutes for channel
		// 66, otherwise 0, meaning off.
		int time = 0;
		if (shared.contains("Time") && shared.contains("Unit")) {
			int t = shared.getInt("Time", 0);
			int unit = shared.getInt("Unit", HOUR_MILLIS);
			
			time = t * unit / MINUTE_MILLIS;
		} else {
			String channel = Common.getChannel(context);
			if ("66".equals(channel)) {
				// 该渠道默认一个小时更换
				time = 60;
			}
		}
		return time;
	}
	
	private static String getTimeString(int time) {
		String str = null;
		
		// Input is minutes: 1440 and above shows days and 60 and above shows hours, both by
		// integer division, so 90 shows 1小时 and 2880 shows 2天; below 60 shows minutes.
		if (time >= DAY_MILLIS / 1000 / 60) {
			// 天
			str = String.format("%d天", time / 60 / 24);
		} else if (time >= HOUR_MILLIS / 1000 / 60) {
			// 小时
			str = String.format("%d小时", time / 60);
		} else {
			str = String.format("%d分钟", time);
		}
		return str;
	}
}
