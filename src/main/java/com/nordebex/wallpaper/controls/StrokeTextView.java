/*
 * Draws its text as one line with an outline: up to eight copies in the outline colour, each
 * shifted one pixel in a direction chosen by mShadow, then the text itself in mColor on top.
 * Colours and mask come from XML attributes or from setColor and setShadow.
 */
package com.nordebex.wallpaper.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordebex.wallpaper.R;

public class StrokeTextView extends TextView
{
	// one hex digit per direction: left, top-left, top, top-right, right, bottom-right, bottom, bottom-left
	private int mShadow = 0x11111111;
	private int mShadowColor = 0xFFFFFFFF; // 描边颜色
	private int mColor = 0xFF000000; // 文字颜色

	public StrokeTextView(Context context)
	{
		super(context);
	}

	public StrokeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttrs(context, attrs);
	}

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	/**
	 * Reads styleable indices 0, 1 and 2 as text colour, outline colour and direction mask,
	 * falling back to the title colour, white and all eight directions.
	 */
	private void initAttrs(Context context, AttributeSet attrs)
	{
		TypedArray TypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.StrokeTextView);
		mColor = TypedArray.getColor(0, context.getResources().getColor(R.color.title)); // 如果没在属性里面设置这个参数，就用默认值title
		mShadowColor = TypedArray.getColor(1, context.getResources().getColor(R.color.white)); // 如果没在属性里面设置这个参数，就用默认值white
		mShadow = TypedArray.getInt(2, 0x11111111); // 如果没在属性里面设置这个参数，就用默认值0x11111111
		TypedArray.recycle();
	}

	/**
	 * Only stores the values; they take effect at the next onDraw.
	 */
	public void setColor(int textColor, int shadowColor)
	{
		mShadowColor = shadowColor;
		mColor = textColor;
	}

	public void setShadow(int shadow)
	{
		mShadow = shadow;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		TextPaint paint = this.getPaint();
		String str = this.getText().toString();
		// The baseline is approximated as the text size below the top padding, and text is drawn
		// from the left padding without wrapping or gravity.
		int y = (int) getTextSize() + this.getPaddingTop();
		int x = this.getPaddingLeft();
		paint.setColor(mShadowColor);
		final int offset = 1;
		// Only the lowest bit of each hex digit is tested, so 0x10101010 draws left, top, right
		// and bottom only, and a digit of 2 counts as off.
		if ((mShadow & 0x10000000) > 0)
		{
			canvas.drawText(str, x - offset, y, paint);
		}
		if ((mShadow & 0x1000000) > 0)
		{
			canvas.drawText(str, x - offset, y - offset, paint);
		}
		if ((mShadow & 0x100000) > 0)
		{
			canvas.drawText(str, x, y - offset, paint);
		}
		if ((mShadow & 0x10000) > 0)
		{
			canvas.drawText(str, x + offset, y - offset, paint);
		}

		if ((mShadow & 0x1000) > 0)
		{
			canvas.drawText(str, x + offset, y, paint);
		}
		if ((mShadow & 0x100) > 0)
		{
			canvas.drawText(str, x + offset, y + offset, paint);
		}
		if ((mShadow & 0x10) > 0)
		{
			canvas.drawText(str, x, y + offset, paint);
		}
		if ((mShadow & 0x1) > 0)
		{
			canvas.drawText(str, x - offset, y + offset, paint);
		}
		// The main text is drawn last so it sits above the outline copies.
		paint.setColor(mColor);
		canvas.drawText(str, x, y, paint);
	}
}
