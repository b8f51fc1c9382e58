/*
 * Shows a full-screen overlay over the activity's content view, holding a WebView that loads a
 * personal-center page built from the session's base URL. show attaches the overlay, loads the
 * page and starts timed config injections, and each finished page load injects again. An injection
 * only runs while the page's scheme, host and port match the built URL. Payment-app scheme links
 * go to external activities. Every close path (side strip tap, mask tap, JavaScript bridge) ends
 * in dismiss, which restores the floating window once, destroys the WebView and detaches the
 * overlay.
 */
package com.velsator.gamesdk.personal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velsator.gamesdk.YMGameAPP;
import com.velsator.gamesdk.internal.YMSdkSession;
import com.velsator.gamesdk.util.YMSdkLogger;

import org.json.JSONObject;

public final class YMPersonalCenterOverlay extends FrameLayout {
    /**
     * Hash route added after the base URL once its own fragment has been removed.
     */
    private static final String PERSONAL_PATH = "#/pages/personal/personal";
    /**
     * Loaded in the WebView when no installed activity can open a link with an alipay prefix.
     */
    private static final String ALIPAY_H5_URL = "https://ds.alipay.com/?from=mobilecodec&scheme=alipays%3A%2F%2Fplatformapi%2Fstartapp%3FappId%3D20000067";

    private final YMSdkSession session;
    private final Activity activity;
    private WebView webView;
    /**
     * Makes showFloatingWindow run at most once per overlay, even when dismiss is called more than
     * once.
     */
    private boolean floatingRestored;

    private YMPersonalCenterOverlay(Activity activity) {
        super(activity);
        this.activity = activity;
        this.session = YMSdkSession.getInstance(activity);
        // createViews must run first because it creates the webView that setupWebView configures.
        createViews();
        setupWebView();
    }

    public static void show(Activity activity) {
        YMPersonalCenterOverlay overlay = new YMPersonalCenterOverlay(activity);
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // The overlay is attached before the URL check so that dismiss can detach it; with an
        // empty URL it is added and removed at once.
        contentView.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        String url = overlay.buildPersonalUrl();
        if (TextUtils.isEmpty(url)) {
            overlay.dismiss();
            return;
        }
        overlay.webView.loadUrl(url);
        // These timers may fire before the page has loaded; injectSdkConfig simply returns until
        // the page origin matches.
        overlay.scheduleInjectSdkConfig();
    }

