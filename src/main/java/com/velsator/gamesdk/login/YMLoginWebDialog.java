/*
 * Shows a full-screen web login and reports a single outcome to the callback. The constructor
 * builds the view, configures the WebView and loads the session's login base URL, but only when
 * that URL is http or https. The page reports its outcome in one of two ways: it navigates to a
 * URL containing login_success, login_failure or login_cancel, or it calls the Bridge methods
 * exposed as Android and AndroidSDK. The first outcome sets mFinished, writes the session on
 * success, calls the callback and dismisses, which destroys the WebView. While the page loads,
 * session values are injected repeatedly as window.SDK_CONFIG, and one http(s) navigation carrying
 * fromSwap=1 and an appId switches the session's business base URL to that page's origin.
 */
package com.velsator.gamesdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.velsator.gamesdk.YMGameAPP;
import com.velsator.gamesdk.YMMCallback;
import com.velsator.gamesdk.convert.YMBDConvertManager;
import com.velsator.gamesdk.internal.YMCenteredWebPanel;
import com.velsator.gamesdk.internal.YMSdkSession;
import com.velsator.gamesdk.util.YMSdkLogger;

import java.util.Locale;

final class YMLoginWebDialog extends Dialog {

    private final Activity mActivity;
    private final YMMCallback mCallback;
    private final YMSdkSession mSession;

    private WebView mWebView;
    private FrameLayout mRootView;
    private View mLoadingView;
    /**
     * Set by the first of the success, failure or cancel handlers; afterwards every handler, every
     * config injection and show() return early.
     */
    private boolean mFinished = false;
    private boolean mLoadingHidden = false;
    /**
     * applyFullscreen runs from init, onStart and the listener itself, so this keeps the
     * visibility listener from being attached more than once.
     */
    private boolean mUiVisibilityListenerAttached = false;
    /**
     * Latched once a redirect is accepted, so the business base URL is switched at most once per
     * dialog.
     */
    private boolean mAllianceRedirectObserved = false;

