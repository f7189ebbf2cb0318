/*
 * Startup screen that picks a start image, runs the API initialisation, then moves on to the main
 * screen. onCreate first tries a time-windowed holiday image from Folder.load(), then an ad image
 * from Folder.ad(). Failing both, it shows the default background, a per-channel logo and rotating
 * tips. OnInitApi stores the response in mJson and either calls goMain at once or, if a start
 * image is shown, reveals an enter button and schedules gomainrunnable after waittime ms. Taps and
 * the delayed runnable all end in goMain, while unCancel and removed callbacks keep a paused
 * screen from navigating.
 */
package com.nordebex.wallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordebex.wallpaper.activity.BaseActivity;
import com.nordebex.wallpaper.activity.HelpActivity;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.ShortcutOnclickActivity;
import com.nordebex.wallpaper.library.AsyncTaskForHttpImage;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.library.Rand;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.ndk.WebP;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Description: 首页<br>
 */
public class Welcome2Activity extends BaseActivity implements Common.OnInitApiListener {

    /**
     * Delay in milliseconds before gomainrunnable fires once the response has arrived while a
     * start image is shown.
     */
    private final int waittime = 3000;

    /**
     * mPath holds the file name of the shown start image (null when none), mJson the response from
     * OnInitApi, and mAdUrl the link read from ad.config for an ad image.
     */
    private String mPath, mJson, mAdUrl;

    private Handler mHandler = new Handler();

    /**
     * Parsed from index 4 of a holiday image's name and passed to goMain only by the holiday image
     * tap.
     */
    private int mNumber;

    private TextView tvTip, tvProgress;

    private ImageView imgBackground, imgChannel;

    private LinearLayout linInfo, linLogo;

    private Button btApp;

    /**
     * Cleared in onPause so a gomainrunnable already queued does nothing while paused; onResume
     * sets it again and reposts the runnable if the response has arrived.
     */
    private boolean unCancel = true;

    Runnable gomainrunnable = new Runnable() {

        @Override
        public void run() {
            if (unCancel)
                goMain(mJson, null, 0);
        }
    };
    /**
     * Shows a new tip every 5000 ms, starting one past a random index and wrapping to 0; e.g. with
     * 4 tips and a random start of 3 the first tip shown is index 0. It reposts itself until
     * onPause removes it.
     */
    Runnable runnable = new Runnable() {

        private int current;
        private String[] tips;

        @Override
        public void run() {
            if (tips == null) {
                tips = getResources().getStringArray(R.array.tips);
                current = Rand.nextInt(tips.length);
            }
            current++;
            if (current >= tips.length)
                current = 0;
            tvTip.setText(tips[current]);
            mHandler.postDelayed(this, 5000);
        }
    };

