package com.nordebex.wallpaper.controls;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter over the very fragments getItem returns: a page's fragment is added when the
 * page is built and removed when it is dropped. As no fragment is looked up by its position,
 * the pages may be reordered, added or removed and rebuilt with notifyDataSetChanged.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter
{
	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction = null;
	private Fragment mCurrentPrimaryItem = null;

	public FragmentPagerAdapter(FragmentManager fm)
	{
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	/**
	 * The page fragment last made primary, null before the first.
	 */
	public Fragment getCurrentPrimaryItem()
	{
		return mCurrentPrimaryItem;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		if (mCurTransaction == null)
			mCurTransaction = mFragmentManager.beginTransaction();
		Fragment fragment = getItem(position);
		mCurTransaction.add(container.getId(), fragment);
		if (fragment != mCurrentPrimaryItem)
		{
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		if (mCurTransaction == null)
			mCurTransaction = mFragmentManager.beginTransaction();
		mCurTransaction.remove((Fragment) object);
		if (object == mCurrentPrimaryItem)
			mCurrentPrimaryItem = null;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem)
		{
			if (mCurrentPrimaryItem != null)
			{
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null)
			{
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container)
	{
		if (mCurTransaction != null)
		{
			mCurTransaction.commitNowAllowingStateLoss();
			mCurTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return ((Fragment) object).getView() == view;
	}
}
