/*
 * Connects Main's layout to the activity. It looks up each view by id and stores the two text
 * views in Main's fields. It also attaches click listeners that call Main's handler methods. bind
 * must run after the layout is set, and unbind clears the stored fields so the activity no longer
 * holds those views.
 */
package com.nordebex.wallpaper.game;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.nordebex.wallpaper.R;

public class Main$$ViewBinder<T extends Main> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The count view fills txCount, and a tap on it runs OnVoice, which opens the block-count
    // chooser.
    view = finder.findRequiredView(source, R.id.count, "field 'txCount' and method 'OnVoice'");
    target.txCount = finder.castView(view, R.id.count, "field 'txCount'");
    // The debouncing listener drops taps that follow too closely on an earlier one, so one press
    // does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.OnVoice();
      }
    });
    // The voice view fills txVoice, and a tap on it runs OnCount, which toggles the sound setting.
    view = finder.findRequiredView(source, R.id.voice, "field 'txVoice' and method 'OnCount'");
    target.txVoice = finder.castView(view, R.id.voice, "field 'txVoice'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.OnCount();
      }
    });
    // The three difficulty buttons share OnClick, which chooses the puzzle type from the tapped
    // view's id.
    view = finder.findRequiredView(source, R.id.easy, "method 'OnClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.middle, "method 'OnClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.hard, "method 'OnClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.help, "method 'OnHelper'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.OnHelper();
      }
    });
    view = finder.findRequiredView(source, R.id.quit_game, "method 'OnQuit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.OnQuit();
      }
    });
  }

  /**
   * Only the two stored fields are cleared; the click listeners stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.txCount = null;
    target.txVoice = null;
  }
}