    YMLoginWebDialog(Activity activity, YMMCallback callback) {
        super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        mActivity = activity;
        mCallback = callback;
        mSession = YMSdkSession.getInstance(activity);
        // init runs inside the constructor, so an invalid URL reports failure and dismisses before
        // the caller ever calls show(); show() then does nothing because mFinished is set.
        init();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createContentView());
        applyFullscreen();
        setupWebView();
        String loginUrl = buildLoginUrl(mSession.getLoginBaseUrl());
        // buildLoginUrl returns an empty string for an empty base or a non-http(s) scheme, which
        // becomes failure code -4.
        if (TextUtils.isEmpty(loginUrl)) {
            handleLoginFailure(-4, "登录地址无效");
            return;
        }
        YMSdkLogger.d("兜底登录页开始加载：" + loginUrl);
        mWebView.loadUrl(loginUrl);
        // The page may not be ready to receive the config yet, so injection is retried on a timer
        // as well as from the load callbacks.
        scheduleInjectSdkConfig();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The system can bring the bars back while the dialog is stopped, so the flags are applied
        // again each time it starts.
        applyFullscreen();
    }

    private void applyFullscreen() {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_FORCE_NOT_FULLSCREEN would override FLAG_FULLSCREEN, so it is cleared.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        window.setAttributes(params);

        View decorView = window.getDecorView();
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Both branches set the same flags, except that the sticky immersive flag is added only on
        // API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(visibility);
        } else {
            decorView.setSystemUiVisibility(visibility);
        }

        if (!mUiVisibilityListenerAttached) {
            mUiVisibilityListenerAttached = true;
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the fullscreen bit has been cleared, for example after the user swipes
                    // the bars in, the full flag set is applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        applyFullscreen();
                    }
                }
            });
        }
    }

    private View createContentView() {
        mRootView = new FrameLayout(mActivity);
        mRootView.setBackgroundColor(Color.WHITE);

        mWebView = new WebView(mActivity);
        mRootView.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The overlay is added after the WebView, so it draws on top of it until
        // hideLoadingDelayed sets it to GONE.
        mLoadingView = YMCenteredWebPanel.createLoadingOverlay(mActivity);
        mRootView.addView(mLoadingView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return mRootView;
    }

    private void setupWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        Bridge bridge = new Bridge();
        // The same Bridge instance is registered under both names, so the page can call either
        // window.Android or window.AndroidSDK.
        mWebView.addJavascriptInterface(bridge, "Android");
        mWebView.addJavascriptInterface(bridge, "AndroidSDK");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                observeAllianceRedirect(url);
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // On older APIs this overload returns false and lets the load proceed. Redirects
                // are observed only for main-frame requests, but outcome URLs are matched for
                // every frame.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request.isForMainFrame()) {
                        observeAllianceRedirect(request.getUrl().toString());
                    }
                    return handleUrl(request.getUrl().toString());
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                observeAllianceRedirect(url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                observeAllianceRedirect(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                observeAllianceRedirect(url);
                // Config is injected at once and the retry schedule restarts, because a new page
                // replaces any earlier window.SDK_CONFIG.
                injectSdkConfig();
                scheduleInjectSdkConfig();
                hideLoadingDelayed(600);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Injection is repeated on each progress step above 10 and overwrites the same
                // globals each time. The hide calls at 90 and in onPageFinished race, and
                // mLoadingHidden lets only the first one act.
                if (newProgress > 10) {
                    injectSdkConfig();
                }
                if (newProgress >= 90) {
                    hideLoadingDelayed(400);
                }
            }
        });
    }

    private void hideLoadingDelayed(long delayMs) {
        // The check is repeated inside the Runnable because dismiss() may null mLoadingView, or an
        // earlier post may hide it, before this one runs.
        if (mLoadingHidden || mLoadingView == null) {
            return;
        }
        Runnable hide = new Runnable() {
            @Override
            public void run() {
                if (mLoadingHidden || mLoadingView == null) {
                    return;
                }
                mLoadingHidden = true;
                mLoadingView.setVisibility(View.GONE);
            }
        };
        if (delayMs <= 0) {
            mLoadingView.post(hide);
        } else {
            mLoadingView.postDelayed(hide, delayMs);
        }
    }

    /**
     * Outcome markers are matched as substrings anywhere in the URL. Returning true stops the
     * WebView from loading that URL. For example, ...?login_success&user_id=7&token=abc succeeds
     * with username "". If user_id or token is missing, success is not reported and the URL is
     * checked for the other markers, then loaded normally if none match.
     */
    private boolean handleUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (url.contains("login_success")) {
            Uri uri = Uri.parse(url);
            String userId = uri.getQueryParameter("user_id");
            String token = uri.getQueryParameter("token");
            String username = uri.getQueryParameter("username");
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
                YMBDConvertManager.reportLoginSuccess("");
                handleLoginSuccess(userId, token, username == null ? "" : username);
                return true;
            }
        }

        if (url.contains("login_failure")) {
            Uri uri = Uri.parse(url);
            // If error_code is missing or not numeric, parseInt yields -1. A missing error_msg is
            // replaced by a default text in handleLoginFailure.
            handleLoginFailure(parseInt(uri.getQueryParameter("error_code")), uri.getQueryParameter("error_msg"));
            return true;
        }

        if (url.contains("login_cancel")) {
            handleLoginCancel();
            return true;
        }

        return false;
    }

    private String buildLoginUrl(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) {
            return "";
        }
        Uri uri = Uri.parse(baseUrl);
        String scheme = uri.getScheme();
        // The scheme check is case-insensitive, and any other scheme, or none, gives an empty URL.
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return "";
        }
        return uri.toString();
    }

    private void observeAllianceRedirect(String url) {
        // Acts only while the session has an alliance value and no redirect has yet been accepted.
        if (mAllianceRedirectObserved || TextUtils.isEmpty(mSession.getAlliance()) || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                return;
            }
            String fromSwap = readUrlParameter(uri, "fromSwap");
            String appId = readUrlParameter(uri, "appId");
            if (!"1".equals(fromSwap) || TextUtils.isEmpty(uri.getHost()) || TextUtils.isEmpty(appId)) {
                return;
            }
            String allianceBaseUrl = buildOrigin(uri);
            if (TextUtils.isEmpty(allianceBaseUrl)) {
                return;
            }
            String previousBaseUrl = mSession.getBusinessBaseUrl();
            // The session is updated before the latch is set, so an exception thrown there leaves
            // the observer armed for the next URL.
            mSession.setAllianceBusinessBaseUrl(allianceBaseUrl);
            mAllianceRedirectObserved = true;
            YMSdkLogger.d("联盟登录已进入接端 H5：baseUrl=" + allianceBaseUrl
                + ", appId=" + appId + ", fromSwap=" + fromSwap);
            // The floating window theme is refreshed only when the origin actually changed, and
            // any failure is logged and ignored.
            if (!allianceBaseUrl.equals(previousBaseUrl)) {
                try {
                    YMGameAPP.getInstance().refreshFloatingWindowTheme();
                } catch (Exception ignored) {
                    YMSdkLogger.d("联盟接端地址已更新，悬浮球主题稍后加载");
                }
            }
        } catch (Exception e) {
            YMSdkLogger.d("解析联盟登录重定向信息失败：" + e.getMessage());
        }
    }

    private String buildOrigin(Uri uri) {
        String scheme = uri.getScheme();
        String authority = uri.getEncodedAuthority();
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(authority)) {
            return "";
        }
        return new Uri.Builder()
            .scheme(scheme.toLowerCase(Locale.US))
            .encodedAuthority(authority)
            .path("/")
            .build()
            .toString();
    }

    /**
     * The query is checked first. Otherwise the text after the fragment's first '?' is parsed by
     * prefixing a fixed base URL, which lets Uri's query parser be reused; that host is never
     * read. A fragment without '?', or one ending in '?', gives "".
     */
    private String readUrlParameter(Uri uri, String key) {
        String value = uri.getQueryParameter(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        String fragment = uri.getFragment();
        if (TextUtils.isEmpty(fragment)) {
            return "";
        }
        int queryIndex = fragment.indexOf('?');
        if (queryIndex < 0 || queryIndex >= fragment.length() - 1) {
            return "";
        }
        Uri fragmentUri = Uri.parse("https://sdk.local/?" + fragment.substring(queryIndex + 1));
        String fragmentValue = fragmentUri.getQueryParameter(key);
        return fragmentValue == null ? "" : fragmentValue;
    }

    private void scheduleInjectSdkConfig() {
        if (mFinished || mWebView == null) {
            return;
        }
        // Each delay counts from this call rather than from the previous attempt, so injection
        // runs about 100, 300, 800, 1500 and 2500 ms later. Each run rechecks mFinished and the
        // current page.
        int[] delays = new int[]{100, 300, 800, 1500, 2500};
        for (final int delay : delays) {
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    injectSdkConfig();
                }
            }, delay);
        }
    }

    private void injectSdkConfig() {
        if (mFinished || !isOnLoginPage()) {
            return;
        }
        // Session values are escaped to fit inside single-quoted JS literals, and platform is
        // always '0'. Each consumer step, localStorage, the onSDKConfigReady hook and the
        // SDK_CONFIG_READY event, runs in its own try, so one failing does not stop the rest.
        String js = "(function(){"
                + "window.SDK_CONFIG={app_id:'" + escapeJs(mSession.getAppId())
                + "',channel_id:'" + escapeJs(mSession.getChannelId())
                + "',alliance:'" + escapeJs(mSession.getAlliance())
                + "',platform:'0',device_id:'" + escapeJs(mSession.getDeviceId()) + "'};"
                + "window.__YM_SDK_CONFIG_READY=true;"
                + "try{localStorage.setItem('SDK_CONFIG',JSON.stringify(window.SDK_CONFIG));}catch(e){}"
                + "try{if(typeof window.onSDKConfigReady==='function'){window.onSDKConfigReady(window.SDK_CONFIG);}}catch(e){}"
                + "try{window.dispatchEvent(new Event('SDK_CONFIG_READY'));}catch(e){}"
                + "})();";
        // evaluateJavascript exists from API 19. Older versions run the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(js, null);
        } else {
            mWebView.loadUrl("javascript:" + js);
        }
    }

    /** True while the view shows the login page's origin, or the alliance page that it handed over to. */
    private boolean isOnLoginPage() {
        String url = mWebView == null ? null : mWebView.getUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String origin = buildOrigin(Uri.parse(url));
        return !TextUtils.isEmpty(origin)
                && (origin.equals(buildOrigin(Uri.parse(mSession.getLoginBaseUrl())))
                || origin.equals(buildOrigin(Uri.parse(mSession.getBusinessBaseUrl()))));
    }

    private void handleLoginSuccess(String userId, String token, String username) {
        if (mFinished) {
            return;
        }
        // Runs the observer on the current URL in case no navigation callback reported the
        // handover, so the business base URL is set before the floating window appears.
        if (mWebView != null) {
            observeAllianceRedirect(mWebView.getUrl());
        }
        mFinished = true;
        // The session is written before showFloatingWindow and the callback, so both already see
        // the new user.
        mSession.setUserId(userId);
        mSession.setToken(token);
        mSession.setUsername(username);
        YMGameAPP.getInstance().showFloatingWindow();
        if (mCallback != null) {
            mCallback.onLoginSuccess(userId, "0", username);
        }
        dismiss();
    }

    private void handleLoginFailure(int code, String msg) {
        if (mFinished) {
            return;
        }
        mFinished = true;
        if (mCallback != null) {
            // An empty or null message is replaced by a default text.
            mCallback.onLoginFailure(code, TextUtils.isEmpty(msg) ? "登录失败" : msg);
        }
        dismiss();
    }

    private void handleLoginCancel() {
        if (mFinished) {
            return;
        }
        mFinished = true;
        if (mCallback != null) {
            mCallback.onLoginCancel();
        }
        dismiss();
    }

    /** Back closes the page as the page's own cancel does. */
    @Override
    public void cancel() {
        // Back presses and outside touches end up here. Because this method does not call
        // super.cancel(), any OnCancelListener set on the Dialog is not invoked; the callback's
        // onLoginCancel fires instead.
        handleLoginCancel();
    }

    @Override
    public void show() {
        if (!mFinished) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // Destroying and nulling the WebView makes pending posted injections and isOnLoginPage
        // checks return early. A second call skips this block.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        mLoadingView = null;
        super.dismiss();
    }

    /**
     * Null or non-numeric input, such as "abc", gives -1.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private String escapeJs(String value) {
        // Backslashes are doubled first, so the backslash added before each quote is not doubled
        // again; for example, a'b becomes a\'b.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * JavaScript calls these methods off the UI thread, so each one posts to the UI thread and
     * checks the page's origin when the post runs, not when it was called.
     */
    private final class Bridge {
        @JavascriptInterface
        public void loginSuccess(final String userId, final String token) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOnLoginPage()) {
                        YMBDConvertManager.reportLoginSuccess("");
                        handleLoginSuccess(userId, token, "");
                    }
                }
            });
        }

        @JavascriptInterface
        public void loginSuccess(final String userId, final String token, final String usernameOrType) {
            // The third argument is treated as a type only when it is exactly "0" or "1";
            // otherwise it is the username. For example, ("7","t","1") gives type "1" and username
            // "", while ("7","t","p9") gives type "" and username "p9".
            final String type = ("0".equals(usernameOrType) || "1".equals(usernameOrType)) ? usernameOrType : "";
            final String username = ("0".equals(usernameOrType) || "1".equals(usernameOrType)) ? "" : usernameOrType;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOnLoginPage()) {
                        YMBDConvertManager.reportLoginSuccess(type);
                        handleLoginSuccess(userId, token, username);
                    }
                }
            });
        }

        @JavascriptInterface
        public void loginSuccess(final String userId, final String token, final String username, final String type) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOnLoginPage()) {
                        YMBDConvertManager.reportLoginSuccess(type);
                        handleLoginSuccess(userId, token, username);
                    }
                }
            });
        }

        @JavascriptInterface
        public void loginFailure(final String errorCode, final String errorMsg) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOnLoginPage()) {
                        handleLoginFailure(parseInt(errorCode), errorMsg);
                    }
                }
            });
        }

        @JavascriptInterface
        public void loginCancel() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOnLoginPage()) {
                        handleLoginCancel();
                    }
                }
            });
        }
    }
}
