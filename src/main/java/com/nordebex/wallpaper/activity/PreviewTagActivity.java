/*
 * Adds nothing to TagActivity and behaves exactly as its parent.
 */
package com.nordebex.wallpaper.activity;

public class PreviewTagActivity extends TagActivity{
	
}
