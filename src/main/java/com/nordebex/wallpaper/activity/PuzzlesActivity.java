/*
 * A TagActivity that shows the puzzle tip after every parsed list. On an item click with a
 * non-negative id, it passes the clicked adapter item to Wallpaper.Create(this).saveAndSetup with
 * the arguments 5 and null.
 */
package com.nordebex.wallpaper.activity;

import android.view.View;
import android.widget.AdapterView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2List;
import com.nordebex.wallpaper.wallpaper.Wallpaper;

public class PuzzlesActivity extends TagActivity{
	
	@Override
	public void OnJsonParsed(String tag, Api2List home) {
		super.OnJsonParsed(tag, home);
		Common.showMessage(this, R.string.puzzle_tip);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (id >= 0) {
			Api2Item item = (Api2Item) parent.getAdapter().getItem(position);
			Wallpaper.Create(this).saveAndSetup(item, 5, null);
		}
	}
	
}
