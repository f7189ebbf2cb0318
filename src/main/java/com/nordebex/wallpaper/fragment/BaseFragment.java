package com.nordebex.wallpaper.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.nordebex.wallpaper.activity.BaseActivity;
import com.nordebex.wallpaper.library.Common;

/**
 * Base of the app's fragments. Busy state also drives the waiting dialog of the hosting
 * BaseActivity; scrollTop and onHomeClick are called by the host on the shown fragment.
 */
public class BaseFragment extends Fragment {

	private boolean busy = false;

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setBusy(busy);
		}
	}

	/**
	 * Scrolls the first list found in the fragment's view back to the top.
	 */
	public void scrollTop() {
		Common.scrollViewIfFind(getView());
	}

	/**
	 * Returns true when the fragment consumed the home click.
	 */
	public boolean onHomeClick() {
		return false;
	}

	/**
	 * Null until onCreateView has returned its view.
	 */
	public View findViewById(int id) {
		View view = getView();
		return view != null ? view.findViewById(id) : null;
	}
}
