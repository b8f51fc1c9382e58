/*
 * Full-screen translucent dialog that loads the business H5 pay page, feeds it the order and
 * session data, and turns the page's JavaScript calls into one result on YMPayCallbackHolder. The
 * constructor reads the pay info from the holder, builds the WebView, loads the page and schedules
 * repeated injections of window.SDK_CONFIG. The page reports through the "Android" Bridge. Success
 * is confirmed by YMPayStatusChecker before notifySuccess, while failure, cancel and the outside
 * click notify failure directly. mFinished admits only the first outcome, and dismiss destroys the
 * WebView and clears the holder, so the holder must be set before this dialog is built.
 */
package com.velsator.gamesdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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

import com.velsator.gamesdk.convert.YMBDConvertManager;
import com.velsator.gamesdk.internal.YMCenteredWebPanel;
import com.velsator.gamesdk.internal.YMSdkSession;
import com.velsator.gamesdk.util.YMSdkLogger;

final class YMPayWebDialog extends Dialog {

    /**
     * Hash route appended after buildPayUrl strips any fragment already on the base URL.
     */
    private static final String PAY_PATH = "#/pages/pay/pay";
    private static final String ALIPAY_H5_URL = "https://ds.alipay.com/?from=mobilecodec&scheme=alipays%3A%2F%2Fplatformapi%2Fstartapp%3FappId%3D20000067";

    private final Activity mActivity;
    private final YMSdkSession mSession;
    private final YMPayInfo mPayInfo;
    private WebView mWebView;
    private YMCenteredWebPanel.Result mPanelResult;

    /**
     * Set by whichever outcome handler runs first; later success, failure or close events are then
     * ignored.
     */
    private boolean mFinished;

    YMPayWebDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.mActivity = activity;
        mSession = YMSdkSession.getInstance(activity);
        // Read once here; if the holder was empty this stays null and injectSdkConfig does
        // nothing.
        mPayInfo = YMPayCallbackHolder.getPayInfo();
        init();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back key and outside touches do not close the dialog; it ends through the outcome
        // handlers below.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(createContentView());
        setupWebView();

