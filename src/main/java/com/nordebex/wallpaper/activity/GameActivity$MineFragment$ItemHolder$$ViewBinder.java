/*
 * Binds text1, text2, text3 and button1 of a MineFragment.ItemHolder row, each looked up by the id
 * of the same name, and nulls all four on unbind. Every lookup is required, so the layout must
 * contain all four ids, or bind fails at the first missing one after setting the fields before it.
 */
package com.nordebex.wallpaper.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nordebex.wallpaper.R;

// Generated code from Butter Knife. Do not modify!
public class GameActivity$MineFragment$ItemHolder$$ViewBinder<T extends com.nordebex.wallpaper.activity.GameActivity.MineFragment.ItemHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.text1, "field 'text1'");
    target.text1 = (TextView) finder.castView(view, R.id.text1, "field 'text1'");
    view = (View) finder.findRequiredView(source, R.id.text2, "field 'text2'");
    target.text2 = (TextView) finder.castView(view, R.id.text2, "field 'text2'");
    view = (View) finder.findRequiredView(source, R.id.text3, "field 'text3'");
    target.text3 = (TextView) finder.castView(view, R.id.text3, "field 'text3'");
    // button1 is held as a TextView, which matches the field's declared type.
    view = (View) finder.findRequiredView(source, R.id.button1, "field 'button1'");
    target.button1 = (TextView) finder.castView(view, R.id.button1, "field 'button1'");
  }

  @Override public void unbind(T target) {
    target.text1 = null;
    target.text2 = null;
    target.text3 = null;
    target.button1 = null;
  }
}
