package com.nordebex.wallpaper.cropimage;

import android.os.Bundle;

/**
 * Shared crop state: the active highlight and the save-in-progress flag.
 */
public class CropImageBase extends MonitoredActivity {

	public boolean mWaitingToPick;
	public HighlightView mCrop; 
	public boolean mSaving; // Whether the "save" button is already clicked.
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

}
