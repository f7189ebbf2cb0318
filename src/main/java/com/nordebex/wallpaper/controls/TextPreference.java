/*
 * A vertical row with a title, a summary and a divider line, inflated from pref_text and filled
 * from XML attributes or the setters.
 */
package com.nordebex.wallpaper.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordebex.wallpaper.R;

public class TextPreference extends LinearLayout
{
	@TargetApi(11)
	public TextPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initLayout(context);
		initAttrs(context, attrs);
	}
	
	public TextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLayout(context);
		initAttrs(context, attrs);
	}
	
	/**
	 * Built in code there are no attributes, so title, summary and line keep what the layout
	 * defines.
	 */
	public TextPreference(Context context)
	{
		super(context);
		initLayout(context);
	}
	
	private void initLayout(Context context)
	{
		// Inflating with this as root attaches the children and returns this layout, so the
		// orientation applies to the view itself.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pref_text, this, true);
		layout.setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * Index 0 is the title string, 1 the summary text and 2 whether line1 is visible, defaulting
	 * to visible; views absent from the layout are skipped.
	 */
	private void initAttrs(Context context, AttributeSet attrs)
	{
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
		R.styleable.TextPreference);
		TextView v = (TextView) findViewById(R.id.title);
		if (v != null)
		{
			v.setText(typedArray.getString(0));
		}
		v = (TextView) findViewById(R.id.summary);
		if (v != null)
		{
			v.setText(typedArray.getText(1));
		}
		View view = findViewById(R.id.line1);
		if (view != null)
		{
			view.setVisibility(typedArray.getBoolean(2, true) ? View.VISIBLE : View.GONE);
		}
		typedArray.recycle();
	}
	
	/**
	 * The setters and getters look the views up by id on each call; the setters need title and
	 * summary to be in the layout.
	 */
	public void setTitle(int title)
	{
		TextView view = (TextView) findViewById(R.id.title);
		view.setText(title);
	}
	
	public void setTitle(CharSequence title)
	{
		TextView view = (TextView) findViewById(R.id.title);
		view.setText(title);
	}
	
	public void setSummary(int summary)
	{
		TextView view = (TextView) findViewById(R.id.summary);
		view.setText(summary);
	}
	
	public void setSummary(CharSequence summary)
	{
		TextView view = (TextView) findViewById(R.id.summary);
		view.setText(summary);
	}
	
	public TextView getTitleTextView()
	{
		return (TextView) findViewById(R.id.title);
	}
	
	public TextView getSummaryTextView()
	{
		return (TextView) findViewById(R.id.summary);
	}
}
