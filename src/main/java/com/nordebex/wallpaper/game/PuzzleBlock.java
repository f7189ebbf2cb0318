/*
 * Runs the sliding-block version of the puzzle. The tile whose id equals _rows * _cols - 1 is
 * drawn as the empty block, and a tap on a tile next to it swaps the two. onSingleTapUp turns the
 * tap into a grid cell, finds the empty block with block(), and hands both cells to
 * changePosition. changePosition plays a sound, records the move, swaps the two views in _images,
 * animates them and refreshes the info display. go() replays recorded moves one per call,
 * rescheduling itself through handler and runnable.
 */
package com.nordebex.wallpaper.game;

import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.nordebex.wallpaper.R;

public class PuzzleBlock extends PuzzleBase implements
		GestureDetector.OnGestureListener, View.OnTouchListener {

	public static final int TYPE = 3;

	@Override
	protected int playType() {
		return TYPE;
	}

	@Override
	protected void readyImage(ImageView image) {
		// A background colour of 0 is fully transparent, which clears any red replay highlight.
		image.setBackgroundColor(0);
		// the last cell is the empty block
		if (image.getId() == _rows * _cols - 1) {
			image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.blackpuss));
		}
	}

	/**
	 * Cell index (row * _rows + col) of the empty block.
	 */
	int block() {
		// If no view carries the empty-block id, the result falls back to cell 0.
		int row = 0;
		int col = 0;
		for (int i = 0; i < _images.length; i++) {
			for (int j = 0; j < _images[i].length; j++) {
				int id = _images[i][j].getId();
				if (id == _rows * _cols - 1) {
					row = i;
					col = j;
				}
			}
		}
		// Example on a 3x3 grid with the empty block at row 2, column 1: 3 * 2 + 1 = 7.
		return _rows * row + col;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Any tap inside the puzzle area returns true, even when it moves nothing; only taps
		// outside return false.
		boolean flag = true;
		Rect rect = getPuzzleArea();
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (rect.contains(x, y)) {
			// Integer division maps pixels to a row; with top 100, height 300 and 3 rows, y = 250
			// gives 150 * 3 / 300 = 1.
			y = (y - rect.top) * _rows / rect.height();
			x = (x - rect.left) * _cols / rect.width();
			int block = block();
			int r = block / _rows;
			int c = block % _cols;
			// only a neighbour of the empty block can move
			if (Math.abs(y - r) + Math.abs(x - c) == 1) {
				changePosition(y, x, r, c);
			}
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * params holds row and column of the first cell, then row and column of the second.
	 */
	private void changePosition(int... params) {
		_sound.playSound(SoundUtil.MUSIC_BEGIN);
		// Cells are stored as row * _rows + col, which go() decodes with / and % _rows.
		record(params[0] * _rows + params[1], params[2] * _rows + params[3]);
		ImageView bitF = _images[params[0]][params[1]];
		_images[params[0]][params[1]] = _images[params[2]][params[3]];
		_images[params[2]][params[3]] = bitF;
		// _images is already swapped, so each view starts one cell offset, toward its old
		// position, and slides back to zero; it appears to travel from where it was.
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

	@Override
	protected void go() {
		int before = 0;
		// The first call only highlights; each later call first applies the move before index.
		if (index > 0) {
			int[] last = recorder(index - 1);
			before = last[0];
			changePosition(last[1] / _rows, last[1] % _rows, last[2] / _rows,
					last[2] % _rows);
		}
		if (index < recorder()) {
			int[] now = recorder(index);
			// highlight the next move
			for (int j = 0; j < _cols * _rows; j++) {
				ImageView image = _images[j / _rows][j % _cols];
				if ((j == now[1] || j == now[2])
						&& (image.getId() != _cols * _rows - 1)) {
					image.setBackgroundColor(0xffff0000);
				} else {
					image.setBackgroundColor(0);
				}
			}
			// The delay is the gap between this move's time and the previous one's, so replay
			// keeps the original pace.
			if (index++ < recorder()) {
				handler.postDelayed(runnable, now[0] - before);
			}
		} else {
			// After the last move, all highlights are cleared.
			for (int j = 0; j < _cols * _rows; j++) {
				_images[j / _rows][j % _cols].setBackgroundColor(0);
			}
		}
	}

}
