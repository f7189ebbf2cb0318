/*
 * Activity that previews a puzzle image and lets the player choose one of three puzzle types, a
 * block count and sound on or off. Both settings are kept in the game.config LoveConfig. The
 * static go and goAsync methods launch either this activity or a puzzle activity directly. They
 * pass the image path, key, practise flag, replay and share builder as extras. A REC_SUCCEED
 * result coming back from a puzzle is handed on to whoever started this activity.
 */
package com.nordebex.wallpaper.game;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.BaseActivity;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.ndk.WebP;
import com.nordebex.wallpaper.oauth.OAuth;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.util.EventListener;

public class Main extends BaseActivity {
    /**
     * Exclusive upper bound: the chooser offers block counts from LEVEL_MIN up to LEVEL_MAX minus
     * one.
     */
    private static final int LEVEL_MAX = 9;

    private static final int LEVEL_MIN = 3;

    public static final int LEVEL_DEFAULT = 4;

    /**
     * Used both for the login prompt in goAsync and for every puzzle or menu started with a
     * result.
     */
    public static final int RQC_PUZZLE = 0x1001;

    public static final int REC_SUCCEED = 0x2001;

    private File target;

    @Bind(R.id.count)
    TextView txCount;

    @Bind(R.id.voice)
    TextView txVoice;

    private String fileKey = null;

    /**
     * When false the game is scored: the block-count control is hidden and puzzles always use
     * LEVEL_DEFAULT.
     */
    private boolean practise = true;

