/*
 * Abstract holder that binds its ButterKnife-annotated fields to views in the given activity at
 * construction and keeps that activity for subclasses.
 */
package uk.co.bradedex.easyadapter;

import android.app.Activity;

import butterknife.ButterKnife;

public abstract class ActivityViewHolder {

    private Activity mActivity;

    public ActivityViewHolder(Activity activity) {
        mActivity = activity;
        ButterKnife.bind(this, activity);
    }

    public Activity getActivity() {
        return mActivity;
    }
}
