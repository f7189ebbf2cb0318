/*
 * Hosts a SearchFragment in the frame1 container and passes it the launching intent's extras as
 * arguments.
 */
package com.nordebex.wallpaper.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.fragment.SearchFragment;

/**
 * 搜索加载
 */
public class SearchActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 内容加载
		setContentView(R.layout.fragment);

		// fragment的创建
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			SearchFragment fragment = new SearchFragment();
			fragment.setArguments(getIntent().getExtras());
			ft.replace(R.id.frame1, fragment);
			ft.commit();
			// 立即执行已提交但挂起的 Fragment 操作
			getSupportFragmentManager().executePendingTransactions();  
		}
	}
}
