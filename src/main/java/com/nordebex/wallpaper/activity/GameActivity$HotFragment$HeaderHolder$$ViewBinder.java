/*
 * Fills and clears the text1 field of HotFragment.HeaderHolder. bind requires a view with id text1
 * in the source and casts it to TextView. unbind resets the field to null.
 */
package com.nordebex.wallpaper.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nordebex.wallpaper.R;

// Generated code from Butter Knife. Do not modify!
public class GameActivity$HotFragment$HeaderHolder$$ViewBinder<T extends com.nordebex.wallpaper.activity.GameActivity.HotFragment.HeaderHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.text1, "field 'text1'");
    target.text1 = (TextView) finder.castView(view, R.id.text1, "field 'text1'");
  }

  @Override public void unbind(T target) {
    target.text1 = null;
  }
}
