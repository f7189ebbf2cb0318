/*
 * Abstract activity for a picture puzzle: it loads an image file, scales it to the screen, cuts it
 * into a rows-by-cols grid of tiles, and either shuffles the tiles or lays them out in a recorded
 * order. onCreate runs setBitmap, then setImage, readyImage and setLayout, and then a countdown
 * dialog that ends by calling the native create and puzzleStart. Subclasses move tiles and call
 * updateInfo, which recounts the tiles in their home slots and calls success when every tile is
 * placed. The shared _state field drives pause, resume and finish across the lifecycle callbacks.
 * In replay mode, touch input is off and the recorded moves are fed to the subclass's go through a
 * Handler.
 */
package com.nordebex.wallpaper.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.BaseActivity;
import com.nordebex.wallpaper.controls.MessageDialog;
import com.nordebex.wallpaper.library.Base64;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Game;
import com.nordebex.wallpaper.model.Api2GamePrizeItem;
import com.nordebex.wallpaper.oauth.OAuth;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timing, step counting and score strings come from native methods, while gesture and touch
 * callbacks handle the peek-at-whole-picture gesture.
 */
public abstract class PuzzleBase extends BaseActivity implements GestureDetector.OnGestureListener,
        View.OnTouchListener, PictureLayout.IRecode {
    /**
     * A decoded replay: i holds the starting tile order, and p holds one {time, a, b} triple per
     * recorded move.
     */
    public static class Replay {
        public int[] i;
        public int[][] p;

        /**
         * Layout after Base64 decoding: a 16-byte header of unsigned tile indices, then 6-byte
         * move records until the stream ends. It returns null for empty input, a header shorter
         * than 16 bytes, or any exception.
         */
        public static Replay from(String binary) {
            if (TextUtils.isEmpty(binary)) {
                return null;
            }
            ByteArrayInputStream is = null;
            try {
                is = new ByteArrayInputStream(Base64.decode(binary));
                byte[] b16 = new byte[16];
                if (is.read(b16) != b16.length) {
                    return null;
                }
                // The & 0xFF masking keeps index bytes above 127 positive instead of
                // sign-extended.
                int[] order = new int[16];
                for (int i = 0; i < order.length; i++) {
                    order[i] = b16[i] & 0xFF;
                }
                ArrayList<int[]> moves = new ArrayList<int[]>();
                byte[] b = new byte[6];
                while (is.read(b) > 0) {
                    int[] a = new int[3];
                    // Bytes 2..5 form a little-endian int, used later as a move time in
                    // milliseconds. For example, a record of {3, 7, 0xE8, 0x03, 0, 0} gives
                    // a[0]=1000, a[1]=3 and a[2]=7.
                    a[0] = (b[2] & 0xFF) + ((b[3] & 0xFF) << 8) + ((b[4] & 0xFF) << 16)
                            + ((b[5] & 0xFF) << 24);
                    a[1] = b[0] & 0xFF;
                    a[2] = b[1] & 0xFF;
                    moves.add(a);
                }
                is.close();
                Replay replay = new Replay();
                replay.i = order;
                replay.p = moves.toArray(new int[moves.size()][]);
                return replay;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns true unless the replay has an order of exactly rows*cols entries and at least one
     * move. Because from always yields 16 order entries, replay mode only applies to a 4x4 grid.
     */
    protected boolean isNotReplay() {
        return _replay == null || _replay.i == null || _replay.i.length != _rows * _cols
                || _replay.p == null || _replay.p.length <= 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobclickAgent.onEvent(this, "122");

        // The single level extra sets both dimensions, so the grid is always square; it defaults
        // to 4.
        _rows = _cols = this.getIntent().getIntExtra("level", 4);

        _sound = new SoundUtil(this, this.getIntent().getBooleanExtra("voice", true));

        _share = this.getIntent().getParcelableExtra("share");
        // The HTTP helper gets the share URLs only when a share object was passed, and null
        // otherwise.
        _http = new HttpUtil(_share != null ? _share.setUrl() : null,
                _share != null ? _share.getUrl() : null);
        practise = this.getIntent().getBooleanExtra("practise", true);

        // A replay record is optional. When it is missing or does not parse, _replay stays null
        // and the game runs in normal play mode.
        _record = JsonEx.parse(this.getIntent().getStringExtra("replay"), Api2GamePrizeItem.Ranking.Record.class);
        if (_record != null) {
            _replay = Replay.from(_record.replay);
        }
        Intent intent = this.getIntent();

        file = intent.getStringExtra("file");
        try {
            // This must run before setImage, because setImage and readyImage read the scaled
            // bitmap in map.
            setBitmap(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        fileKey = intent.getStringExtra("key");

        _http.setKey(fileKey);

        // A valid replay order is reused as the layout; with null, setImage shuffles.
        setImage(_replay != null ? _replay.i : null);

        // The current best result is only fetched for 4x4 games, matching the 4x4-only score
        // submission in success.
        if (_rows == 4) {
            _http.getRank(file, playType(), new HttpUtil.OnRequestListener() {
                @Override
                public void OnComplete(Api2Game api) {
                    if (api != null && api.headcount > 0)
                        lay.showPaihang(api.nickname, api.best_time, api.best_step);
                }
            });
        }

        _detector = new GestureDetector(PuzzleBase.this, PuzzleBase.this);

        ready();
    }

    /**
     * Shows a full-screen, non-cancellable countdown. Starting from countdown = 4, the ticks show
     * 3, 2, 1 and then Go. The tick after that (countdown -1) closes the dialog and starts the
     * game.
     */
    void ready() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.drawable_transparent);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        final TextView textView = new TextView(this);
        dialog.setContentView(textView);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(this,R.color.white));
        TextPaint textPaint = textView.getPaint();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.puzzle_countdown_text_size));
        // The text view is kept at least 1.2 times the width of "Go", so every countdown label
        // fits the same box.
        textView.setMinWidth((int) (Layout.getDesiredWidth("Go", 0, 2, textPaint) * 1.2F));
        final ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new AnticipateInterpolator());
        animation.setFillAfter(true);
        // At 900 ms, the shrink animation finishes before the next 1000 ms tick replaces the text.
        animation.setDuration(900);

        // 倒计时
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While the activity is paused during the countdown, ticks are skipped
                        // without decrementing, so the count resumes where it stopped.
                        if (countdownHeld) {
                            return;
                        }
                        if (0 > --countdown) {
                            timer.cancel();
                            dialog.cancel();
                            // The native game is created with the final tile order, after the
                            // countdown rather than in onCreate.
                            create(fileKey, playType(), _imageNum);
                            puzzleStart(false);
                        } else {
                            if (countdown > 0) {
                                textView.setText(String.valueOf(countdown));
                                _sound.playSound(65540);
                            } else {
                                textView.setText("Go");
                                _sound.playSound(65541);
                            }
                            textView.startAnimation(animation);
                        }
                    }
                });
            }
        };
        // The first tick fires at once, and the timer thread only posts to the UI thread, where
        // all view and state changes happen.
        timer.schedule(task, 0, 1000);
        dialog.show();
    }

    // 开始游戏(点到进入页面到倒计时完毕,倒计时完毕后改变状态
    protected void puzzleStart(boolean r) {
        // r is true when resuming from pause and false on the first start after the countdown.
        // Non-replay games return after the timers start.
        start();
        _state = STATE_PLAYING;
        lay.startTime();
        if (isNotReplay())
            return;

        if (r == true) {// 暂停继续时调用
            // Resuming reschedules the pending move at index. The delay is its recorded time minus
            // the elapsed game time, so a move at 5000 ms with 3200 ms elapsed fires 1800 ms
            // later.
            if (recorder() > 0 && index < recorder()) {

                handler.postDelayed(runnable, recorder(index)[0] - getTimeMillSecond());
            }
        } else {
            if (_replay != null && _replay.p != null && _replay.p.length > 0) {
                auto(_replay.p);
            }
        }
    }

    /**
     * During the countdown, pausing only holds the ticks. Otherwise it stops timers, removes any
     * queued replay step, and marks the game paused, unless it has already completed.
     */
    protected void puzzlePause() {
        if (_state == STATE_READY) {
            countdownHeld = true;
            return;
        }
        lay.stopTime();
        pause();
        // The guard keeps COMPLETE after success, so a later onPause still lets onResume finish
        // the activity.
        if (_state != STATE_COMPLETE) {
            _state = STATE_PAUSE;
        }
        handler.removeCallbacks(runnable);
    }

    /**
     * 创建游戏容器
     */
    protected final int setLayout(int width, int height) {
        int result = 0;
        if (lay == null) {
            lay = new PictureLayout(this, _images, width, height, this);
            setContentView(lay);

            // Replays get no touch listener, so the user cannot move tiles while a recording
            // plays.
            if (isNotReplay()) {
                lay.setOnTouchListener(this);
                lay.setLongClickable(true);
            }

            lay.setImageBitmap(map);
        }
        if (_images.length != 0) {
            result = mess(_images, _rows, _cols);
            lay.progress(result, _rows * _cols, step());
        }
        return result;
    }

    /**
     * Tile size is the scaled bitmap size divided by the grid size. For example, an 800x1200 map
     * in a 4x4 grid gives 200x300 tiles.
     */
    protected final void setImage(int[] order) {
        if (map.getWidth() < map.getHeight()) {
            mImageWidth = map.getWidth() / _rows;
            mImageHeight = map.getHeight() / _cols;

        } else {
            mImageWidth = map.getWidth() / _rows;
            mImageHeight = map.getHeight() / _cols;
        }
        // An order of the wrong length is ignored and replaced by a fresh shuffle.
        if (order != null && order.length == _rows * _cols) {
            _imageNum = order;
        } else {
            _imageNum = new int[_rows * _cols];
            erraLen(_rows * _cols);
        }
        readyImage();
        setLayout(mImageWidth, mImageHeight);
    }

    /**
     * Cuts map into tiles whose view id is its solved index (rows*i + j), then places the tile
     * numbered _imageNum[i] into slot i.
     */
    protected final void readyImage() {

        _images = new ImageView[_rows][_cols];
        ImageView[][] tempImages = new ImageView[_rows][_cols];
        // Replay tiles get wider padding than normal play.
        final int padding = this.isNotReplay() ? 1 : 3;
        for (int i = 0; i < _rows; i++) {
            for (int j = 0; j < _cols; j++) {// 分割后的图片
                Bitmap b2 = Bitmap.createBitmap(map, mImageWidth * j, mImageHeight * i,
                        mImageWidth, mImageHeight);
                final ImageView image = new ImageView(this);
                image.setImageBitmap(b2);// 设置分割后的图片
                image.setId(_rows * i + j);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setPadding(padding, padding, padding, padding);
                // A subclass hook that runs for each tile before it is placed.
                readyImage(image);
                tempImages[i][j] = image;
            }
        }
        // 按打乱后的顺序放置图片
        for (int i = 0; i < _imageNum.length; i++) {
            // Tile number to grid position. With a 4x4 grid and _imageNum[5] = 9, the tile cut
            // from row 2, column 1 goes to row 1, column 1.
            int x0 = _imageNum[i] / _rows;
            int y0 = _imageNum[i] % _cols;
            int x = i / _rows;
            int y = i % _cols;
            _images[x][y] = tempImages[x0][y0];
        }
    }

    /**
     * Fills _imageNum with a random permutation of 0..length-1 by drawing from a shrinking pool,
     * then swaps away tiles found in their own slots.
     */
    protected final void erraLen(int length) {
        int[] errInt = new int[length];
        for (int i = 0; i < length; i++) {
            errInt[i] = i;
        }

        int len = length;
        for (int i = 0; i < length; i++) {
            // Picks among the first len entries still in the pool. The arraycopy shifts later
            // entries left to drop the chosen one.
            int index = (int) Math.floor((Math.random() * len));
            _imageNum[i] = errInt[index];
            System.arraycopy(errInt, index + 1, errInt, index, errInt.length - 1 - index);
            len--;
        }
        // 是否会出现原始顺序，如果有则交换位置
        for (int i = 0; i < _imageNum.length; i++) {
            // A fixed point is swapped with the next entry, or with the previous one at the end.
            // For example, [0,2,1,3] becomes [2,0,1,3], then [2,0,3,1].
            if (i == _imageNum[i]) {
                System.out.println(i);
                if (i == _imageNum.length - 1) {
                    int flag2 = _imageNum[i];
                    _imageNum[i] = _imageNum[i - 1];
                    _imageNum[i - 1] = flag2;
                } else {
                    int flag = _imageNum[i];
                    _imageNum[i] = _imageNum[i + 1];
                    _imageNum[i + 1] = flag;
                }
            }
        }
    }

    protected Rect getPuzzleArea() {
        return lay.getPuzzleArea();
    }

    protected int sourceWidth;
    protected int sourceHeight;

    /**
     * Reads the image scaled to the shorter screen side, which in portrait also has the bottom bar
     * height taken off. It locks portrait orientation for tall images and keeps the unscaled
     * dimensions in sourceWidth and sourceHeight.
     */
    protected final void setBitmap(String file) throws FileNotFoundException {
        Size worker = Common.getWorkerPixels(this);
        int min = worker.isLandscape() ? worker.min() : worker.min() - Common.getBottomBarHeight(this);
        mBitmap = Common.readFile(file, min);
        sourceWidth = mBitmap.getWidth();
        sourceHeight = mBitmap.getHeight();
        // 竖屏
        if (mBitmap.getHeight() > mBitmap.getWidth()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Keeps the aspect ratio with integer math, multiplying before dividing. With min 1080 and
        // a 1000x1500 image, the height is 1080*1500/1000 = 1620.
        int height = min * mBitmap.getHeight() / mBitmap.getWidth();
        map = Common.zoomBitmap(mBitmap, min, height);
    }

    /**
     * Time and steps are captured first, because the native destroy at the end of this method runs
     * before any dialog button or network reply.
     */
    protected final void success() {

        final int score_time = this.getTime();
        final int score_step = this.step();

        if (this.isNotReplay()) {
            AlertDialog.Builder bul = Common
                    .alert(this)
                    .setTitle(R.string.congratulation)
                    .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restart relaunches the same subclass with identical extras, then
                            // finishes this instance.
                            final Intent intent = new Intent(PuzzleBase.this, PuzzleBase.this.getClass())
                                    .replaceExtras(PuzzleBase.this.getIntent());
                            PuzzleBase.this.startActivity(intent);
                            PuzzleBase.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PuzzleBase.this.finish();
                        }
                    })
                    .setMessage(
                            String.format("你的成绩：%1$s(%2$d步)", Common.second2String(score_time),
                                    score_step)).setCancelable(false);

            if (_share != null) {
                bul.setNeutralButton("炫耀成绩", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _share.clone()
                                .summary(
                                        String.format("来挑战我吧，我的成绩是%1$s(%2$d步)。%3$s",
                                                Common.second2String(score_time), score_step,
                                                _share.summary())).go(PuzzleBase.this)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        PuzzleBase.this.finish();
                                    }
                                });
                    }
                });
            }

            // 4*4秘钥处理
            if (_rows == 4 && Common.haveInternet(this) && _http.hasKey()) {
                final MessageDialog waitDialog = MessageDialog.makeWaitDialog(this,
                        getResources().getString(R.string.nowsubmit));
                waitDialog.show();
                // The score string is read before the asynchronous request, and so before destroy
                // runs below.
                String score = this.score();
                _http.setRank(score, new HttpUtil.OnRequestListener() {
                    @Override
                    public void OnComplete(Api2Game api) {
                        waitDialog.cancel();
                        if (api != null) {
                            if (api.headcount > 0) {
                                try {
                                    String msg;
                                    // The message gains a rank only when the server returns one,
                                    // and any notice is added on a new line.
                                    if (Common.stringHasContent(api.rank))
                                        msg = getString(R.string.complete_game_rank, api.headcount,
                                                Common.second2String(score_time), score_step,
                                                api.rank);
                                    else
                                        msg = getString(R.string.complete_game, api.headcount,
                                                Common.second2String(score_time), score_step);
                                    if (!TextUtils.isEmpty(api.notice))
                                        msg = msg + "\n" + api.notice;
                                    bul.setMessage(msg);
                                } catch (Exception e) {
                                }
                            }
                            Common.showEcho(PuzzleBase.this, api);
                        }
                        try {
                            bul.create().show();
                        } catch (Exception e) {

                        }
                    }
                });
            } else {
                bul.create().show();
            }

        } else {
            // Replays show the recorded time and steps, not the ones measured during playback.
            lay.updateTime(_record.time);
            Common
                    .alert(this)
                    .setTitle("拼图复盘")
                    .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Intent intent = new Intent(PuzzleBase.this, PuzzleBase.this.getClass())
                                    .replaceExtras(PuzzleBase.this.getIntent());
                            PuzzleBase.this.startActivity(intent);
                            PuzzleBase.this.finish();
                        }
                    }).setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PuzzleBase.this.finish();
                        }
                    })
                    .setMessage(String.format("复盘成绩：%1$s(%2$d步)", Common.second2String(_record.time), _record.step))
                    .setCancelable(false).create().show();
        }
        this.destroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the hold lets a countdown paused in onPause continue.
        countdownHeld = false;
        // A completed game finishes when it returns to the foreground, and a paused one asks to
        // continue.
        if (_state == STATE_COMPLETE) {
            finish();
        } else if (_state == STATE_PAUSE) {
            createdialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        puzzlePause();
    }

    private MessageDialog alert;

    /**
     * The continue dialog is built once and reused. Cancelling it by outside touch, back, or
     * touching its text resumes through puzzleStart(true).
     */
    void createdialog() {
        if (alert == null) {
            alert = new MessageDialog(this);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    puzzleStart(true);
                }
            });

            TextView textView = new TextView(this);
            textView.setText(R.string.continuegame);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    alert.cancel();
                    return false;
                }
            });
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lw_text_size_subtitle));
            int dip5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                    getResources().getDisplayMetrics());
            textView.setPadding(dip5, dip5, dip5, dip5);
            alert.setContentView(textView);
            alert.setLayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            alert.setCanceledOnTouchOutside(true);
            alert.setPadding(0);
        }
        if (!alert.isShowing()) {
            alert.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the hold first makes any tick already queued on the UI thread return without
        // acting, before the timer is cancelled.
        countdownHeld = true;
        timer.cancel();
        this.destroy();
        mBitmap.recycle();
        map.recycle();
        _sound.release();
    }

    static final int STATE_READY = 1;
    static final int STATE_PAUSE = 2;
    static final int STATE_PLAYING = 3;
    static final int STATE_COMPLETE = 4;

    /**
     * A countdown of 4 yields three numbered ticks and a Go. The state values are READY, PAUSE,
     * PLAYING and COMPLETE.
     */
    int countdown = 4, _state = PuzzleBase.STATE_READY; // 倒计时；状态：1准备，2暂停，3正在游戏，4结束
    Timer timer = new Timer();
    boolean countdownHeld;
    /**
     * Scratch lists reused by mess: tile ids in slot order, and the expected ids.
     */
    ArrayList<Integer> aLists = new ArrayList<Integer>();
    ArrayList<Integer> aList1s = new ArrayList<Integer>();
    private Bitmap mBitmap;
    protected Bitmap map;
    protected int _rows = 4, _cols = 4;
    protected int mImageWidth, mImageHeight;
    // 关卡参数
    protected ImageView[][] _images;
    protected PictureLayout lay;// 图片区域和顺序
    /**
     * Entry i is the solved index of the tile in slot i.
     */
    protected int[] _imageNum;// 图片顺序数组,开始组装的顺序
    protected GestureDetector _detector;
    protected String file, fileKey;// 地址，秘钥
    protected SoundUtil _sound;
    protected HttpUtil _http;

    /**
     * Set only when the replay extra parses. isNotReplay decides whether replay mode is actually
     * used.
     */
    public Replay _replay;// 复盘数据，保存图片顺序，人为操作顺序
    public Api2GamePrizeItem.Ranking.Record _record;// 服务器解析数据，显示时间步数

    /**
     * Implemented in the library loaded by the static initializer. create runs after the
     * countdown, and step, time and score feed the progress display, timer and ranking submission.
     */
    public native void create(String key, int puzzle, int[] replay);

    @Override
    public native void destroy();

    public native void start();

    public native void pause();

    public native void record(int x, int y);

    public native int step();

    public native long time();

    public native String score();

    public native String about();

    boolean practise;

    /**
     * Passed to both the rank lookup and the native create.
     */
    abstract protected int playType();

    abstract protected void readyImage(ImageView image);

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * A long press shows the whole picture, and ACTION_UP in onTouch hides it again.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        lay.showAll(true);
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Called after tiles change. When every tile is home, it plays the completion sound and
     * pauses, then marks COMPLETE in that order so the pause cannot leave the state as PAUSE, and
     * then shows the result.
     */
    protected void updateInfo() {
        lay.reset(_images, mImageWidth, mImageHeight);
        int r = setLayout(mImageWidth, mImageHeight);
        // 合成完毕
        if (r == _rows * _cols) {
            if (this.isNotReplay()) {
                // The result code is only set for normal play, not replays.
                this.setResult(8193);
            }
            _sound.playSound(65539);
            puzzlePause();
            _state = STATE_COMPLETE;
            lay.updateTime();
            success();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * A subclass hook for touches the gesture detector did not consume.
     */
    public boolean onTouch(MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                lay.showAll(false);
                break;
            default:
        }
        // Short-circuit evaluation means the subclass hook only runs when the detector reports the
        // event unhandled.
        return _detector.onTouchEvent(event) || onTouch(event);
    }

    /**
     * Counts the tiles whose id matches the expected solved index of their slot, reading slots row
     * by row. In a 4x4 grid with only slots 0 and 5 correct, it returns 2.
     */
    public int mess(ImageView[][] mImages, int rows, int cols) {
        aLists.clear();
        aList1s.clear();
        for (ImageView[] mImage : mImages) {
            for (ImageView aMImage : mImage) {
                aLists.add(aMImage.getId());
            }
        }
        int m;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                m = j + i * rows;
                aList1s.add(m);
            }
        }

        int k = 0;
        for (int size = 0; size < aLists.size(); size++) {
            if (aList1s.get(size).equals(aLists.get(size))) {
                k++;
            }
        }
        return k;
    }

    @Override
    public int getTime() {
        // Whole seconds, truncated, so 2599 ms becomes 2.
        return (int) getTimeMillSecond() / 1000;
    }

    public long getTimeMillSecond() {
        return time();
    }

    @Override
    public int getStep() {
        return step();
    }

    protected int[] recorder(int position) {
        return _recorder.get(position);
    }

    protected int recorder() {
        return _recorder.size();
    }

    /**
     * Appends the recorded moves and starts playback through the subclass's go.
     */
    protected void auto(int[][] ints) {
        if (ints != null) {
            Collections.addAll(_recorder, ints);
            go();
        }

    }

    /**
     * Advances replay playback; it runs from auto and from the delayed runnable.
     */
    protected abstract void go();

    private ArrayList<int[]> _recorder = new ArrayList<int[]>();
    /**
     * Position of the next recorded move to play, used when resuming.
     */
    int index = 0;
    /**
     * Created with the activity, so posted replay steps run on the main thread.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            go();
        }
    };
    OAuth.Build _share;

    static {
        System.loadLibrary("BitmapDecoder");
    }
}