        String payUrl = buildPayUrl();
        // With no base URL configured, the dialog fails with -4 and dismisses before any page
        // loads.
        if (TextUtils.isEmpty(payUrl)) {
            handlePaymentFailed(-4, "支付地址无效");
            return;
        }
        mWebView.loadUrl(payUrl);
        // Starts the timed injections right away, alongside those queued after each finished page.
        scheduleInjectSdkConfig();
    }

    private View createContentView() {
        FrameLayout root = new FrameLayout(mActivity);

        // A click outside the centered panel is reported as a user close with code -10.
        mPanelResult = YMCenteredWebPanel.attach(root, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOutsideClose();
            }
        });
        mWebView = mPanelResult.webView;
        return root;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Forces the window to fill the screen with a transparent background and no dimming.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0.0f;
            window.setAttributes(params);
        }
    }

    private void setupWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Exposes Bridge to page scripts as window.Android.
        mWebView.addJavascriptInterface(new Bridge(), "Android");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && handleUrl(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Injects at once and again at each scheduled delay after every finished page,
                // then hides the loading view after 600 ms.
                injectSdkConfig();
                scheduleInjectSdkConfig();
                if (mPanelResult != null) {
                    mPanelResult.hideLoadingDelayed(600L);
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Returning true stops the WebView from navigating. Result URLs known to YMPayUrlHandler are
     * swallowed and only logged, because the outcome comes from the Bridge. WeChat and Alipay
     * schemes go to the external app, and other URLs load normally.
     */
    private boolean handleUrl(final WebView view, final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // 结果类 URL 只记录并拦截，支付结果由 JS 桥接回调处理
        if (YMPayUrlHandler.handle(url, new YMPayUrlHandler.Callback() {
            @Override
            public void onPaymentSuccess(String data) {
                YMSdkLogger.d("忽略支付成功 URL，等待 JS 回调关页：" + url);
            }

            @Override
            public void onPaymentFailed(int errorCode, String errorMsg) {
                YMSdkLogger.d("忽略支付失败 URL，等待 JS 回调关页：" + url);
            }

            @Override
            public void onPaymentClose() {
                YMSdkLogger.d("忽略支付关闭 URL，等待 JS 回调关页：" + url);
            }
        })) {
            return true;
        }

        String lowerUrl = url.toLowerCase();
        if (lowerUrl.startsWith("weixin")) {
            return openExternalPay(url, "微信", null);
        }
        if (lowerUrl.startsWith("alipays://") || lowerUrl.startsWith("alipay")) {
            // With no Alipay app installed, the same WebView falls back to the Alipay H5 page.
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
     * Returns true even when the launch fails, so the WebView never tries to load the app scheme
     * itself. WeChat passes no fallback, so its failure is only logged.
     */
    private boolean openExternalPay(String url, String appName, Runnable fallback) {
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            YMSdkLogger.d("已尝试唤起" + appName + "支付，等待支付结果回调");
        } catch (ActivityNotFoundException e) {
            YMSdkLogger.e("未检测到" + appName + "客户端：" + e.getMessage());
            if (fallback != null) {
                fallback.run();
            }
        } catch (Exception e) {
            YMSdkLogger.e("调起" + appName + "支付异常：" + e.getMessage());
        }
        return true;
    }

    /**
     * Same normalization as the status check: base "h/app#/old" becomes "h/app/#/pages/pay/pay".
     */
    private String buildPayUrl() {
        String baseUrl = mSession.getBusinessBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            return "";
        }
        int index = baseUrl.indexOf('#');
        if (index >= 0) {
            baseUrl = baseUrl.substring(0, index);
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        return baseUrl + PAY_PATH;
    }

    private void scheduleInjectSdkConfig() {
        // Five injections at 100, 300, 800, 1500 and 2500 ms after the call; each rebuilds the
        // script from the current token and pay info.
        int[] delays = new int[]{100, 300, 800, 1500, 2500};
        for (int delay : delays) {
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    injectSdkConfig();
                }
            }, delay);
        }
    }

    private void injectSdkConfig() {
        // mWebView is null after dismiss, so injections still queued from earlier become no-ops.
        if (mPayInfo == null || mWebView == null) {
            return;
        }

        // Every value goes through escape so it cannot end its single-quoted literal; platform is
        // fixed to '0'. The script also stores the config in localStorage, calls onSDKConfigReady
        // if defined and fires SDK_CONFIG_READY, each step in its own try so one failure does not
        // stop the rest.
        String js = "(function(){"
                + "window.SDK_CONFIG={"
                + "token:'" + escape(mSession.getToken()) + "',"
                + "orderId:'" + escape(mPayInfo.getOrderId()) + "',"
                + "itemId:'" + escape(mPayInfo.getItemId()) + "',"
                + "itemName:'" + escape(mPayInfo.getItemName()) + "',"
                + "payable:'" + escape(mPayInfo.getPayable()) + "',"
                + "roleId:'" + escape(mPayInfo.getRoleId()) + "',"
                + "roleName:'" + escape(mPayInfo.getRoleName()) + "',"
                + "serverId:'" + escape(mPayInfo.getServerId()) + "',"
                + "rebate:'" + escape(mPayInfo.getRebate()) + "',"
                + "serverName:'" + escape(mPayInfo.getServerName()) + "',"
                + "platform:'0'};"
                + "try{localStorage.setItem('SDK_CONFIG',JSON.stringify(window.SDK_CONFIG));}catch(e){}"
                + "try{if(typeof window.onSDKConfigReady==='function'){window.onSDKConfigReady(window.SDK_CONFIG);}}catch(e){}"
                + "try{window.dispatchEvent(new Event('SDK_CONFIG_READY'));}catch(e){}"
                + "})();";
        // Uses evaluateJavascript on KitKat and later, and a javascript: URL before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(js, null);
        } else {
            mWebView.loadUrl("javascript:" + js);
        }
    }

    private void handlePaymentSuccess(final String data) {
        if (mFinished) {
            return;
        }
        // Set before the status check, so events arriving while the request runs are dropped.
        mFinished = true;
        String orderId = mPayInfo != null ? mPayInfo.getOrderId() : null;
        // A success report from the page is not trusted alone. The order is checked first: when
        // paid, the purchase is reported and notifySuccess runs; otherwise it fails with -1.
        // Dismissal follows either way, on the main thread.
        YMPayStatusChecker.check(mActivity, orderId, new YMPayStatusChecker.Callback() {
            @Override
            public void onResult(boolean isPaid) {
                if (isPaid) {
                    YMBDConvertManager.reportPurchase(mActivity, mPayInfo, data);
                    YMPayCallbackHolder.notifySuccess(data == null ? "" : data);
                } else {
                    YMSdkLogger.e("查单未确认支付，订单：" + (mPayInfo != null ? mPayInfo.getOrderId() : ""));
                    YMPayCallbackHolder.notifyFailure(-1, "支付未完成");
                }
                dismiss();
            }
        });
    }

    private void handlePaymentFailed(int errorCode, String errorMsg) {
        if (mFinished) {
            return;
        }
        mFinished = true;
        // A null message is replaced by the default failure text before notifying.
        YMPayCallbackHolder.notifyFailure(errorCode, errorMsg == null ? "支付失败" : errorMsg);
        dismiss();
    }

    private void handleOutsideClose() {
        if (mFinished) {
            return;
        }
        mFinished = true;
        YMPayCallbackHolder.notifyFailure(-10, "用户关闭支付");
        dismiss();
    }

    @Override
    public void dismiss() {
        // Runs on every dismissal, outcome or not. After the holder is cleared, any later
        // notification is dropped.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        YMPayCallbackHolder.clear();
        super.dismiss();
    }

    private String escape(String value) {
        // Backslashes are doubled first, then single quotes escaped, e.g. O'Neil becomes O\'Neil;
        // null becomes "".
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Its methods are called by page script on the WebView's background thread. Failure and cancel
     * hop to the UI thread with runOnUiThread, while the success paths call handlePaymentSuccess
     * directly, which delivers its result on the main thread.
     */
    private final class Bridge {

        @JavascriptInterface
        public void paymentSuccess(String data) {
            YMSdkLogger.d("H5 paymentSuccess 数据：" + data);
            handlePaymentSuccess(data);
        }

        @JavascriptInterface
        public void paymentSuccess() {
            YMSdkLogger.d("H5 paymentSuccess 无参调用");
            handlePaymentSuccess("");
        }

        @JavascriptInterface
        public void paymentFailed(String errorCode, final String errorMsg) {
            int code;
            try {
                code = Integer.parseInt(errorCode);
            } catch (Exception ignored) {
                // A non-numeric code from the page, e.g. "E01", becomes -1.
                code = -1;
            }
            final int finalCode = code;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handlePaymentFailed(finalCode, errorMsg);
                }
            });
        }

        @JavascriptInterface
        public void paymentFailed(final String errorMsg) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handlePaymentFailed(-1, errorMsg);
                }
            });
        }

        @JavascriptInterface
        public void closePayment() {
            // A close from the page is treated as success carrying the pay info's success data. It
            // still goes through the status check, so an unpaid order ends as a failure.
            handlePaymentSuccess(mPayInfo != null ? mPayInfo.toSuccessData() : "");
        }

        @JavascriptInterface
        public void cancelPayment() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleOutsideClose();
                }
            });
        }
    }
}
