/*
 * Runs the row-and-column rotation version of the puzzle, in which a swipe shifts one whole row or
 * column by one cell and the tile pushed off one end wraps to the other. onTouch keeps the down
 * and up points and passes them to OnSliding. OnSliding sorts the swipe into horizontal or
 * vertical, maps its start point to a cell and calls move. move records the start cell and the
 * direction, rotates the view references in _images, animates the line and refreshes info. go()
 * replays recorded moves on a timer and highlights the line of the next move.
 */
package com.nordebex.wallpaper.game;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class PuzzleCube extends PuzzleBase implements
		GestureDetector.OnGestureListener, View.OnTouchListener {

	public static final int TYPE = 2;
	private static final int FLING_MIN_DISTANCE = 50;

	/**
	 * event1 and event2 hold the down and up points of the current gesture.
	 */
	PointF event1 = new PointF();
	PointF event2 = new PointF();
	/**
	 * Shorter side of one cell in pixels, computed on first use; 0 means it has not been computed
	 * yet.
	 */
	int min = 0;

	@Override
	protected int playType() {
		return TYPE;
	}

	@Override
	protected void readyImage(ImageView image) {
		image.setBackgroundColor(0);
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				event1.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				event2.set(event.getX(), event.getY());
				OnSliding(event1, event2);
				break;
		}
		// The event still goes to the base handler after the swipe is handled.
		return super.onTouch(event);
	}

	public void OnSliding(PointF e1, PointF e2) {
		if (min == 0) {
			Rect rect = getPuzzleArea();
			min = Math.min(rect.width() / _cols, rect.height() / _rows);
		}
		// A swipe counts as horizontal when it moves more than 50 px across and less than one cell
		// vertically; with 100 px cells, dx 80 and dy 30 qualify.
		if (Math.abs(e1.x - e2.x) > FLING_MIN_DISTANCE && Math.abs(e1.y - e2.y) < min) {
			// 水平移动
			Rect rect = getPuzzleArea();
			if (rect.contains((int) e1.x, (int) e1.y)) {
				// In this class x holds the row and y the column, the reverse of the tap handlers
				// in the other variants.
				int x = ((int) e1.y - rect.top) * _rows / rect.height();
				int y = ((int) e1.x - rect.left) * _cols / rect.width();
				// A start point to the right of the end point means a swipe to the left.
				move(x, y, e1.x - e2.x > 0 ? ORI_LEFT : ORI_RIGHT);
			}

		} else if (Math.abs(e1.y - e2.y) > FLING_MIN_DISTANCE && Math.abs(e1.x - e2.x) < min) {
			// 垂直移动
			Rect rect = getPuzzleArea();
			if (rect.contains((int) e1.x, (int) e1.y)) {
				int x = ((int) e1.y - rect.top) * _rows / rect.height();
				int y = ((int) e1.x - rect.left) * _cols / rect.width();
				move(x, y, e1.y - e2.y > 0 ? ORI_TOP : ORI_BOTTOM);
			}
		}
	}

	/**
	 * Even values are horizontal and odd values vertical; go() relies on this through now[2] % 2.
	 */
	static final int ORI_LEFT = 0;
	static final int ORI_TOP = 1;
	static final int ORI_RIGHT = 2;
	static final int ORI_BOTTOM = 3;

	void move(int x, int y, int ori) {
		_sound.playSound(SoundUtil.MUSIC_HUA);
		// Unlike the swap variants, the second recorded value is a direction, not a target cell.
		record(x * _rows + y, ori);
		switch (ori) {
			case ORI_LEFT:
			case ORI_RIGHT:
				// rotate row x by one cell
				int i = ori == ORI_LEFT ? 0 : _cols - 1;
				int t = ori == ORI_LEFT ? 1 : -1;
				ImageView bitF = _images[x][i];
				for (int j = 0; j < _cols - 1; j++) {
					int k = Math.abs(i - j);
					_images[x][k] = _images[x][k + t];
				}
				_images[x][_cols - 1 - i] = bitF;
				// One animation object is shared by every view in the row; each view starts t
				// cells over and slides to 0, and the wrapped view starts outside the row.
				TranslateAnimation ta = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, t, Animation.RELATIVE_TO_SELF, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
				ta.setDuration(100);
				ta.setFillEnabled(false);
				for (int k = 0; k < _cols; k++) {
					ImageView bitmap = _images[x][k];
					bitmap.startAnimation(ta);
				}
				break;
			case ORI_TOP:
			case ORI_BOTTOM:
				// rotate column y by one cell
				int j = ori == ORI_TOP ? 0 : _rows - 1;
				t = ori == ORI_TOP ? 1 : -1;
				bitF = _images[j][y];
				for (i = 0; i < _rows - 1; i++) {
					_images[Math.abs(j - i)][y] = _images[Math.abs(j - i) + t][y];
				}
				_images[_rows - 1 - j][y] = bitF;
				TranslateAnimation ta1 = new TranslateAnimation(
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
						Animation.RELATIVE_TO_SELF, t, Animation.RELATIVE_TO_SELF, 0);
				ta1.setDuration(100);
				ta1.setFillEnabled(false);
				for (i = 0; i < _rows; i++) {
					ImageView bitmap = _images[i][y];
					bitmap.startAnimation(ta1);
				}
				break;
		}
		updateInfo();
	}

	@Override
	protected void go() {
		int before = 0;
		if (index > 0) {
			int[] last = recorder(index - 1);
			before = last[0];
			// The stored start cell is split back into row and column before the move is replayed.
			move(last[1] / _rows, last[1] % _cols, last[2]);
		}
		if (index < recorder()) {
			int[] now = recorder(index);
			// highlight the row or column of the next move
			for (int j = 0; j < _cols * _rows; j++) {
				// An odd direction means a vertical move, so the column is highlighted; otherwise
				// the row is.
				if (now[2] % 2 != 0) {
					// y
					if (now[1] % _cols == j % _cols) {
						_images[j / _rows][j % _cols]
								.setBackgroundColor(0xffff0000);
					} else {
						_images[j / _rows][j % _cols]
								.setBackgroundColor(0);
					}
				} else {
					// x
					if (now[1] / _rows == j / _rows) {
						_images[j / _rows][j % _cols]
								.setBackgroundColor(0xffff0000);
					} else {
						_images[j / _rows][j % _cols]
								.setBackgroundColor(0);
					}
				}
			}
			if (index++ < recorder()) {
				handler.postDelayed(runnable, now[0] - before);
			}
		} else {
			for (int j = 0; j < _cols * _rows; j++) {
				_images[j / _rows][j % _cols].setBackgroundColor(0);
			}
		}
	}

}