    public View.OnClickListener hdClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Acts only once mJson has content, that is after OnInitApi, and removes the queued
            // gomainrunnable so goMain is not reached twice.
            if (Common.stringHasContent(mJson)) {
                mHandler.removeCallbacks(gomainrunnable);
                goMain(mJson, null, mNumber);
            }
        }
    };

    /**
     * Also requires a link from ad.config; passing it as url makes goMain open HelpActivity.
     */
    public View.OnClickListener adClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Common.stringHasContent(mJson) && Common.stringHasContent(mAdUrl)) {
                mHandler.removeCallbacks(gomainrunnable);
                goMain(mJson, mAdUrl, 0);
            }
        }
    };

    public View.OnClickListener goClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Common.stringHasContent(mJson)) {
                mHandler.removeCallbacks(gomainrunnable);
                goMain(mJson, null, 0);
            }
        }
    };

    /*
     * 开始显示的提示
     */
    void setMsg(String s) {
        tvProgress.setText(s);
    }

    @Override
    protected void onResume() {
        // A non-null mJson means the response already arrived, possibly while paused, so the
        // runnable is posted immediately instead of waiting the full delay again.
        if (mJson != null) {
            unCancel = true;
            mHandler.removeCallbacks(gomainrunnable);
            mHandler.post(gomainrunnable);
        }

        // Same host check as in onCreate; removing before posting keeps only one copy of the tip
        // loop running.
        if (Common.mainApi.contains("api-host.example")) {
            mHandler.removeCallbacks(runnable);
            mHandler.post(runnable);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        unCancel = false;
        mHandler.removeCallbacks(runnable);

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobclickAgent.onEvent(Welcome2Activity.this, "113");

        // 设定好快捷，防止意外
        ShortcutOnclickActivity.refresh(this);

        Common.addOnShortcut(this, new String[] {
            "57"
        });

        // The image download pool gets 6 threads on Wi-Fi and 2 otherwise.
        AsyncTaskForHttpImage.setCorePoolSize(Common.isWiFi(this) ? 6 : 2);

        CacheEx.makeDirs();

        setContentView(R.layout.activity_welcome);

        imgBackground = (ImageView) findViewById(R.id.image1);
        imgChannel = (ImageView) findViewById(R.id.image2);
        tvTip = (TextView) findViewById(R.id.text1);
        tvProgress = (TextView) findViewById(R.id.text2);

        linLogo = (LinearLayout) findViewById(R.id.linear1);
        linInfo = (LinearLayout) findViewById(R.id.linear2);
        btApp = (Button) findViewById(R.id.button1);

        btApp.setVisibility(View.GONE);
        btApp.setOnClickListener(goClickListener);

        String channel = Common.getChannel(this);

        setMsg("设置节日壁纸");
        // The ad folder is tried only when no holiday image decoded, and the default background
        // only when neither did.
        mPath = setBackgroundImage(Folder.load());

        // 节日壁纸，显示图，点击直接 goMain，带参数
        if (Common.stringHasContent(mPath)) {

            imgBackground.setOnClickListener(hdClickListener);
            linLogo.setVisibility(View.INVISIBLE);

            // Holiday names are comma-separated, with start time, end time and orientation in the
            // first three fields and an optional integer at index 4.
            String[] times = new File(mPath).getName().split(",");
            if (times.length > 4)
                mNumber = Integer.parseInt(times[4]);
        } else {
            mPath = setBackgroundImage(Folder.ad());

            if (Common.stringHasContent(mPath)) {

                imgBackground.setOnClickListener(adClickListener);
                linLogo.setVisibility(View.INVISIBLE);

                LoveConfig infos = new LoveConfig(this, "ad.config");
                // ad.config maps the image file name to a string array: index 1 is the click link
                // and index 2, when present and non-empty, is requested once to count the
                // impression.
                String[] info = infos.get(mPath, String[].class);
                if (info != null && info.length >= 2) {
                    mAdUrl = info[1];

                    // 统计展印
                    if (info.length > 2 && Common.stringHasContent(info[2]))
                        HttpEx.requestAsync(this, info[2], false, null);
                }

            } else {

                // 设置背景
                try {
                    // Errors as well as exceptions are caught so a failed load of the default
                    // background does not stop startup.
                    imgBackground.setImageResource(R.drawable.wel);
                } catch (Error | Exception e) {
                }

                // 渠道 Log
                try {
                    setMsg("设置首发Logo");
                    // The logo is read from assets under chl/ named after the channel; a missing
                    // file throws IOException and leaves imgChannel unchanged.
                    InputStream stream = getAssets().open("chl/" + channel + ".png");
                    Bitmap bmp = BitmapFactory.decodeStream(stream);
                    stream.close();
                    if (bmp != null)
                        imgChannel.setImageBitmap(bmp);
                } catch (IOException e) {
                }

                // 轮播提示
                if (Common.mainApi.contains("api-host.example")) {
                    mHandler.post(runnable);
                } else {
                    tvTip.setText(R.string.connection_test_server);
                }
            }
        }

        // The request reports progress through onProgress and its result through OnInitApi, both
        // below.
        setMsg("请求初始化线程");

        // 发起请求
        Common.initApi(this, this);
    }

    @Override
    public void onProgress(String msg) {
        setMsg(msg);
    }

    @Override
    public void OnInitApi(String html) {

        // Stored first because the tap listeners and onResume test it before moving on.
        mJson = html;

        // 有背景图时显示进入按钮，延时进入主页面
        if (Common.stringHasContent(mPath)) {

            // The enter button slides in from one width to the right with an overshoot, while the
            // info block slides down by its own height and is then hidden.
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            anim.setInterpolator(new OvershootInterpolator());
            anim.setDuration(500);

            btApp.setVisibility(View.VISIBLE);
            btApp.startAnimation(anim);

            TranslateAnimation anim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            anim2.setInterpolator(new DecelerateInterpolator());
            anim2.setDuration(500);

            linInfo.startAnimation(anim2);
            linInfo.setVisibility(View.INVISIBLE);

            // Moves on automatically after waittime unless a tap or onPause gets there first.
            mHandler.postDelayed(gomainrunnable, waittime);
        } else {
            goMain(mJson, null, 0);
        }
    }

    /*
     * 进入主页面，有链接时进入 HelpActivity
     */
    private void goMain(String json, String url, int number) {
        // A url with content selects HelpActivity and adds main=true and the url; json is added
        // only when it has content, and number only when above 0, sent as a string.
        Intent intent = new Intent(this, Common.stringHasContent(url) ? HelpActivity.class : MainActivity.class);

        if (Common.stringHasContent(url))
            intent.putExtra("main", true);

        if (Common.stringHasContent(json))
            intent.putExtra("json", json);

        if (Common.stringHasContent(url))
            intent.putExtra("url", url);

        if (number > 0)
            intent.putExtra("number", String.valueOf(number));

        startActivity(intent);
        // finish takes this screen off the back stack once the next one starts.
        finish();
    }

    /*
     * 设置首页图片
     */
    private String setBackgroundImage(File folder) {
        String path = null;

        if (folder != null) {
            File[] files = folder.listFiles();
            if (files != null) {

                Size display = Common.getPixels(this, false);

                // Compared with field 2 of each file name: 1 when the screen is wider than tall,
                // otherwise 0.
                final String ori = String.valueOf(display.x > display.y ? 1 : 0);

                // 按本地时区换算的当前秒数
                TimeZone tz = ((GregorianCalendar) GregorianCalendar.getInstance()).getTimeZone();
                int offsetMillis = tz.getRawOffset();
                // Seconds since the epoch shifted by the zone's raw offset, without daylight
                // saving; e.g. a UTC+8 zone adds 28800 s. This is compared with the start and end
                // fields of each name.
                final long time = (System.currentTimeMillis() + offsetMillis) / 1000;

                // 先删除多个过期的
                boolean check = true;
                Bitmap draw = null;
                // Every file is scanned even after a match so that empty, misnamed and expired
                // files get deleted; check turns false after the first decoded image, so later
                // matches are skipped.
                for (File file : files) {
                    try {
                        if (file.isDirectory())
                            continue;

                        if (file.length() <= 0) {
                            file.delete();
                            continue;
                        }

                        String[] times = file.getName().split(",");
                        // Names with fewer than four comma fields are deleted as unusable.
                        if (times.length < 4) {
                            file.delete();
                            continue;
                        }

                        long start = Long.parseLong(times[0]);
                        long end = Long.parseLong(times[1]);
                        // A file past its end time is deleted; one whose window has not yet
                        // started is kept for a later launch.
                        if (time > end) {
                            file.delete();
                            continue;
                        }

                        // 优先取最先的一张
                        if (check && time > start && time < end && ori.equals(times[2])) {
                            if (draw != null && !draw.isRecycled()) {
                                imgBackground.setImageBitmap(null);
                                draw.recycle();
                                draw = null;
                            }
                            // 新方法的处理样式
                            ImageInfo info = ImageEx.handle(file);
                            // ImageEx.handle picks the decoder: natively supported formats go to
                            // BitmapFactory and WebP to the native decoder, whose flag is true
                            // when format is 4. Any other format leaves draw null and the next
                            // file is tried.
                            if (info.isSupportNativeDecode())
                                draw = BitmapFactory.decodeFile(file.getAbsolutePath());
                            else if (info.isWebP()) {
                                FileInputStream fis = new FileInputStream(file);
                                try {
                                    draw = WebP.webpToBitmap(fis, info.format == 4);
                                } finally {
                                    fis.close();
                                }
                            }

                            // Only a successful decode records the name and stops further
                            // matching; onCreate tests this name to choose the tap behaviour.
                            if (draw != null) {
                                path = file.getName();
                                imgBackground.setImageBitmap(draw);
                                check = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {

                        // An out-of-memory error while decoding is flagged on the application
                        // object and the loop goes on to the next file.
                        LoveApplication.current().isOOM = true;

                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Null when the folder is null or cannot be listed, or when no file decoded.
        return path;
    }

}