    LoveConfig config;
    OAuth.Build share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.games);
        ButterKnife.bind(this);

        try {
            config = new LoveConfig(this, "game.config");

            MobclickAgent.onEvent(this, "119");

            // Without an image path there is nothing to show, so the activity closes at once.
            String filename = getIntent().getStringExtra("filename");
            if (filename == null) {
                finish();
                return;
            }

            target = new File(filename);
            fileKey = getIntent().getStringExtra("key");

            share = getIntent().getParcelableExtra("share");

            // A missing extra keeps the field's current value, true.
            practise = getIntent().getBooleanExtra("practise", practise);
            txCount.setVisibility(practise ? View.VISIBLE : View.GONE);

            ImageInfo info = ImageEx.handle2(target);
            if (info != null) {
                ImageView imageview = (ImageView) findViewById(R.id.imageview);
                if (info.isSupportNativeDecode()) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // Integer division gives the downsampling factor, e.g. a 2000x1500 image with
                    // getMinPixels returning 800 gives 2 and decodes at half size. Any result of 1
                    // or less decodes at full size.
                    opt.inSampleSize = Math.max(info.width, info.height)
                            / Common.getMinPixels(this);
                    Bitmap mmap = BitmapFactory.decodeFile(filename, opt);
                    // A taller-than-wide picture locks the screen to portrait.
                    if (mmap.getWidth() < mmap.getHeight())
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    imageview.setImageBitmap(mmap);
                } else if (info.isWebP()) {
                    FileInputStream istream = new FileInputStream(filename);
                    Bitmap mmap;
                    // The stream is closed in finally even when the WebP decode throws.
                    try {
                        mmap = WebP.webpToBitmap(istream, info.format == 4);
                    } finally {
                        istream.close();
                    }
                    imageview.setImageBitmap(mmap);
                }
                txVoice.setText(getResources().getString(
                        R.string.game_voice,
                        config.get("voice", boolean.class,
                                true) ? "开启" : "关闭"));
                // The format string repeats its single argument, so level 4 shows as 4x4.
                txCount.setText(getString(R.string.game_count, String.format(
                        "%1$dx%1$d",
                        config.get("level", int.class, LEVEL_DEFAULT))));
                // Returning here is the only path that keeps the activity open; every other path
                // reaches finish below.
                return;
            } else
                Common.showMessage(this, R.string.nopicused);
        } catch (Exception e) {
            // Errors are caught as well, e.g. running out of memory while decoding, so any failure
            // simply closes the activity.
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        finish();
    }

    /**
     * The replay text comes from this activity's own intent, so it passes unchanged from the
     * caller to the puzzle.
     */
    private void go(Class<?> target) {
        go(this, target, this.target, fileKey, practise, getIntent()
                .getStringExtra("replay"), share);
    }

    @OnClick({ R.id.middle, R.id.easy, R.id.hard })
    void OnClick(View sender) {
        // easy starts PuzzleSwap, middle starts PuzzleCube and hard starts PuzzleBlock.
        switch (sender.getId()) {
            case R.id.easy:
                go(PuzzleSwap.class);
                return;
            case R.id.middle:
                go(PuzzleCube.class);
                return;
            case R.id.hard:
                go(PuzzleBlock.class);
                return;
        }
    }

    @OnClick(R.id.help)
    void OnHelper() {
        Common.alert(this).setTitle(R.string.game_help)
                .setMessage(R.string.description)
                .setPositiveButton(R.string.sure, null).create().show();
    }

    @OnClick(R.id.quit_game)
    void OnQuit() {
        finish();
    }

    /**
     * Opens a single-choice list of block counts; the chosen one is saved as level and shown on
     * the count view.
     */
    @OnClick(R.id.count)
    void OnVoice() {
        int level = config.get("level", int.class, LEVEL_DEFAULT);
        // LEVEL_MAX minus LEVEL_MIN gives 6 entries, and entry i reads (i+3)x(i+3), so the list
        // runs from 3x3 to 8x8.
        String[] items = new String[LEVEL_MAX - LEVEL_MIN];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.format("%1$dx%1$d", i + LEVEL_MIN);
        }

        Common.alert(this).setTitle("块数")
                .setSingleChoiceItems(items, level - LEVEL_MIN, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The choice is saved first and then read back, so the label shows exactly
                        // what was stored.
                        config.set("level", i + LEVEL_MIN).save();

                        int level = config.get("level", int.class, LEVEL_DEFAULT);
                        txCount.setText(getString(R.string.game_count, String.format("%1$dx%1$d", level)));

                        dialogInterface.cancel();
                        // Any size other than LEVEL_DEFAULT triggers a notice that scores are
                        // recorded only for the default size.
                        if (level != LEVEL_DEFAULT)
                            Common.showMessage(Main.this, String.format("画廊星只负责记录%1$dx%1$d的成绩。", LEVEL_DEFAULT));
                    }
                }).setNeutralButton(R.string.cancel, null).create().show();
    }

    @OnClick(R.id.voice)
    void OnCount() {
        // The sound setting defaults to on when it has never been saved.
        boolean voice = config.get("voice", boolean.class, true);

        config.set("voice", !voice); // 翻转使用
        config.save();
        Button btnVoice = ((Button) findViewById(R.id.voice));

        btnVoice.setText(getResources().getString(
                R.string.game_voice,
                config.get("voice", boolean.class, true) ? "开启" : "关闭"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a success from a puzzle started here is passed on; any other result leaves this
        // activity's result unset.
        if (requestCode == RQC_PUZZLE && resultCode == REC_SUCCEED)
            setResult(REC_SUCCEED);
    }

    public interface OnGoGamePrizeComplete extends EventListener {
        void OnComplete();
    }

    /**
     * Returns false without downloading when a scored game needs a login and loginAsk returns
     * false. Otherwise it starts the download of url and returns true before the download
     * finishes.
     */
    public static boolean goAsync(final Context context, final String url, final String key, final boolean practise, final String replay,
            final OAuth.Build share, final Class<?> target, final OnGoGamePrizeComplete listener) {

        // 如果未登入将跳转到登入
        if (!practise && !OAuth.current().loginAsk((Activity) context, Main.RQC_PUZZLE, "参加"))
            return false;

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Runs on a background thread; onPostExecute below runs back on the UI thread,
                // where starting activities and showing messages is allowed.
                Http.HttpResult result = HttpEx.request(url);
                // Yields the local cache path of the download, or null when the request failed.
                return result.succeeded() ? result.cache.getPath() : null;
            }

            @Override
            protected void onPostExecute(String path) {
                // The listener runs before the launch whether or not the download succeeded.
                if (listener != null) {
                    listener.OnComplete();
                }
                if (path != null)
                    go(context, target, new File(path), key, practise, replay, share);
                else
                    Common.showMessage(context, R.string.str_network_failed);
            }
        }.execute();
        return true;
    }

    /**
     * The share builder always receives the current practise flag. It gets the file path only when
     * it has none, so a path already set by the caller is kept.
     */
    public static void go(Context context, Class<?> target, File file, String key, boolean practise, String replay,
                          OAuth.Build share) {
        if (share == null)
            share = OAuth.Build.create().practise(practise);
        else
            share.practise(practise);

        if (TextUtils.isEmpty(share.file()))
            share.file(file.getPath());

        // Launching needs an existing, non-empty file; otherwise one of the messages below
        // explains why.
        if (file.exists() && file.length() > 0) {
            // A null target opens this menu activity with a filename extra. Any other target
            // starts that puzzle directly with a file extra holding the absolute path.
            if (target == null) {
                Intent intent = new Intent(context, Main.class)
                        .putExtra("filename", file.getPath())
                        .putExtra("practise", practise)
                        .putExtra("replay", replay);
                if (!TextUtils.isEmpty(key))
                    intent.putExtra("key", key);
                intent.putExtra("share", share);

                // Only an Activity can start for a result; from any other context the launch goes
                // ahead without a result coming back.
                if (context instanceof Activity)
                    ((Activity) context).startActivityForResult(intent,
                            RQC_PUZZLE);
                else
                    context.startActivity(intent);
            } else {
                LoveConfig config = new LoveConfig(context, "game.config");
                Intent intent = new Intent(context, target)
                        .putExtra("file", file.getAbsolutePath())
                        .putExtra("voice", config.get("voice", boolean.class, true))
                        .putExtra("level", (int) (practise ? config.get("level", int.class, Main.LEVEL_DEFAULT) : LEVEL_DEFAULT))
                        .putExtra("practise", practise)
                        .putExtra("replay", replay);
                if (Common.stringHasContent(key))
                    intent.putExtra("key", key);
                intent.putExtra("share", share);

                if (context instanceof Activity)
                    ((Activity) context).startActivityForResult(intent, RQC_PUZZLE);
                else
                    context.startActivity(intent);
            }
        } else if (Folder.mounted()) {
            if (file.getParentFile().exists()) {
                if (file.length() == 0)
                    Common.showMessage(context, R.string.nopicused);
            } else
                Common.showMessage(context, R.string.nofiledir);
        } else {
            Common.showMessage(context, R.string.nosdcard);
        }
    }
}
