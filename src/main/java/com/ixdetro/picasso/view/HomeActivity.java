/*
 * Hosts the app's main screen: a bottom navigation bar that swaps tab fragments, plus the startup
 * of analytics, ads, downloads, broadcast receivers and background tasks. onCreate runs the
 * first-launch guide and app-ad check at once. It then posts a decor-view task that inflates the
 * layout and picks a starting tab, and queues lazyLoadConfig behind that task so the heavier setup
 * runs once the layout exists. Intents that arrive later go through onNewIntent to a transfer
 * handler, a self-restart or a keyword search. Static fields expose the live instance and main
 * layout to other screens. onDestroy releases receivers, downloads, the database and timers in one
 * pass.
 */
package com.ixdetro.picasso.view;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.ixdetro.ad.bean.ixdetro.AdBundleBean;
import com.ixdetro.analysis.AnalysisNameInterface;
import com.ixdetro.analysis.AnalysisVisit;
import com.ixdetro.generalcontroller.RepeatTimer;
import com.ixdetro.http.RequestParams;
import com.ixdetro.picasso.IxdetroApplication;
import com.ixdetro.picasso.Const;
import com.ixdetro.picasso.download.DownloadCommonUtils;
import com.ixdetro.picasso.download.DownloadService;
import com.ixdetro.picasso.gro.GroManager;
import com.ixdetro.picasso.model.bean.TitleBean;
import com.ixdetro.picasso.model.bean.livewallpaper.LwBean;
import com.ixdetro.picasso.model.bean.ringtone.RtBean;
import com.ixdetro.picasso.model.bean.wallpaper.WpBean;
import com.ixdetro.picasso.model.database.DbHelper;
import com.ixdetro.picasso.model.manager.KVManager;
import com.ixdetro.picasso.model.manager.MPlayerManager;
import com.ixdetro.picasso.model.manager.NavFragmentManager;
import com.ixdetro.picasso.model.manager.PopupWindowManager;
import com.ixdetro.picasso.model.manager.SearchHistoryManager;
import com.ixdetro.picasso.model.manager.SkinManager;
import com.ixdetro.picasso.model.manager.TransferManager;
import com.ixdetro.picasso.model.manager.VipManager;
import com.ixdetro.picasso.model.manager.WpImageSizeManager;
import com.ixdetro.picasso.receiver.AppChangeReceiver;
import com.ixdetro.picasso.receiver.DownloadReceiver;
import com.ixdetro.picasso.share.ShareToQQ;
import com.ixdetro.picasso.task.common.CheckLocalUnInstallAppTask;
import com.ixdetro.picasso.task.common.ClearFileTask;
import com.ixdetro.picasso.task.common.UpdateUserTask;
import com.ixdetro.picasso.task.wallpaper.WpCategoryAlbumTask;
import com.ixdetro.picasso.task.wallpaper.WpCategoryUpdateTask;
import com.ixdetro.picasso.util.AdUtil;
import com.ixdetro.picasso.util.AnalysisUtil;
import com.ixdetro.picasso.util.HttpClientSingleton;
import com.ixdetro.picasso.util.NetworkAnalysisUtil;
import com.ixdetro.picasso.util.PermissionUtil;
import com.ixdetro.picasso.util.UmengAnaUtil;
import com.ixdetro.picasso.util.UmengOnlineUtil;
import com.ixdetro.picasso.util.UrlUtil;
import com.ixdetro.picasso.util.UserUtil;
import com.ixdetro.picasso.util.WeiBoUtil;
import com.ixdetro.picasso.util.nav.NavUtil;
import com.ixdetro.picasso.view.ad.AdDialog;
import com.ixdetro.picasso.view.ad.AdDialogFragment;
import com.ixdetro.picasso.view.common.KeywordActivity;
import com.ixdetro.picasso.view.guide.GuideFragment;
import com.ixdetro.picasso.view.nav.NavBaseFragment;
import com.ixdetro.picasso.view.nav.NavBottomBar;
import com.ixdetro.picasso.view.ringtone.RtDetailPlayImageButton;
import com.ixdetro.picasso.view.ringtone.RtItem;
import com.ixdetro.util.CrashlyticsUtil;
import com.ixdetro.util.DeviceUtil;
import com.ixdetro.util.LogUtil;
import com.ixdetro.util.LoginUtil;
import com.ixdetro.util.NetUtil;
import com.ixdetro.util.PrefUtil;
import com.ixdetro.util.ToastUtil;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.wxapi.WXManager;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Main tab host; it also receives Weibo share results through the WbShareCallback methods near the
 * end.
 */
