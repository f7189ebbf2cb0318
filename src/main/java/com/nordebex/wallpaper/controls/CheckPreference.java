/*
 * A settings row that inflates pref_check into itself: a title, a CheckBox and a summary showing
 * an on or off string that matches the check state. XML attributes supply the title, initial
 * checked state, divider visibility and the two strings, with the turn_on and turn_off resources
 * as fallbacks. The summary changes only in setChecked and setDefaultTurnString; taps on the
 * checkbox go to the listener given to setOnCheckedChangeListener and do not refresh it.
 */
package com.nordebex.wallpaper.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordebex.wallpaper.R;

public class CheckPreference extends LinearLayout
{
    /**
     * Null until initAttrs or setDefaultTurnString runs; the one-argument constructor sets
     * neither.
     */
    private CharSequence defTurnOnString;

    private CharSequence defTurnOffString;

    public CheckPreference(Context context)
    {
        super(context);
        initLayout(context);
    }

    public CheckPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLayout(context);
        initAttrs(context, attrs);
    }

    @TargetApi(11)
    public CheckPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initLayout(context);
        initAttrs(context, attrs);
    }

    private void initLayout(Context context)
    {
        // With attachToRoot true, inflate returns this layout itself, so the orientation is
        // applied to this view.
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pref_check, this, true);
        view.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Styleable entries are read by index: 0 checked, 1 title, 2 divider shown (default true), 3
     * on text, 4 off text. The strings are read before setChecked so the first summary uses them.
     */
    private void initAttrs(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckPreference);

        defTurnOnString = a.getText(3);
        if (defTurnOnString == null)
        	defTurnOnString = getResources().getString(R.string.turn_on);
        defTurnOffString = a.getText(4);
        if (defTurnOffString == null)
        	defTurnOffString = getResources().getString(R.string.turn_off);

        this.setTitle(a.getString(1));
        this.setChecked(a.getBoolean(0, false));
        View line = findViewById(R.id.line1);
        if (line != null)
        line.setVisibility(a.getBoolean(2, true) ? View.VISIBLE
                : View.GONE);

        a.recycle();
    }
    
    public void setTitle(int stringId){
    	TextView tv = (TextView)findViewById(R.id.title);
    	if (tv != null){
    		tv.setText(stringId);
    	}
    }
    
    public void setTitle(CharSequence text){
    	TextView tv = (TextView)findViewById(R.id.title);
    	if (tv != null){
    		tv.setText(text);
    	}
    }
    
    /**
     * Unlike setChecked, this assumes check1 exists and has no null check.
     */
    public boolean isChecked(){
        CheckBox cb = (CheckBox) findViewById(R.id.check1);
        return cb.isChecked();
    }

    public void setChecked(boolean checked)
    {
        CheckBox cb = (CheckBox) findViewById(R.id.check1);
        if (cb != null){
        	cb.setChecked(checked);
        }
        TextView tv = (TextView)findViewById(R.id.summary);
        if (tv != null){
        	tv.setText(checked ? defTurnOnString : defTurnOffString);
        }
    }
    
    /**
     * Replaces both strings and refreshes the summary right away for the current check state.
     */
    public void setDefaultTurnString(CharSequence onStr, CharSequence offStr){
    	defTurnOnString = onStr;
    	defTurnOffString = offStr;
    	TextView tv = (TextView)findViewById(R.id.summary);
        if (tv != null){
        	tv.setText(isChecked() ? defTurnOnString : defTurnOffString);
        }
    }
    
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
		CheckBox cb = (CheckBox)findViewById(R.id.check1);
    	cb.setOnCheckedChangeListener(listener);
	}
}
