/*
 * Shows the sharebyerweima layout. When its share area is tapped, it offers a plain-text share of
 * a fixed message with a link through the system chooser, taking the subject and chooser title
 * from string resources.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ShareByErweima extends Activity {
	private LinearLayout share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharebyerweima);
		share = (LinearLayout)findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent it = new Intent(Intent.ACTION_SEND);  
				it.putExtra(Intent.EXTRA_TEXT, "我发现爱壁纸很好用!\r\n下载地址: http://www.wallpaper-share.example/android");
				it.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.dowell));
				it.setType("text/plain");
			    startActivity(Intent.createChooser(it,getResources().getString(R.string.choiceway)));  
			}
		});

	}
}
