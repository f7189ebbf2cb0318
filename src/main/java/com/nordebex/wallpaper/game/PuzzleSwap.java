/*
 * Runs the free-swap version of the puzzle: the first tap selects a cell and marks it red, and the
 * second tap swaps that cell with the tapped one. The pending selection lives in clicked between
 * taps. changePosition records the swap, exchanges the views in _images and animates both, but
 * does nothing when both cells are the same. go() replays recorded swaps on a timer, highlighting
 * the pair for the next one.
 */
package com.nordebex.wallpaper.game;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class PuzzleSwap extends PuzzleBase implements
		GestureDetector.OnGestureListener, View.OnTouchListener {
	
	public static final int TYPE = 1;
	
	/**
	 * clicked the cell of x*_rows+y
	 */
	int clicked = -1;

	@Override
	protected int playType() {
		return TYPE;
	}

	@Override
	protected void readyImage(ImageView image) {
		image.setBackgroundColor(0);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		boolean flag = false;
		Rect rect = getPuzzleArea();
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (rect.contains(x, y)) {
			y = (y - rect.top) * _rows / rect.height();
			x = (x - rect.left) * _cols / rect.width();
			if (clicked >= 0) {
				// changePosition
				int sx = clicked / _rows;
				int sy = clicked % _cols;
				_images[sx][sy].setBackgroundColor(0);
				// Tapping the selected cell again just deselects it, because changePosition skips
				// equal cells and records nothing.
				changePosition(sx, sy, y, x);
				clicked = -1;
			} else {
				clicked = y * _rows + x;
				_images[y][x].setBackgroundColor(0xffff0000);
			}
			// The sound plays on every tap inside the area, whether it selects or swaps.
			_sound.playSound(SoundUtil.MUSIC_BEGIN);
			flag = true;
		}
		return flag;
	}
	
	private void changePosition(final int... params) {
		// Identical cells are ignored, so a no-op is never recorded or animated.
		if (params[0] != params[2] || params[1] != params[3]) {
			record(params[0] * _rows + params[1], params[2] * _rows + params[3]);
			ImageView bitF = _images[params[0]][params[1]];
			_images[params[0]][params[1]] = _images[params[2]][params[3]];
			_images[params[2]][params[3]] = bitF;
			TranslateAnimation ta1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, params[1] - params[3],
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, params[0]
							- params[2], Animation.RELATIVE_TO_SELF, 0);
			ta1.setDuration(100);
			ta1.setFillEnabled(false);
			TranslateAnimation ta2 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, params[3] - params[1],
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, params[2]
							- params[0], Animation.RELATIVE_TO_SELF, 0);
			ta2.setDuration(100);
			ta2.setFillEnabled(false);
			_images[params[0]][params[1]].startAnimation(ta2);
			_images[params[2]][params[3]].startAnimation(ta1);
			updateInfo();
		}
	}

	@Override
	protected void go() {
		int before = 0;
		// The record count is read once and used for both checks below.
		int len = recorder();
		if (index > 0) {
			// The sound is played here because this changePosition, unlike the block variant's,
			// plays none itself.
			_sound.playSound(SoundUtil.MUSIC_BEGIN);
			int[] last = recorder(index - 1);
			before = last[0];
			changePosition(last[1] / _rows, last[1] % _rows, last[2] / _rows,
					last[2] % _rows);
		}
		if (index < len) {
			int[] now = recorder(index);
			// highlight the next move
			for (int j = 0; j < _cols * _rows; j++) {
				// The two cells of the next swap turn red and every other cell is cleared.
				_images[j / _rows][j % _cols].setBackgroundColor(j == now[1]
						|| j == now[2] ? 0xffff0000 : 0);
			}
			if (index++<len) {
				handler.postDelayed(runnable, now[0] - before);
			}
		} else {
			for (int j = 0; j < _cols * _rows; j++) {
				_images[j / _rows][j % _cols].setBackgroundColor(0);
			}
		}
	}

}
