/*
 * Binds image1, text1, text2 and button1 of a PrizeFragment.ItemHolder row and nulls them on
 * unbind. image1 is cast to the app's ImageXView control, not to ImageView, so the view with that
 * id in the game_item layout must be an ImageXView or the cast fails.
 */
package com.nordebex.wallpaper.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.ImageXView;

// Generated code from Butter Knife. Do not modify!
public class GameActivity$PrizeFragment$ItemHolder$$ViewBinder<T extends com.nordebex.wallpaper.activity.GameActivity.PrizeFragment.ItemHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.image1, "field 'image1'");
    target.image1 = (ImageXView) finder.castView(view, R.id.image1, "field 'image1'");
    view = (View) finder.findRequiredView(source, R.id.text1, "field 'text1'");
    target.text1 = (TextView) finder.castView(view, R.id.text1, "field 'text1'");
    view = (View) finder.findRequiredView(source, R.id.text2, "field 'text2'");
    target.text2 = (TextView) finder.castView(view, R.id.text2, "field 'text2'");
    view = (View) finder.findRequiredView(source, R.id.button1, "field 'button1'");
    target.button1 = (TextView) finder.castView(view, R.id.button1, "field 'button1'");
  }

  /**
   * Unbinding clears exactly the four fields that bind fills.
   */
  @Override public void unbind(T target) {
    target.image1 = null;
    target.text1 = null;
    target.text2 = null;
    target.button1 = null;
  }
}
