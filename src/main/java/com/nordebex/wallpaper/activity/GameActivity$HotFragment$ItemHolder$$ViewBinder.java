/*
 * Wires the five views of a HotFragment.ItemHolder row into its fields and clears them on unbind.
 * Ids and field names differ: image1 becomes image, image2 becomes face, text1 becomes name, text2
 * becomes record and button1 becomes play. Each quoted field name labels the lookup in any failure
 * message. Every lookup is required, so a missing id stops bind at that field.
 */
package com.nordebex.wallpaper.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nordebex.wallpaper.R;

// Generated code from Butter Knife. Do not modify!
public class GameActivity$HotFragment$ItemHolder$$ViewBinder<T extends com.nordebex.wallpaper.activity.GameActivity.HotFragment.ItemHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.image1, "field 'image'");
    target.image = (ImageView) finder.castView(view, R.id.image1, "field 'image'");
    view = (View) finder.findRequiredView(source, R.id.image2, "field 'face'");
    target.face = (ImageView) finder.castView(view, R.id.image2, "field 'face'");
    view = (View) finder.findRequiredView(source, R.id.text1, "field 'name'");
    target.name = (TextView) finder.castView(view, R.id.text1, "field 'name'");
    view = (View) finder.findRequiredView(source, R.id.text2, "field 'record'");
    target.record = (TextView) finder.castView(view, R.id.text2, "field 'record'");
    // button1 is cast to TextView to match the play field's declared type, so the layout's view
    // here only has to be a TextView.
    view = (View) finder.findRequiredView(source, R.id.button1, "field 'play'");
    target.play = (TextView) finder.castView(view, R.id.button1, "field 'play'");
  }

  @Override public void unbind(T target) {
    target.image = null;
    target.face = null;
    target.name = null;
    target.record = null;
    target.play = null;
  }
}
