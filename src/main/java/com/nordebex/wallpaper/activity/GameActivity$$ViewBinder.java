/*
 * Copies the layout's pager and tab strip into a GameActivity's pager and tabs fields, and clears
 * them again. bind finds each id in the source, fails if the view is absent, and casts it to the
 * field's type.
 */
package com.nordebex.wallpaper.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.nordebex.wallpaper.R;

// Generated code from Butter Knife. Do not modify!
public class GameActivity$$ViewBinder<T extends com.nordebex.wallpaper.activity.GameActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = (ViewPager) finder.castView(view, R.id.pager, "field 'pager'");
    view = (View) finder.findRequiredView(source, R.id.tabs, "field 'tabs'");
    target.tabs = (TabLayout) finder.castView(view, R.id.tabs, "field 'tabs'");
  }

  /**
   * Nulling both fields leaves the activity holding no views after unbinding.
   */
  @Override public void unbind(T target) {
    target.pager = null;
    target.tabs = null;
  }
}
