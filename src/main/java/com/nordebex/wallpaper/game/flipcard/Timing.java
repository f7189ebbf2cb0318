/*
 * Works as a stopwatch that can be paused, based on SystemClock.elapsedRealtime(), and also counts
 * steps. _last is the start of the running segment, or 0 while paused, and _time is the sum of the
 * finished segments.
 */
package com.nordebex.wallpaper.game.flipcard;

import android.os.SystemClock;

public class Timing {

    private long _last = 0;
    private long _time = 0;
    private int _step = 0;

    /**
     * Resets time, steps and the running state; start() must be called afterwards to begin timing.
     */
    public Timing create() {
        _last = 0;
        _time = 0;
        _step = 0;
        return this;
    }

    public Timing start() {
        if (_last == 0) {
            _last = SystemClock.elapsedRealtime();
        }
        return this;
    }

    public Timing pause() {
        if (_last > 0) {
            _time += SystemClock.elapsedRealtime() - _last;
            _last = 0;
        }
        return this;
    }

    public Timing step(int lag) {
        _step += lag;
        return this;
    }

    public long time() {
        // Adds the live segment while the stopwatch is running.
        return _last > 0 ? _time + SystemClock.elapsedRealtime() - _last : _time;
    }

    public int step() {
        return _step;
    }

    /**
     * Splits elapsed seconds by the units 60, 60, 24, 30 and 12, labels each part from name and
     * leaves out zero parts. 3725 s gives 1, 2 and 5 with the third, second and first labels, and
     * 0 s gives 0 with the first label. Anything beyond 12 months uses the last label.
     */
    public String second() {
        int[] units = {60, 60, 24, 30, 12};
        String[] name = {"秒", "分", "小时", "天", "月", "年"};
        String text = "";
        long second = time() / 1000;
        if (second == 0) {
            text += String.format("%1$d%2$s", second, name[0]);
        } else {
            for (int i = 0; i < units.length; i++) {
                long mm = units[i];
                if (second % mm != 0) {
                    text = String.format("%1$d%2$s%3$s", second % mm, name[i], text);
                }
                second /= mm;
                if (second == 0) {
                    break;
                }
            }
            if (second > 0) {
                text = String.format("%1$d%2$s%3$s", second, name[name.length - 1], text);
            }
        }
        return text;
    }

}