public class HomeActivity extends BaseActivity implements AnalysisNameInterface, WbShareCallback {
    /**
     * Set to the running activity in onCreate and cleared in onDestroy, so other code can reach
     * the home screen while it exists; it is null before creation and after destruction.
     */
    public static HomeActivity sInstance;
    public static boolean hasInstance = false;

    private static final String tag = "HomeActivity";
    private AppChangeReceiver mAppChangeReceiver;
    private DownloadReceiver mDownloadReceiver;

    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 11;
    /**
     * Built as a field initializer, so it exists before onCreate runs.
     */
    final RxPermissions rxPermissions = new RxPermissions(this);

    /**
     * True while the first-launch guide covers the screen; while it is true, the default tab
     * selection and the ad dialog are held back until the guide's finish listener runs.
     */
    private boolean mGuideShow;
    /**
     * 上传进度条
     */
    public ProgressBar uploadProgressBar;
    /**
     * 消息提示
     */
    public PopupWindow noticePopWindow;
    /**
     * 主界面刷新handle
     */
    private static final Handler handleViewDelay = new Handler();
    private AdDialog adDialog;
    /**
     * Static, so the value set by the last setMainLayout call stays reachable through
     * getMainLayout without an activity reference.
     */
    private static MainLayout mMainLayout;
    private NavViewPager mMainNavViewPager;
    /**
     * -1 means no primary module has been chosen for manual entry.
     */
    private int mPrimaryIndex = -1;
    /**
     * Indexed by primary index; slots that were never set hold -1, filled in lazily by the getter
     * and setter below.
     */
    private List<Integer> mSecondaryIndices = new ArrayList();
    private MainFragment.onBackHomePageListener mBackHomePageListener;

    private NavBottomBar mBottomBar;
    /**
     * Despite the name, after each tab switch this holds the fragment currently shown; launch
     * compares against it to choose between reload and switch.
     */
    private NavBaseFragment mOldFragment;
    private List<onMenuKeyListener> menuKeyListeners = new ArrayList<>();
    /**
     * Set in onDestroy before cleanup starts, so isDestory reports true during teardown.
     */
    private boolean mIsDestory = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published before initActivity so code reached from the guide or ad launch can already
        // find the instance.
        sInstance = HomeActivity.this;
        hasInstance = true;

        // Runs before the content view is set, so the guide and app ad start before the layout
        // exists; loadDefaultContent later guards against a null bottom bar for this reason.
        initActivity();

