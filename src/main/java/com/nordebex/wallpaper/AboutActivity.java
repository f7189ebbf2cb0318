/*
 * Shows the about screen: it inflates the about layout, sets the logo image and fills the version
 * label with the version string resource followed by what Common.getAppVersion returns for this
 * context.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordebex.wallpaper.library.Common;

public class AboutActivity extends Activity {
	private TextView beta;
	
	private ImageView img1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		beta = (TextView) findViewById(R.id.beta);
		img1 = (ImageView) findViewById(R.id.img1);
		img1.setImageResource(R.drawable.aboutlogo);
		beta.setText(new StringBuilder(getString(R.string.str_version))
						.append(Common.getAppVersion(this)).toString());	
	}
	
}
