/*
 * Binds the FrameLayout with id frame1 from the source into target.frame, and fails if it is
 * missing. unbind() clears the field.
 */
package com.nordebex.wallpaper.game.flipcard;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.nordebex.wallpaper.R;

public class FlipCard$$ViewBinder<T extends FlipCard> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.frame1, "field 'frame'");
    target.frame = (FrameLayout) finder.castView(view, R.id.frame1, "field 'frame'");
  }

  @Override public void unbind(T target) {
    target.frame = null;
  }
}
