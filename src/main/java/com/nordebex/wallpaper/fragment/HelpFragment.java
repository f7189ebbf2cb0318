/*
 * Hosts a pull-to-refresh WebView that loads either a URL passed in the arguments or a default
 * help page built from the app version, version code and channel. The view enables JavaScript, DOM
 * storage, databases and the app cache, and exposes this fragment's download and setRing methods
 * to page script as "LoveWallpaper". Page lifecycle, JS dialogs, progress and downloads go through
 * the clients defined here. The page title becomes the activity title unless the "change.title"
 * argument is false, and the options menu offers reload and open-in-browser.
 */
package com.nordebex.wallpaper.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.SslWebViewClient;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("SetJavaScriptEnabled")
@TargetApi(Build.VERSION_CODES.FROYO)
public class HelpFragment extends BaseFragment {
    private PullToRefreshWebView pullRefreshWebView;
    private ProgressBar progressBar;
    private WebView webView;
    private TextView mTips;

    /**
     * Takes a string version, an integer version code and a string channel, filled in onCreateView
     * when no "url" argument is given.
     */
    private final String URL = "http://www.faq-site.example/android-faq.html?version=%s&version_code=%d&channel_id=%s";

    private String mName;
    /**
     * Optional "pv" argument; when present, every finished page load records an analytics event
     * carrying it.
     */
    private String pv;
    /**
     * Set from the "change.title" argument and checked by setTitle.
     */
    boolean isChangeTitle = true;
    
    @Override
    public void onDestroyView() {
        // Destroys the pull-to-refresh wrapper and ignores any exception or error it throws. It
        // then loads a blank document before dropping the view references, which the client
        // callbacks null-check.
        try {
            pullRefreshWebView.destory();
            pullRefreshWebView = null;
        } catch (Exception e) {
        } catch (Error e) {
        }
        
        webView.loadData("<html />", "text/html", "UTF-8");
        webView = null;
        progressBar = null;
        mTips = null;
        
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            pv = getArguments().getString("pv");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds two overflow items: 0x1001 reloads and 0x1002 opens the current URL in an external
        // browser, both matched in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 0x1001, Menu.NONE, R.string.refresh),
                MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 0x1002, Menu.NONE, R.string.default_webbrower),
                MenuItem.SHOW_AS_ACTION_NEVER);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == 0x1001) {
            webView.reload();
        } else if (item.getItemId() == 0x1002) {
            // Any failure, such as no app handling the URL, is caught and only logged.
            try {
                Uri uri = Uri.parse(webView.getUrl());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
                this.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    void setTitle(CharSequence title) {
        // Changes the activity title only while isChangeTitle is set and the fragment is attached.
        if (this.isChangeTitle) {
            if (getActivity() != null)
                getActivity().setTitle(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_helper, container, false);

        pullRefreshWebView = (PullToRefreshWebView) view.findViewById(R.id.webView);
        progressBar = (ProgressBar) view.findViewById(R.id.pbProgress);
        // Hidden until a page starts; a maximum of 100 matches the 0 to 100 values from
        // onProgressChanged.
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setMax(100);
        mTips = (TextView) view.findViewById(R.id.text1);
        webView = pullRefreshWebView.getRefreshableView();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // App cache capped at 8 MB, 1024 * 1024 * 8 = 8,388,608 bytes.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        // Page script can call this fragment's @JavascriptInterface methods through
        // window.LoveWallpaper.
        webView.addJavascriptInterface(this, "LoveWallpaper");
        webView.setWebViewClient(mWebClient);
        webView.setWebChromeClient(new WebViewChromeClient(pullRefreshWebView));
        webView.setDownloadListener(mDownloadListener);

        // A non-empty "url" argument takes priority; otherwise the default help page loads with
        // the help title. The "name" argument is kept for APK installs.
        boolean defaultUrl = true;
        Bundle bundle = getArguments();
        if (bundle != null) {
            String url = bundle.getString("url");
            if (Common.stringHasContent(url)) {
                webView.loadUrl(url);
                defaultUrl = false;
            }
            mName = bundle.getString("name");
            isChangeTitle = bundle.getBoolean("change.title", true);
        }

        if (defaultUrl) {
            setTitle(getString(R.string.help));
            // Fills the three query placeholders in order: version name, numeric version code,
            // then channel.
            String url = String.format(URL, Common.getAppVersion(getActivity()), Common.getAppVersionCode(getActivity()), Common.getChannel(getActivity()));
            webView.loadUrl(url);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Most recent URL from onPageStarted; the download listener compares against it to tell
     * whether the download came from navigating to the page itself.
     */
    private String lastUrl = null;
    private WebViewClient mWebClient = new SslWebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each load starts the bar as indeterminate at 0, until the first progress update
            // makes it determinate.
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }

            lastUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Callbacks can arrive after onDestroyView has nulled the views, hence the checks.
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            if (mTips != null)
                mTips.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(pv)) {
                MobclickAgent.onEvent(getActivity(), "165", pv);
            }

            super.onPageFinished(view, url);
        }
    };

    public class WebViewChromeClient extends PullToRefreshWebView.PullToRefreshWebChromeClient {

        public WebViewChromeClient(PullToRefreshWebView web) {
            super(web);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Common.alert(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .create().show();

            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Copies the page title into the activity title, subject to isChangeTitle.
            setTitle(view.getTitle());
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The alert cannot be cancelled, so OK is the only way out; it confirms the result and
            // lets page script continue.
            Common.alert(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create().show();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (progressBar != null) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(newProgress);
            }
        }
    };

    @JavascriptInterface
    public void download(String url, String name, boolean open) {
        Common.download(getActivity(), url, name, name, open);
    }

    @JavascriptInterface
    public void setRing(String url, String name, boolean open) {
        Intent intent = Common.downloadGen(getActivity(), url, name, name, open).putExtra("ring", true);
        Common.startService(getActivity(), intent);
    }

    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            try {
                // A URL whose lowercased path ends in ".apk" goes to Common.InstallApk with mName;
                // anything else opens in an app chooser for the MIME type guessed from the URL.
                if (Uri.parse(url.toLowerCase()).getPath().endsWith(".apk")) {
                    Common.InstallApk(getActivity(), url, mName);
                } else {
                    String mime = Common.getMimeFromUrl(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, "请选择"));
                }
            } catch (Exception ex) {
                // navigation below runs either way
            } finally {
                // leave the page that only pointed at the download
                if (Common.stringIsEmpty(webView.getUrl())) {
                    // With no page of its own loaded, the host activity finishes. If the download
                    // URL is the page that just started, the view steps back, or finishes the
                    // activity when there is no history.
                    if (getActivity() != null)
                        getActivity().finish();
                } else if (url.equals(lastUrl)) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        if (getActivity() != null)
                            getActivity().finish();
                    }
                }
            }

        }
    };


}
