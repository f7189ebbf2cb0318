/*
 * Adds nothing of its own and behaves exactly as BaseActivity.
 */
package com.nordebex.wallpaper.activity;

public class PreviewCoreActivity
extends BaseActivity{
	
}