    private String buildPersonalUrl() {
        String baseUrl = session.getBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            return "";
        }
        int hashIndex = baseUrl.indexOf('#');
        if (hashIndex >= 0) {
            baseUrl = baseUrl.substring(0, hashIndex);
        }
        // Keeps exactly one slash between the base path and the '#'.
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        return baseUrl + PERSONAL_PATH;
    }

    private void createViews() {
        setBackgroundColor(Color.TRANSPARENT);
        // A clickable root stops touches from passing through to the game views underneath.
        setClickable(true);

        View maskView = new View(getContext());
        maskView.setBackgroundColor(Color.parseColor("#66000000"));
        addView(maskView, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        maskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams panelLp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        addView(panel, panelLp);

        FrameLayout webContainer = new FrameLayout(getContext());
        webContainer.setBackgroundColor(Color.WHITE);
        // Zero width with weight 1 means the web area shares the row with the side strip; it gets
        // 1/(1 + outside weight) of the width.
        panel.addView(webContainer, new LinearLayout.LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                1f));

        webView = new WebView(getContext());
        webContainer.addView(webView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Clickable strip to the right of the page; tapping it closes the overlay.
        View outsideTouch = new View(getContext());
        outsideTouch.setClickable(true);
        outsideTouch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        panel.addView(outsideTouch, new LinearLayout.LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                getOutsideWeight()));
    }

    /**
     * Order: restore the floating window, then stop and destroy the WebView. Setting the field to
     * null makes pending injections and any repeat call skip it, and the parent check makes a
     * second removal a no-op.
     */
    private void dismiss() {
        restoreFloatingWindow();
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    // JavaScript bridge calls arrive off the UI thread.
    private void dismissOnMain() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private float getOutsideWeight() {
        // Read once while the views are built, so a later rotation does not change the split.
        // Landscape gives the page one third of the width; portrait gives it half.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2f : 1f;
    }

    private void restoreFloatingWindow() {
        if (floatingRestored) {
            return;
        }
        floatingRestored = true;
        // Any failure is swallowed; because the flag is already set, it is never retried.
        try {
            YMGameAPP.getInstance().showFloatingWindow();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returning true tells the WebView the navigation is handled and must not load; false lets it
     * load normally. Lowercasing makes the prefix checks case-insensitive.
     */
    private boolean handleUrl(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.startsWith("weixin")) {
            return openExternalPay(url, "微信", null);
        }
        if (lowerUrl.startsWith("alipays://") || lowerUrl.startsWith("alipay")) {
            return openExternalPay(url, "支付宝", new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(ALIPAY_H5_URL);
                }
            });
        }
        return false;
    }

    /**
     * Returns true on every path, so the WebView never tries to load the scheme URL itself. When
     * no activity matches, it logs the app name and runs the fallback if one is given.
     */
    private boolean openExternalPay(String url, String appName, Runnable fallback) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            YMSdkLogger.e("未检测到" + appName + "客户端：" + e.getMessage());
            if (fallback != null) {
                fallback.run();
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The page sees Bridge as window.Android and can call its annotated methods.
        webView.addJavascriptInterface(new Bridge(), "Android");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Injects at once, then again 200, 800 and 1500 ms later.
                injectSdkConfig();
                scheduleInjectSdkConfig();
            }
        });
    }

    // Re-inject a few times in case the page sets up its listeners late.
    private void scheduleInjectSdkConfig() {
        // Each delay is counted from this call, not added to the one before, and each runnable is
        // posted on this view's handler.
        int[] delays = new int[]{200, 800, 1500};
        for (final int delay : delays) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    injectSdkConfig();
                }
            }, delay);
        }
    }

    /**
     * Compares scheme and host ignoring case, and port exactly; path, query and fragment are
     * ignored. A URL with no explicit port has port -1, so it matches another URL with no explicit
     * port.
     */
    private boolean isPersonalOrigin(String url) {
        String expected = buildPersonalUrl();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(expected)) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(expected);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    private void injectSdkConfig() {
        // webView is null after dismiss, so delayed runnables still queued do nothing.
        if (webView == null || !isPersonalOrigin(webView.getUrl())) {
            return;
        }
        try {
            JSONObject config = new JSONObject();
            config.put("token", session.getToken());
            config.put("app_id", session.getAppId());

            // The JSON is embedded as an object literal; JSONObject.quote turns the same text into
            // a string literal for localStorage.
            String json = config.toString();
            // Sets window.SDK_CONFIG, stores a copy, calls onSDKConfigReady if the page defines
            // it, and dispatches SDK_CONFIG_READY. Each step has its own try, so one failure does
            // not stop the others.
            String script = "(function(){"
                    + "var cfg=" + json + ";"
                    + "window.SDK_CONFIG=cfg;"
                    + "try{localStorage.setItem('SDK_CONFIG'," + JSONObject.quote(json) + ");}catch(e){}"
                    + "try{if(typeof window.onSDKConfigReady==='function'){window.onSDKConfigReady(cfg);}}catch(e){}"
                    + "try{window.dispatchEvent(new CustomEvent('SDK_CONFIG_READY',{detail:cfg}));}catch(e){}"
                    + "})();";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(script, null);
            } else {
                webView.loadUrl("javascript:" + script);
            }
        } catch (Exception e) {
            // A failure here is only logged; the next scheduled or page-finished injection tries
            // again.
            YMSdkLogger.e("个人中心兜底注入 SDK_CONFIG 失败：" + e.getMessage());
        }
    }

    /**
     * Calls from JavaScript arrive off the UI thread, so both methods hand off to dismissOnMain.
     */
    public final class Bridge {
        private Bridge() {
        }

        @JavascriptInterface
        public void closePersonalCenter() {
            dismissOnMain();
        }

        @JavascriptInterface
        public void closePage() {
            dismissOnMain();
        }
    }
}
