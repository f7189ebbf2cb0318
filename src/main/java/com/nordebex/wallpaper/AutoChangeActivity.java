/*
 * Lets the user switch automatic wallpaper changing on or off, pick one of seven change intervals
 * and a sleep mode, and keeps a repeating AlarmManager broadcast in step with those choices. The
 * settings live in the preferences file named by WallpaperHelper.sharedName under the keys Time,
 * Unit, Open and ChangeInt. They are read once in onCreate into fields and written back on each
 * change. Interval, sleep-mode and Last changes go through refFormatNowDate, which computes
 * nextTime on a grid anchored at a time read from resources. It then calls showtime, which uses
 * setup to arm or cancel the alarm and displays nextTime.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nordebex.wallpaper.controls.LoveApplication;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.WallpaperHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoChangeActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener,View.OnClickListener{
	/**
	 * Interval units in milliseconds; a day is 86,400,000, which fits in an int, and so does each
	 * product used below (largest 1 × DAY_MS).
	 */
	private final int MINUTE_MS = 1000 * 60;
	private final int HOUR_MS = MINUTE_MS * 60;
	private final int DAY_MS = HOUR_MS *24;
	private CheckBox checkBox;
	private CheckBox checkBox1;
	private TextView autochangetext;
	private TextView currentstate;
	private TextView currentmethod;
	private ImageView imageView2;
	private LinearLayout changelayout;
	private LinearLayout modeofsleep;
	private LinearLayout changeofdialog;
	private TextView nextchangetime;
	private RadioGroup radio;
	private Dialog dialog;
	private RadioButton radio0;
	private RadioButton radio1;
	private RadioButton radio2;
	private RadioButton radio3;
	private RadioButton radio4;
	private RadioButton radio5;
	private RadioButton radio6;
	private TextView currentchangestate;
	private TextView timeshow;
	private TextView modeofsleeptext;
	private TextView littlenotice;
	//时间间隔单位
	int timeUnit = DAY_MS;
	//时间间隔数
	int timeAmount = 1;
	//下次更换时间准备
	private long nextTime = 0;
	//设置默认值
	private boolean open = false;
	/**
	 * Sleep mode flag, persisted as ChangeInt; when set, refFormatNowDate moves a next time lying
	 * strictly between the timetwoh and timeeighth instants to the timeeighth one.
	 */
	private boolean change = false;
	private SharedPreferences shared;
	/**
	 * Total files in the two save directories, counted once in onCreate; enabling auto change with
	 * fewer than 2 shows a notice offering the manage tab.
	 */
	private int filenum=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_change);
		
		shared=this.getSharedPreferences(WallpaperHelper.sharedName, Context.MODE_PRIVATE); 
		//注册观察,如果有变化就改变时间显示
		shared.registerOnSharedPreferenceChangeListener(this);
		//查找间隔时间存放在SharedPreferences
		timeAmount= shared.getInt("Time", 1);
		// Unit is stored as a raw millisecond count, so it must equal one of the constants above
		// for the interval checks below to match.
		timeUnit = shared.getInt("Unit", DAY_MS);
		open = shared.getBoolean("Open", false);
		change = shared.getBoolean("ChangeInt", false);
		WallpaperHelper wallpaperHelper = new WallpaperHelper(this);
		File path1 = wallpaperHelper.getSavePath(0);
		File path2 = wallpaperHelper.getSavePath(1);
    	filenum = path1.listFiles().length + path2.listFiles().length;
		changeofdialog = (LinearLayout) findViewById(R.id.changeofdialog);
		currentmethod = (TextView) findViewById(R.id.currentmethod);
		autochangetext = (TextView) findViewById(R.id.autochangetext);
		nextchangetime = (TextView) findViewById(R.id.nextchangetime);
		currentchangestate = (TextView) findViewById(R.id.currentchangestate);
		modeofsleeptext = (TextView) findViewById(R.id.modeofsleeptext);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
        currentstate = (TextView) findViewById(R.id.currentstate);
        littlenotice = (TextView) findViewById(R.id.littlenotice);
        timeshow = (TextView) findViewById(R.id.timeshow);
        changelayout = (LinearLayout) findViewById(R.id.change);
        modeofsleep = (LinearLayout) findViewById(R.id.modeofsleep);
        
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		checkBox1 =  (CheckBox) findViewById(R.id.checkbox1);
		
		// initstate needs the views found above; setChecked runs before the listeners below are
		// attached, so restoring the saved state neither writes preferences nor re-arms the alarm.
		initstate(open);
		checkBox.setChecked(open);
		checkBox1.setChecked(change);
		
    	if(open){
    		timeshow.setVisibility(View.VISIBLE);
    		//显示状态
    		currentchangestate.setText(R.string.nowopen);
		}else{
    		//显示状态
    		currentchangestate.setText(R.string.nowclosed);
    		//不显示时间	
    		timeshow.setVisibility(View.INVISIBLE);
		}
    	// Computes nextTime from the saved interval and, through showtime, arms or cancels the
    	// alarm to match the Open flag.
    	refFormatNowDate(timeAmount *timeUnit);
		
		// Maps the saved Time/Unit pair to its label; this seven-way table must stay in sync with
		// the ones in createdialog and onClick.
		if(timeUnit == DAY_MS && timeAmount == 1){
			currentmethod.setText(R.string.nowoned);
		}else if(timeUnit == HOUR_MS && timeAmount == 12){
			currentmethod.setText(R.string.nowtwlh);
		}else if (timeUnit == HOUR_MS && timeAmount == 6) {
			currentmethod.setText(R.string.nowsixh);
		}else if (timeUnit == HOUR_MS && timeAmount == 2) {
			currentmethod.setText(R.string.nowtwoh);
		}else if (timeUnit == HOUR_MS && timeAmount == 1) {
			currentmethod.setText(R.string.nowoneh);
		}else if (timeUnit == MINUTE_MS && timeAmount == 30) {
			currentmethod.setText(R.string.nowthreemin);
		}else if (timeUnit == MINUTE_MS && timeAmount == 15) {
			currentmethod.setText(R.string.nowftmin);
		}else{
			currentmethod.setText(R.string.nowoned);
			timeUnit = DAY_MS;
		    timeAmount = 1;
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt("Time", timeAmount);
			editor.putInt("Unit", timeUnit);
			editor.commit();
			refFormatNowDate(timeAmount * timeUnit);
			showtime();
		}

        // Tapping the row toggles the checkbox, which in turn runs the change listener attached
        // below.
        changelayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkBox.setChecked(!checkBox.isChecked());
				
			}
		});
        
        modeofsleep.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkBox1.setChecked(!checkBox1.isChecked());
			}
		});
        changeofdialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createdialog(true);
			}
		});
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// open is updated first because setup reads this field to choose between arming
				// and cancelling the alarm.
				open = isChecked;
				initstate(open);
				SharedPreferences.Editor editor = shared.edit();
				editor.putBoolean("Open", open);
				editor.commit();
				if(open){
	        		timeshow.setVisibility(View.VISIBLE);
	        		//显示状态
	        		currentchangestate.setText(R.string.nowopen);
				}else{
	        		//显示状态
	        		currentchangestate.setText(R.string.nowclosed);
	        		//不显示时间	
	        		timeshow.setVisibility(View.INVISIBLE);
				}
				
				// Only shown when switching on; with 0 or 1 saved files the user is told and may
				// jump to the manage tab, which closes this screen.
				if (open && filenum<2){
					new AlertDialog.Builder(AutoChangeActivity.this)
					.setTitle(R.string.notice)
					.setMessage(R.string.littlemessage)
					.setPositiveButton(R.string.ikonw, null)
					.setNegativeButton(R.string.manager_title, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((LoveApplication) getApplication()).changeTab("manage");
							finish();
						}
					})
					.create().show();
					}
				
				// In sleep mode the start is the precomputed nextTime, which may have been shifted
				// past the sleep window. Otherwise nextTime is recomputed on the grid and armed.
				if(change){
					setup(nextTime);
				}else{
					refFormatNowDate(timeAmount*timeUnit);
				}
			}

		});
		// Toggling sleep mode recomputes nextTime with or without the shift and re-arms; the alarm
		// is armed only while open is set.
		checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				change = isChecked;
				refFormatNowDate(timeAmount*timeUnit);
				
				if(change){
					Common.showMessage(AutoChangeActivity.this, R.string.sleepmode_on);
				}else{
					Common.showMessage(AutoChangeActivity.this, R.string.sleepmode_off);
				}
				SharedPreferences.Editor editor = shared.edit();
				editor.putBoolean("ChangeInt", change);
				editor.commit();
			}
			
		});
		
		showtime();
		
		// Same jump to the manage tab as the notice dialog offers, closing this screen.
		littlenotice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((LoveApplication) getApplication()).changeTab("manage");
				finish();
			}
		});
	}
	
	/**
	 * Shows the interval picker with the current choice preselected; if the saved pair matches
	 * none of the seven, nothing is checked. Each radio button sends its click to this activity's
	 * onClick.
	 */
	public void createdialog(boolean iund){
		//view是自定义布局的代码!
		LinearLayout radiogrouplayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialogofchange, null);
		//实例化一个对话框 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//这里就可以添加一些对话框的属性了！
	    builder.setTitle(R.string.changefrequencytitle);
	    builder.setView(radiogrouplayout);
	    dialog = builder.create();
	    dialog.show();
	    // Looked up through the dialog after show, since the picker layout belongs to the dialog
	    // rather than to this activity's content view.
	    radio = (RadioGroup)dialog.findViewById(R.id.radioGroup1);

		
	    if(timeUnit == DAY_MS && timeAmount == 1){
	    	radio.check(R.id.radio6);
		}else if(timeUnit == HOUR_MS && timeAmount == 12){
			radio.check(R.id.radio5);
		}else if (timeUnit == HOUR_MS && timeAmount == 6) {
			radio.check(R.id.radio4);
		}else if (timeUnit == HOUR_MS && timeAmount == 2) {
			radio.check(R.id.radio3);
		}else if (timeUnit == HOUR_MS && timeAmount == 1) {
			radio.check(R.id.radio2);
		}else if (timeUnit == MINUTE_MS && timeAmount == 30) {
			radio.check(R.id.radio1);
		}else if (timeUnit == MINUTE_MS && timeAmount == 15) {
			radio.check(R.id.radio0);
		}
		radio6 = (RadioButton)radio.findViewById(R.id.radio6);
		radio5 = (RadioButton)radio.findViewById(R.id.radio5);
		radio4 = (RadioButton)radio.findViewById(R.id.radio4);
		radio3 = (RadioButton)radio.findViewById(R.id.radio3);
		radio2 = (RadioButton)radio.findViewById(R.id.radio2);
		radio1 = (RadioButton)radio.findViewById(R.id.radio1);
	    radio0 = (RadioButton)radio.findViewById(R.id.radio0);
		
	    radio0.setOnClickListener(this);
		radio1.setOnClickListener(this);
		radio2.setOnClickListener(this);
		radio3.setOnClickListener(this);
		radio4.setOnClickListener(this);
		radio5.setOnClickListener(this);
		radio6.setOnClickListener(this);
	}
	
	/**
	 * Builds three instants for today by appending the timezero, timetwoh and timeeighth strings
	 * to today's date formatted with dateyear, then parsing each with the timeall pattern.
	 * nextTime becomes the first step of size add from the timezero instant that is not before
	 * now. For example, with that instant 5 h before now and add 2 h, the loop visits +2 h, +4 h
	 * and +6 h, stopping 1 h ahead. If parsing fails, nextTime and the alarm keep their previous
	 * state.
	 */
	public void refFormatNowDate(long add) { 
		Date nowTime = new Date(System.currentTimeMillis());
	    SimpleDateFormat sdFormatter = new SimpleDateFormat(getResources().getString(R.string.dateyear)); 
	    String retStrFormatNowDate = sdFormatter.format(nowTime); 

	    String zeroDate = retStrFormatNowDate + getResources().getString(R.string.timezero);
	    String twoDate = retStrFormatNowDate + getResources().getString(R.string.timetwoh);
	    String eightDate = retStrFormatNowDate + getResources().getString(R.string.timeeighth);
	    
	    SimpleDateFormat sdFormatter1 = new SimpleDateFormat(getResources().getString(R.string.timeall)); 

	    
	    try {
			Date zero =sdFormatter1.parse(zeroDate);
			Date two = sdFormatter1.parse(twoDate);
			Date eight = sdFormatter1.parse(eightDate);
		    long timezero = zero.getTime();
		    long timenet = nowTime.getTime();
		    long timetwo = two.getTime();
		    long timesix = eight.getTime();
		    
		    // If the anchor is already at or after now the loop does not run; nextTime is still
		    // set from timezero below.
		    while (timezero < timenet){
		    	timezero =  timezero + add;
				nextTime = timezero;
		    }		    
		    if(change){
			    // Only a time strictly inside the two instants is moved; one equal to either bound
			    // is kept.
			    if(nextTime > timetwo && nextTime < timesix){
			    	nextTime = timesix;
			    }else{
				    nextTime = timezero;
			    }
		    }else{
			    nextTime = timezero;
		    }
		   showtime();
		} catch (ParseException e) {
			e.printStackTrace();
		} 
 
	}
	
	/**
	 * Arms or cancels the alarm for nextTime, then shows it with the timemin pattern, so nextTime
	 * must be set before calling.
	 */
	public void showtime(){
		setup(nextTime);
		Date nowTime = new Date(nextTime);
		SimpleDateFormat sdFormatter = new SimpleDateFormat(getResources().getString(R.string.timemin)); 
		String retStrFormatNowDate = sdFormatter.format(nowTime); 
		timeshow.setText(retStrFormatNowDate + "");
	}
	//设置响应开始时间
	private void setup(long begintime) {
		// Each call builds an equal PendingIntent (same action, request code 0), so setRepeating
		// replaces any earlier alarm and cancel removes it; the repeat interval is the current
		// timeAmount × timeUnit.
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.nordebex.wallpaper.AUTO_CHANGE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		if(open){
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					begintime, timeAmount * timeUnit, pendingIntent);
		}else{
			alarmManager.cancel(pendingIntent);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the Last key triggers a recompute; the Time, Unit, Open and ChangeInt commits made
		// in this class do not.
		if("Last".equals(key)) { 
			refFormatNowDate(timeAmount * timeUnit);
			showtime();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so no preference callbacks reach this activity
		// after it is destroyed.
		shared.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Enables or disables the controls that depend on auto change; checkBox and its row are left
	 * untouched so the feature can be switched back on.
	 */
	protected void initstate(boolean sw) {
		changeofdialog.setEnabled(sw);
		modeofsleep.setEnabled(sw);
		checkBox1.setEnabled(sw);
		autochangetext.setEnabled(sw);;
		currentmethod.setEnabled(sw);;
		modeofsleeptext.setEnabled(sw);;
		currentstate.setEnabled(sw);;
		imageView2.setEnabled(sw);;
		nextchangetime.setEnabled(sw);;
	}

	@Override
	public void onClick(View v) {
		// Same seven interval choices as in onCreate and createdialog, from radio0 (15 minutes) up
		// to radio6 (one day).
		switch(v.getId()){
		case R.id.radio0:
			timeAmount = 15;
			timeUnit = MINUTE_MS;
			currentmethod.setText(R.string.nowftmin);
			break;
		case R.id.radio1:
			timeAmount = 30;
			timeUnit = MINUTE_MS;
			currentmethod.setText(R.string.nowthreemin);
			break;
		case R.id.radio2:
			timeAmount = 1;
			timeUnit = HOUR_MS;
			currentmethod.setText(R.string.nowoneh);
			break;
		case R.id.radio3:
			timeAmount = 2;
			timeUnit = HOUR_MS;
			currentmethod.setText(R.string.nowtwoh);
			break;
		case R.id.radio4:
			timeAmount = 6;
			timeUnit = HOUR_MS;
			currentmethod.setText(R.string.nowsixh);
			break;
		case R.id.radio5:
			timeAmount = 12;
			timeUnit = HOUR_MS;
			currentmethod.setText(R.string.nowtwlh);
			break;
		case R.id.radio6:
			timeAmount = 1;
			timeUnit = DAY_MS;
			currentmethod.setText(R.string.nowoned);
			break;
		}
		// Closes the picker, persists the chosen pair, then recomputes nextTime and re-arms the
		// alarm with the new interval.
		dialog.cancel();
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("Time", timeAmount);
		editor.putInt("Unit", timeUnit);
		editor.commit();
		refFormatNowDate(timeAmount * timeUnit);
		showtime();
	}
}