        if (getWindow() != null && getWindow().getDecorView() != null) {
            // Deferring layout inflation to a post on the decor view lets the window attach first;
            // the config work is queued again behind it, on the bottom bar if it now exists,
            // otherwise on a new Handler.
            getWindow().getDecorView().post(() -> {
                lazyLoadMain();
                if (getBottomBar() != null) {
                    getBottomBar().post(mConfigRunnable);
                    LogUtil.i(tag, "bottom is not null");
                } else {
                    new Handler().post(mConfigRunnable);
                }
            });
            // Runs right away, not inside the posted task, so a keyword link in the launch intent
            // opens even before the main layout is inflated.
            launchKeywordActivity(getIntent());
        } else {
            // Without a decor view there is nothing to post to, so the layout and config load run
            // synchronously in order.
            lazyLoadMain();
            lazyLoadConfig();
        }
    }

    private void lazyLoadMain() {
        setContentView(R.layout.main_activity);
        initView();
    }

    /**
     * Holds the deferred config load so onCreate can post it to either the bottom bar or a
     * Handler.
     */
    private Runnable mConfigRunnable = () -> {
        lazyLoadConfig();
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            LogUtil.i(tag, "onRequestPermissionsResult result = " + result + " requestCode == " + requestCode);
        }
        // Two branches: request code 11 is the storage request, answered by a permission dialog
        // when denied; any other code walks the results and shows a settings hint only for denied
        // phone-state or coarse-location permissions.
        if (requestCode != PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (Manifest.permission.READ_PHONE_STATE.equalsIgnoreCase(permission)) {
                        ToastUtil.showToast(this, "\u5f53\u524d\u5e94\u7528\u7f3a\u5c11\u5fc5\u8981\u6743\u9650\uff0c\u8bf7\u5728,\u8bbe\u7f6e->\u6743\u9650,\u6253\u5f00\u6240\u9700\u6743\u9650");
                    } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equalsIgnoreCase(permission)) {
                        ToastUtil.showToast(this, "\u5f53\u524d\u5e94\u7528\u7f3a\u5c11\u5fc5\u8981\u6743\u9650,\u8bf7\u5728,\u8bbe\u7f6e->\u6743\u9650,\u6253\u5f00\u6240\u9700\u6743\u9650");
                    }
                }
                LogUtil.i(tag, "onRequestPermissionsResult permission = " + permission);
            }
        } else {
            // An empty result array, which happens when the request is interrupted, falls through
            // to the dialog just as a denial does.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                PermissionUtil.showPermissionDialog(this);
            }
        }
    }


    /**
     * Heavy startup work deferred until after the layout is set; each call registers receivers
     * again, so it is meant to run once per activity instance.
     */
    private void lazyLoadConfig() {
        GroManager.getInstance().bindActivity(this);
        GroManager.getInstance().preLoadAds();
        // 开启Umeng、Crashlytics统计
        try {
            MobclickAgent.onEvent(this, "app_start_single_user");
            MobclickAgent.onEvent(this, "app_start_portrait_wp");
            CrashlyticsUtil.startCrashlytic(this);
        } catch (Exception e) {
            LogUtil.i(HomeActivity.this, e.getMessage());
        } catch (Error e) {
            LogUtil.i(HomeActivity.this, e.getMessage());
        }

        // 初始化下载服务
        DownloadService.create(HomeActivity.this);

        // 发送初始化打开，激活统计
        AnalysisUtil.initVisit(HomeActivity.this);
        AnalysisUtil.initApp(HomeActivity.this);

        // Clears the window background once the content view covers the screen, so the window is
        // not drawn underneath it.
        getWindow().setBackgroundDrawable(null);

        WXManager.initWXAPI(HomeActivity.this);

        // 处理皮肤问题
        SkinManager.requestSkinDatas(HomeActivity.this);

        // 初始化壁纸图片尺寸
        WpImageSizeManager.initManager(HomeActivity.this);

        // Re-arms the first-failure flags so CDN and service exceptions are treated as first
        // occurrences again in this session.
        NetworkAnalysisUtil.IS_FIRST_CDN_EXCEPTION = true;
        NetworkAnalysisUtil.IS_FIRST_SERVICE_EXCEPTION = true;

        // Must pair with unregistReceivers in onDestroySomething; registering twice without
        // unregistering would leave duplicate receivers.
        registReceiver();

        // 初始化微博SDK
        WeiBoUtil.getInstance().initWeibo(this);
        // Hands the launch intent to the transfer handler only after the receivers and the Weibo
        // SDK are set up, so actions it triggers can use them.
        TransferManager.transferAction(this, getIntent());

        // 请求标题数据
        TitleBean.requestTitle(HomeActivity.this);

        // 统计是否存在外置存储卡
        UmengAnaUtil.generalOp(this,
                DeviceUtil.hasExternalStorage(this) ? "exist_external_sdcard" : "nonexist_external_sdcard");

        // DeviceUtil.hasExternalStorage is queried a second time here only for the log line.
        LogUtil.i(tag, "have stoage = " + DeviceUtil.hasExternalStorage(HomeActivity.this));
        LogUtil.i(tag, "stoage path = " + DeviceUtil.getExternalStorage(HomeActivity.this));
        LogUtil.i(tag, "root path = " + Const.Dir.ROOT);
        // 壁纸分类接口对象的创建
        initBeanFactory();
        // 载入本地缓存数据
        KVManager.init(HomeActivity.this);
        //接口请求
        executeTask();
    }

    public boolean isGuideShow() {
        return mGuideShow;
    }

    /**
     * The guide flag is read with default false, so the guide shows only when the stored
     * "guide_first" value is true; it is reset to false right away, so it shows at most once.
     */
    protected void initActivity() {
        LogUtil.i(HomeActivity.this, "initActivity");
        HttpClientSingleton.setUserAgent(HomeActivity.this);
        /**
         * 第一次进入进行新手指导
         */
        if (PrefUtil.getBoolean(HomeActivity.this, "guide_first", false)) {
            mGuideShow = true;
            PrefUtil.putBoolean(HomeActivity.this, "guide_first", false);
            // When the guide finishes, the tab selection that initView skipped runs here; the app
            // ad is not shown on this path.
            GuideFragment.launch(this).setGuideFinishListener(() -> {
                mGuideShow = false;
                loadDefaultContent();
                LogUtil.i(HomeActivity.this, "GuideFragment finish");
            });
        }
        //是否引导是否进行了
        if (mGuideShow) {
            return;
        }
        //显示app广告
        showAdApp();
    }

    // 非VIP用户按需显示应用广告
    private void showAdApp() {
        if (VipManager.isVipLocal(this)) {
            return;
        }
        AdBundleBean adBundleBean = AdUtil.getAdApp();
        if (adBundleBean == null) {
            LogUtil.i(HomeActivity.this.tag, "ad is null");
            return;
        }
        if (AdDialogFragment.needShowAd(this)) {
            LogUtil.i(HomeActivity.this.tag, "need show ad");
            AdDialogFragment.launch(HomeActivity.this, adBundleBean);
        }
    }

    /**
     * UI和事件处理
     */
    protected void initView() {
        // 导航开始
        mBottomBar = (NavBottomBar) findViewById(R.id.menu_bottom_ll);
        // Each tab click sends the same label to both analytics systems, except the discover tab,
        // which records "bottom_nav_discover" in AnalysisUtil and "bottom_nav_ringtone" in Umeng,
        // then hands the tab's fragment to launch.
        mBottomBar.setOnItemClickListener(new NavBottomBar.OnItemClickListener() {
            @Override
            public void onHomeClick(View v) {
                AnalysisUtil.event("nav_op", "bottom_nav_home");
                UmengAnaUtil.anaNav(v.getContext(), "bottom_nav_home");
                launch(NavFragmentManager.getHomeFragment());
            }

            @Override
            public void onPortraitClick(View v) {
                AnalysisUtil.event("nav_op", "bottom_nav_portrait");
                UmengAnaUtil.anaNav(v.getContext(), "bottom_nav_portrait");
                launch(NavFragmentManager.getWpFragment());
            }

            @Override
            public void onThreeClick(View v) {
                AnalysisUtil.event("nav_op", "bottom_nav_square");
                UmengAnaUtil.anaNav(v.getContext(), "bottom_nav_square");
                launch(NavFragmentManager.getSquareFragment(UrlUtil.getSquareUrl()));
            }

            @Override
            public void onFourClick(View v) {
                AnalysisUtil.event("nav_op", "bottom_nav_videowp");
                UmengAnaUtil.anaNav(v.getContext(), "bottom_nav_videowp");
                launch(NavFragmentManager.getVideoWpFragment());
            }

            @Override
            public void onDiscoverClick(View v) {
                AnalysisUtil.event("nav_op", "bottom_nav_discover");
                UmengAnaUtil.anaNav(v.getContext(), "bottom_nav_ringtone");
                launch(NavFragmentManager.getOneBuyFragment(UrlUtil.getRingUrl()));
            }

            @Override
            public void onPersonClick(View v) {
                AnalysisUtil.event("nav_op", "bottom_nav_person");
                UmengAnaUtil.anaNav(v.getContext(), "bottom_nav_person");
                launch(NavFragmentManager.getUserFragment());
            }

            // Clicking the tab that is already shown reloads it instead of switching. Otherwise
            // the new fragment becomes visible before the old one is hidden, and is then recorded
            // as the current fragment.
            private void launch(NavBaseFragment fragment) {
                if (mOldFragment == fragment) {
                    NavUtil.reload(mOldFragment);
                } else {

                    NavUtil.launch(HomeActivity.this, mOldFragment, fragment);
                    if (fragment != null) {
                        fragment.visibleHint(true);
                    }
                    if (mOldFragment != null) {
                        mOldFragment.visibleHint(false);
                    }
                    mOldFragment = fragment;
                }
            }
        });
        // While the guide is showing, the default tab, the ad dialog and the dialog timestamp
        // update all wait; the guide's finish listener only restores the default tab.
        if (mGuideShow) {
            return;
        }

        loadDefaultContent();
        if (IxdetroApplication.getDialogConfig(this).isShow()) {
            getAdDialog().show();
        }
        // The dialog timestamp is rewritten whether or not the dialog was shown this time.
        IxdetroApplication.getDialogConfig(this).rewriteTime(this);
    }

    /**
     * Creates the ad dialog on first use and reuses the same instance afterward.
     */
    private AdDialog getAdDialog() {
        if (adDialog == null) {
            adDialog = new AdDialog(this);
        }
        return adDialog;
    }

    /**
     * Picks the starting tab from the online "init_nav" parameter, ignoring case: "video" selects
     * the FOUR tab, "horizontal" selects PORTRAIT, and anything else selects HOME. A null value
     * also selects HOME, because equalsIgnoreCase returns false for null.
     */
    private void loadDefaultContent() {

        // Reached from the guide's finish listener too, which can run before initView has found
        // the bottom bar.
        if (mBottomBar == null) {
            return;
        }

        String initNav = UmengOnlineUtil.getConfigParam(this, "init_nav");
        if ("video".equalsIgnoreCase(initNav)) {
            mBottomBar.performClickNav(NavBottomBar.NavType.FOUR);
        } else if ("horizontal".equalsIgnoreCase(initNav)) {
            mBottomBar.performClickNav(NavBottomBar.NavType.PORTRAIT);
        } else {
            mBottomBar.performClickNav(NavBottomBar.NavType.HOME);
        }
    }

    public NavBottomBar getBottomBar() {
        return mBottomBar;
    }

    private void initBeanFactory() {
        WpBean.initPageFactory();
        LwBean.initPageFactory();
        RtBean.initPageFactory();
    }

    /**
     * Starts the background tasks; the search history is loaded between them on the calling
     * thread.
     */
    private void executeTask() {
        CheckLocalUnInstallAppTask checkLocalAppTask = new CheckLocalUnInstallAppTask(getApplicationContext());
        checkLocalAppTask.execute();
        new ClearFileTask().execute();
        SearchHistoryManager.initHistoryData(HomeActivity.this);
        new WpCategoryUpdateTask(this).execute();
        new WpCategoryAlbumTask(this).execute();
    }

    /**
     * Routing: an intent with no action goes to the transfer handler, the refresh action restarts
     * this activity, and any other action is checked for a keyword link.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null || intent.getAction() == null) {
            TransferManager.transferAction(this, intent);
        } else if (intent.getAction().equals("com.androidesk._action_refresh")) {
            try {
                LogUtil.i(HomeActivity.this, "onNewIntent action = " + intent.getAction());
                // Restarts by finishing and launching a fresh instance. FLAG_ACTIVITY_NEW_TASK is
                // needed because the start comes from the application context, not from an
                // activity.
                finish();
                Intent intent1 = new Intent(getApplicationContext(), HomeActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent1);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        } else {
            launchKeywordActivity(intent);
        }
    }

    /**
     * Opens a keyword search only when the intent's data URI carries a "key" query parameter; for
     * example, a URI ending in "?key=cat" launches KeywordActivity with "cat". A missing intent,
     * URI or parameter does nothing.
     */
    private void launchKeywordActivity(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String key = data.getQueryParameter("key");
                if (key != null) {
                    KeywordActivity.launch(this, key);
                }
            }
        }
    }

    /**
     * 注册广播接收器
     */
    private void registReceiver() {

        // 注册下载服务广播
        mDownloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        // The download receiver listens for an app-internal action string equal to this class's
        // full name.
        filter.addAction("com.ixdetro.picasso.view.HomeActivity");
        registerReceiver(mDownloadReceiver, filter);

        // 注册应用程序广播
        mAppChangeReceiver = new AppChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry a "package:" data URI, and a filter with
        // actions but no data scheme would not match them.
        intentFilter.addDataScheme("package");
        registerReceiver(mAppChangeReceiver, intentFilter);
    }

    /**
     * 注销广播接收器
     */
    private void unregistReceivers() {
        if (mDownloadReceiver != null) {
            unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
        if (mAppChangeReceiver != null) {
            unregisterReceiver(mAppChangeReceiver);
            mAppChangeReceiver = null;
        }
    }

    protected void onResume() {
        super.onResume();

        // Each time the screen returns, a logged-out user triggers a login task, while a logged-in
        // user's profile data is refreshed.
        if (!UserUtil.isLogin()) {
            new UpdateUserTask(this, "login", null).execute();
        } else {
            UserUtil.refreshMyselfData(this, null);
        }

        // 发送微件心跳统计
        sendWidgetHeart();

        // 应用启动统计
        initNoSendHeartDay();

        LogUtil.i(HomeActivity.this, "onResume");
        // Restarts the repeat timers that onPause stopped.
        RepeatTimer.resetAppRepeatTimer();

        AnalysisUtil.activateVisit(HomeActivity.this);
    }

    protected void onPause() {
        super.onPause();
        LogUtil.i(HomeActivity.this, "onPause");

        AnalysisUtil.onBackPressed(HomeActivity.this);

        // Stops any ringtone preview tied to the detail play button when leaving the screen.
        MPlayerManager.stopRingtone((RtDetailPlayImageButton)findViewById(R.id.rtDetailPlayImageButton1));
        RepeatTimer.stopAllRepeatTimer();
    }

    /**
     * 重置打开APP时的提示
     */
    private void resetParams() {
        // Re-arms the network warning notice so it can show again on the next app launch.
        PrefUtil.putBoolean(HomeActivity.this, "show_warn_notice", true); // 重置网络提示
    }

    public boolean isDestory() {
        return mIsDestory;
    }

    /**
     * Teardown in one pass: ads, then saving KV and search data, stopping timers and HTTP
     * requests, closing the popup, unregistering receivers, stopping downloads, closing the
     * database and destroying the nav fragments.
     */
    protected void onDestroySomething() {

        AdUtil.destoryAd();

        KVManager.save(HomeActivity.this);

        SearchHistoryManager.saveHistoryData(HomeActivity.this);

        // The static flag tells running repeat timers to stop even before RepeatTimer.onDestory
        // runs below.
        RepeatTimer.STOP_ALLREPEATIMER = true;

        HttpClientSingleton.getInstance().cancelRequests(HomeActivity.this, true);

        resetParams();

        PopupWindowManager.closeWarnNoticePopwindow(noticePopWindow);
        unregistReceivers();
        clearListeners();

        //停止所有的下载线程
        DownloadCommonUtils.stopDownloadService(this);
        // The static in-progress download list would outlive this activity, so it is cleared along
        // with the stopped service.
        DownloadReceiver.downingList.clear();

        DbHelper.closeDb();

        // 停止一些定时器
        RepeatTimer.onDestory();

        NavFragmentManager.destoryFragment();
    }

    protected void onDestroy() {
        // Playback is paused and the last ringtone item reset before the static instance is
        // cleared and cleanup runs; super.onDestroy is called last.
        LogUtil.i(HomeActivity.this, "onDestroy");
        if (MPlayerManager.getPlayer().isPlaying()) {
            MPlayerManager.pausePlayer();
        }
        RtItem.resetLastPlayRtItem();
        mIsDestory = true;
        hasInstance = false;
        sInstance = null;
        onDestroySomething();
        super.onDestroy();
    }

    /**
     * 以下是设置手动进入指定壁纸模块接口
     */
    public int getPrimaryIndex() {
        return mPrimaryIndex;
    }

    public void setPrimaryIndex(int primaryIndex) {
        this.mPrimaryIndex = primaryIndex;
    }

    /**
     * Pads the list with -1 up to primaryIndex, then returns the stored value; for example, on an
     * empty list getSecondaryIndex(2) grows it to [-1, -1, -1] and returns -1. A negative index
     * skips the padding and returns -1.
     */
    public int getSecondaryIndex(int primaryIndex) {
        while (mSecondaryIndices.size() <= primaryIndex) {
            mSecondaryIndices.add(-1);
        }
        if(mSecondaryIndices.size() == 0 || primaryIndex < 0) {
            return -1;
        }
        return mSecondaryIndices.get(primaryIndex);
    }

    /**
     * Pads with -1 the same way before storing; on an empty list setSecondaryIndex(1, 4) leaves
     * [-1, 4]. A negative primaryIndex is not padded and makes set throw
     * IndexOutOfBoundsException.
     */
    public void setSecondaryIndex(int primaryIndex, int secondaryIndex) {
        while (mSecondaryIndices.size() <= primaryIndex) {
            mSecondaryIndices.add(-1);
        }
        this.mSecondaryIndices.set(primaryIndex, secondaryIndex);
    }

    public static MainLayout getMainLayout() {
        return mMainLayout;
    }

    public void setMainLayout(MainLayout slideMenuView) {
        // Writes the static field through an instance method, so the layout stays readable from
        // getMainLayout after this activity goes away.
        this.mMainLayout = slideMenuView;
    }

    public NavViewPager getMainNavViewPager() {
        return mMainNavViewPager;
    }

    public void setMainNavViewPager(NavViewPager mainViewPager) {
        this.mMainNavViewPager = mainViewPager;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back notifies the home-page listener but still falls through to the default back
        // handling, while Menu notifies every registered listener in the order added and consumes
        // the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getBackHomePageListener() != null) {
                getBackHomePageListener().onBack();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menuKeyListeners != null) {
                for (int i = 0; i < menuKeyListeners.size(); i++) {
                    menuKeyListeners.get(i).onMenuKeyDown();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void clearListeners() {
        DownloadReceiver.clearListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(HomeActivity.this, "requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);

        // A Weibo authorization result is forwarded only when the Weibo API exists and result data
        // came back.
        if (WeiBoUtil.getInstance().getWbapi() != null && data != null) {
            LogUtil.i(HomeActivity.this.tag, "reget SSO");
            WeiBoUtil.getInstance().getWbapi().authorizeCallback(this, requestCode, resultCode, data);
        }

        // QQ登录回调
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, LoginUtil.getUserQQAuthListener(this));
        } else if (requestCode == 10100) {
            if (resultCode == RESULT_OK) {
                Tencent.handleResultData(data, LoginUtil.getUserQQAuthListener(this));
            }
        } else if (requestCode == 1005 && resultCode == 1006) {
            if (NavFragmentManager.getDiscoverFragment() != null) {
                NavFragmentManager.getDiscoverFragment().refreshLoginInfo();
            }
        }

        // QQ分享回调
        if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, ShareToQQ.getQQShareListener(this));
            Tencent.handleResultData(data, ShareToQQ.getQQShareListener(this));
        }

    }

    public void setBackHomePageListener(MainFragment.onBackHomePageListener listener) {
        this.mBackHomePageListener = listener;
    }

    public MainFragment.onBackHomePageListener getBackHomePageListener() {
        return mBackHomePageListener;
    }

    @Override
    public void onComplete() {
        ToastUtil.showToast(this, R.string.share_success_tip1);
    }

    @Override
    public void onError(UiError uiError) {
        ToastUtil.showToast(this, R.string.share_fail);
    }

    @Override
    public void onCancel() {
        ToastUtil.showToast(this, R.string.share_cancel);
    }

    @Override
    public boolean eventPage() {
        return false;
    }

    /**
     * Listeners are kept until the activity is gone and are called in the order they were added.
     */
    public void addMenuKeyListener(onMenuKeyListener keyListener) {
        this.menuKeyListeners.add(keyListener);
    }

    public interface onMenuKeyListener {
        void onMenuKeyDown();
    }

    /**
     * 刷新当前页面：先隐藏，200毫秒后再显示
     * 调用这个方法 页面会闪烁
     */
    public static synchronized void closeKeyRefreshView(FragmentActivity activity) {
        MainFragment mainFragment = MainFragment.getInstance(activity);
        if (mainFragment != null) {
            View curView = (View) mainFragment.getCurrentPage();
            // Does nothing when no MainFragment or no current page exists, so nothing is
            // scheduled.
            if (curView != null && handleViewDelay != null) {
                curView.setVisibility(View.GONE);
                handleViewDelay.postDelayed(() -> curView.setVisibility(View.VISIBLE), 200);
            }
        }
    }

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    public static final long days = 1000L * 60l * 60l * 24l; //1000ms * 60s * 60m * 24h
    public static final String permissionTime = "permissionTime";


    /**
     * Resends the last heartbeat visit only while a network is available; otherwise it waits for
     * the next onResume.
     */
    public void initNoSendHeartDay() {
        if (NetUtil.isNetworkAvailable(this)) {
            AnalysisUtil.resendLastHeartVisit(this);
        }
    }

    /**
     * 发送微件心跳统计
     */
    public void sendWidgetHeart() {
        // Each enabled widget size sends its own heartbeat, using its own preference key for the
        // day it was last sent; both, one or neither may fire.
        if (PrefUtil.getBoolean(this, "widget4x4_enable_key", false)) {
            AnalysisUtil.sendHeartVisit(this, AnalysisVisit.HeartType.Widget4x4, "widget4x4_key_heart_day");
        }
        if (PrefUtil.getBoolean(this, "widget4x1_enable_key", false)) {
            AnalysisUtil.sendHeartVisit(this, AnalysisVisit.HeartType.Widget4x1, "widget4x1_key_heart_day");
        }
    }

    /**
     * Returns the tab fragment currently shown, or null before the first tab launch.
     */
    public NavBaseFragment getNavBaseFragment() {
        return mOldFragment;
    }
}
