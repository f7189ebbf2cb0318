/*
 * An abstract game activity that subclasses finish with reset(), type() and click(). onCreate
 * binds the frame, reads the score API settings from the "api" intent extra, and loads the cover
 * bitmap. play() then defers reset() until the frame has a size. While a game's Timing exists, a
 * once-a-second handler loop writes the elapsed time and step count into the title, and onResume
 * and onPause start and stop both. succeeded() ends the round, posts the result, and offers a
 * restart or an exit.
 */
package com.nordebex.wallpaper.game.flipcard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.BaseActivity;
import com.nordebex.wallpaper.game.SoundUtil;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Game;
import com.nordebex.wallpaper.model.Api2IndexGame;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public abstract class FlipCard extends BaseActivity implements View.OnTouchListener {
    public static final int RESULT_SUCCEEDED = 0x2001;
    public static final int ROW = 8;
    public static final int COLUMN = 5;
    public static final int COUNT = 20;
    /**
     * 8 rows by 5 columns give 40 grid cells.
     */
    public static final int SUM = ROW * COLUMN;
    @Bind(R.id.frame1) protected FrameLayout frame;
    private Api2IndexGame.Api2FlipCard _api;
    protected SoundUtil _sound;
    protected Timing _timing;
    protected Bitmap cover;
    protected final Handler handler = new Handler();
    protected Random random = new Random(System.currentTimeMillis());

    /**
     * Reposts itself every second, and removes any pending copy first so only one loop stays
     * queued.
     */
    private Runnable update = new Runnable() {
        @Override
        public void run() {
            update();
            handler.removeCallbacks(update);
            handler.postDelayed(update, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment);
        ButterKnife.bind(this);

        _sound = new SoundUtil(this, true);
        _api = JsonEx.parse(getIntent().getStringExtra("api"), Api2IndexGame.Api2FlipCard.class);
        cover = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.flipcard_cover)).getBitmap();

        frame.setOnTouchListener(this);
        play();

        // Clearing first keeps a single update loop running.
        handler.removeCallbacks(update);
        handler.postDelayed(update, 1000);
    }

    protected void update() {
        if (_timing != null) {
            // Milliseconds are divided down to seconds; type 2 picks one mode label and every
            // other type picks the other.
            setTitle(String.format("%1$s模式(%2$s, %3$d步)", type() == 2 ? "无尽" : "经典", Common.second2String((int) (_timing.time() / 1000)), _timing.step()));
        }
    }

    private void play() {
        // A width of 0 means the frame has not been laid out yet, and reset() needs its size; the
        // listener removes itself so reset() runs once.
        if (frame.getWidth() == 0) {
            frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists from API 16, and older devices use the
                    // deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        frame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    reset();
                }
            });
        } else {
            reset();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_timing != null) {
            _timing.start();
        }

        handler.removeCallbacks(update);
        handler.postDelayed(update, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (_timing != null) {
            _timing.pause();
        }

        handler.removeCallbacks(update);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking drops the pointer-index bits, so only a finger lifting counts as a click;
        // returning true consumes the gesture so ACTION_UP is delivered.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            click(event.getX(), event.getY());
        }
        return true;
    }

    abstract void reset();

    abstract int type();

    abstract void click(float x, float y);

    public static File folder() {
        // A "flip" folder under the app cache, created on first use.
        File cache = new File(Folder.cache(), "flip");
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return cache;
    }

    public static File[] files() {
        return folder().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".jpg");
            }
        });
    }

    /**
     * Shuffles in place by moving a random element from among the first n positions to the end, 2n
     * times; the size never changes, and an empty list skips the loop.
     */
    protected <T> void randomArray(List<T> array) {
        int n = array.size();
        for (int i = 0; i < n * 2; i++) {
            array.add(array.remove(random.nextInt(n)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 0x1001 restarts the game through play().
        menu.add(Menu.NONE, 0x1001, 0, "重来").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == 0x1001) {
            play();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected void succeeded() {
        // A null _timing means no round is running, and setting it to null below stops a second
        // report and stops the title updates.
        if (_timing == null) {
            return;
        }
        setResult(RESULT_SUCCEEDED);
        _sound.playSound(0x10003);
        _timing.pause();

        final int time = (int) (_timing.time() / 1000);
        final int step = _timing.step();
        _timing = null;

        // A TreeMap sends the form fields ordered by key.
        TreeMap<String, String> post = new TreeMap<>();
        post.put("time", String.valueOf(time));
        post.put("click", String.valueOf(step));
        post.put("type", String.valueOf(type()));

        setBusy(true);
        HttpEx.postAsync(_api.set_score, post, new Http.OnPostComplete() {
            @Override
            public void onComplete(String data, Object... args) {
                setBusy(false);
                // When the reply does not parse, api is null and the message keeps just the time
                // and steps.
                Api2Game api = JsonEx.parse(data, Api2Game.class);

                String message = String.format("时间: %1$s, 步骤: %2$d", Common.second2String(time), step);
                // Adds the rank line only when the server returned one, and appends any notice
                // after it.
                if (api != null) {
                    if (Common.stringHasContent(api.rank)) {
                        message = String.format("你的成绩：%1$s(%2$s步)\n你的排名：%3$s", Common.second2String(time), step, api.rank);
                    } else {
                        message = String.format("你的成绩：%1$s(%2$s步)", Common.second2String(time), step);
                    }
                    if (!TextUtils.isEmpty(api.notice)) {
                        message += "\n" + api.notice;
                    }
                }

                new AlertDialog.Builder(FlipCard.this).setTitle("完成")
                        .setMessage(message)
                        .setPositiveButton("重开", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reset();
                            }
                        })
                        .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }
}
