/*
 * Shows a payment web page as a full-screen overlay on the host activity's content view, inside a
 * WebView that loads a hash route under the session's business base URL. Payment fields from the
 * callback holder and the session token are pushed into the page as a JavaScript config several
 * times, on timers and after page loads, so a page that becomes ready late still receives them.
 * The page reports outcomes through a JavaScript bridge, and weixin or alipay links are handed to
 * external apps. When the window regains focus after such a hand-off, the overlay notifies the
 * page and, if an order number was registered, queries its status. Every finishing handler checks
 * and sets one finished flag, so the host callback fires at most once, after which the overlay
 * detaches and its WebView is destroyed with a delay.
 */
package com.velsator.gamesdk.pay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velsator.gamesdk.convert.YMBDConvertManager;
import com.velsator.gamesdk.internal.YMCenteredWebPanel;
import com.velsator.gamesdk.internal.YMSdkSession;
import com.velsator.gamesdk.util.YMSdkLogger;

/**
 * App 内支付 WebView 浮层。
 *
 * 创建时序：
 *   1. 把 webView 挂到容器
 *   2. 初始化 WebView 客户端（拦截 scheme + 注入配置）
 *   3. loadUrl 启动加载
 *   4. {@link #scheduleInjectSdkConfig()} 多次延迟注入，兜底覆盖慢加载
 *
 * 注入机制：
 *   - 写入 window.SDK_CONFIG 与 localStorage，并调用 onSDKConfigReady / 派发 SDK_CONFIG_READY 事件
 *
 * 跳转拦截：
 *   - 支付结果 URL 只记日志，等待 JS 回调关页
 *   - 检测到 weixin → startActivity 唤起微信
 *   - 检测到 alipay / alipays:// → startActivity，未安装客户端时回退到支付宝 H5
 */
final class YMPayWebOverlay extends FrameLayout {

    /**
     * Appended after the base URL once its own fragment is stripped, so the payment page is
     * reached as a hash route of the same web app.
     */
    private static final String PAY_PATH = "#/pages/pay/pay";
    /**
     * Loaded into the same WebView when an alipay link has no app to handle it.
     */
    private static final String ALIPAY_H5_URL =
            "https://ds.alipay.com/?from=mobilecodec&scheme=alipays%3A"
                    + "%2F%2Fplatformapi%2Fstartapp%3FappId%3D20000067";

    private final Activity activity;
    private final YMSdkSession session;
    private final YMPayInfo payInfo;

    /**
     * Set to null in dismiss, so the null checks in injection, resume and pause turn any delayed
     * callback that runs afterwards into a no-op.
     */
    private WebView webView;
    private YMCenteredWebPanel.Result panelResult;
    /**
     * Set by the first finishing handler; a later bridge call or status result that arrives for
     * the same payment is ignored.
     */
    private boolean finished;
    /**
     * Keeps the three timed injections from being scheduled more than once.
     */
    private boolean injectScheduled;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 标记本次浮层是否发起过外部支付，用于控制前后台回调注入时机。 */
    private boolean pendingExternalPay;
    /** 当前需要查询的订单号，回前台时查询。 */
    private String watchedOrderNo;
    /**
     * Stops a second status query from starting while one is in flight, for example when focus
     * toggles quickly; the result callback clears it.
     */
    private boolean payStatusQuerying;

    /**
     * payInfo is read once here; if the holder has none, injection does nothing and success data
     * falls back to an empty string.
     */
    private YMPayWebOverlay(Activity activity) {
        super(activity);
        this.activity = activity;
        this.session = YMSdkSession.getInstance(activity);
        this.payInfo = YMPayCallbackHolder.getPayInfo();
        createViews();
        setupWebView();
    }

    /** 入口：创建浮层并加载支付页。 */
    static void show(Activity activity) {
        // The overlay is attached before the URL is checked, so even the invalid-URL path goes
        // through dismiss, which removes it again.
        YMPayWebOverlay overlay = new YMPayWebOverlay(activity);
        ViewGroup root = activity.findViewById(android.R.id.content);
        root.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        String url = overlay.buildPayUrl();
        if (TextUtils.isEmpty(url)) {
            // An empty base URL ends the payment with code -4 before anything is loaded.
            overlay.handlePaymentFailed(-4, "支付地址无效");
            return;
        }
        overlay.webView.loadUrl(url);
        // These timers run on the overlay itself and are independent of the injections triggered
        // by onPageFinished.
        overlay.scheduleInjectSdkConfig();
    }

    // ----- UI -----

    private void createViews() {
        // A tap outside the panel counts as the user closing, reported as failure code -10.
        panelResult = YMCenteredWebPanel.attach(this, new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOutsideClose();
            }
        });
        webView = panelResult.webView;
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are needed because the config is written to window.SDK_CONFIG
        // and to localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // Exposed to the page as window.Android; bridge methods are called off the main thread,
        // which is why each one goes through runOnMain.
        webView.addJavascriptInterface(new Bridge(), "Android");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Delegates to the same handleUrl as the string overload, so both paths intercept
                // the same schemes.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && handleUrl(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Injects right away, then again 400 ms later, giving page scripts that run after
                // load a second chance to receive the config.
                injectSdkConfig();
                if (webView != null) {
                    webView.postDelayed(new Runnable() {
                        @Override public void run() { injectSdkConfig(); }
                    }, 400);
                }
                // The panel's loading indicator is hidden 600 ms after each page finish.
                if (panelResult != null) panelResult.hideLoadingDelayed(600);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                YMSdkLogger.e("支付 WebView 渲染进程被回收");
                runOnMain(new Runnable() {
                    @Override public void run() {
                        // Clearing the flag keeps a later focus gain from treating this as a
                        // returning external payment.
                        pendingExternalPay = false;
                        handlePaymentFailed(-5, "支付页渲染异常，请重试");
                    }
                });
                // Returning true tells WebView the app handled the lost renderer, so the app keeps
                // running; the dead WebView is then torn down by dismiss.
                return true;
            }
        });
    }

    // ----- 跳转拦截 -----

    private boolean handleUrl(final WebView view, final String url) {
        if (TextUtils.isEmpty(url)) return false;

        // URLs the handler recognises as result or close links are consumed without navigating,
        // but only logged; the outcome must still come through the bridge.
        boolean handled = YMPayUrlHandler.handle(url, new YMPayUrlHandler.Callback() {
            @Override public void onPaymentSuccess(String data) {
                YMSdkLogger.d("忽略支付成功 URL，等待 JS 回调关页："+ url);
            }
            @Override public void onPaymentFailed(int code, String msg) {
                YMSdkLogger.d("忽略支付失败 URL，等待 JS 回调关页："+ url);
            }
            @Override public void onPaymentClose() {
                YMSdkLogger.d("忽略支付关闭 URL，等待 JS 回调关页："+ url);
            }
        });
        if (handled) return true;

        // Lowercased only for prefix matching; the original URL is what goes into the intent.
        String lower = url.toLowerCase();
        if (lower.startsWith("weixin")) {
            return openExternalPay(url, "微信", null);
        }
        if (lower.startsWith("alipays://") || lower.startsWith("alipay")) {
            return openExternalPay(url, "支付宝", new Runnable() {
                @Override public void run() { view.loadUrl(ALIPAY_H5_URL); }
            });
        }
        return false;
    }

    private boolean openExternalPay(String url, String channelName, Runnable onUnknown) {
        try {
            // Marks an external payment as pending, so the next focus gain notifies the page and
            // pauses only happen while it is set.
            pendingExternalPay = true;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            YMSdkLogger.d("已尝试唤起"+ channelName+ "支付，等待支付结果回调");
        } catch (ActivityNotFoundException e) {
            YMSdkLogger.e("未检测到"+ channelName+ "客户端："+ e.getMessage());
            if (onUnknown != null) onUnknown.run();
        } catch (Exception e) {
            YMSdkLogger.e("调起"+ channelName+ "支付异常："+ e.getMessage());
        }
        // Returns true in every branch, so the WebView never tries to load the app scheme itself,
        // even when the launch failed.
        return true;
    }

    // ----- 宿主生命周期 -----

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Focus stands in for the host lifecycle: opening the wallet app takes focus away and
        // returning gives it back.
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            onHostResume();
        } else {
            onHostPause();
        }
    }

    private void onHostResume() {
        if (finished || webView == null) return;
        webView.onResume();
        webView.resumeTimers();

        // Runs on any focus gain once an order number is registered, independent of
        // pendingExternalPay.
        if (!TextUtils.isEmpty(watchedOrderNo)) queryPayStatus();

        if (pendingExternalPay) notifyH5AppResume();
    }

    /** 回前台时查询订单支付状态，已支付则按成功处理。 */
    private void queryPayStatus() {
        if (finished || payStatusQuerying || TextUtils.isEmpty(watchedOrderNo)) return;
        payStatusQuerying = true;
        YMPayStatusChecker.check(getContext().getApplicationContext(), watchedOrderNo,
                new YMPayStatusChecker.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        payStatusQuerying = false;
                        // A failed query or unpaid order leaves the overlay open; the next focus
                        // gain queries again.
                        if (finished || !success) return;
                        Toast.makeText(getContext().getApplicationContext(),
                                "支付成功", Toast.LENGTH_SHORT).show();
                        // Success data comes from payInfo, not from the page, since the page did
                        // not report the result here.
                        handlePaymentSuccess(payInfo != null ? payInfo.toSuccessData() : "");
                    }
                });
    }

    private void onHostPause() {
        // onHostPause 作用是暂停 WebView 渲染，节省资源；
        // 但真正需要做的"通知 H5 查单"在 onHostResume 里做。
        if (webView != null && pendingExternalPay) webView.onPause();
    }

    private void notifyH5AppResume() {
        if (webView == null) return;
        YMSdkLogger.d("外部支付回前台，通知 H5 查单");
        // Each step has its own try, so a missing handler or event failure does not stop the next;
        // the synthetic visibilitychange lets pages that recheck on visibility react too.
        final String js = "(function(){"
                + "try{if(typeof window.onYMPayAppResume==='function'){window.onYMPayAppResume();}}catch(e){}"
                + "try{window.dispatchEvent(new Event('YM_PAY_APP_RESUME'));}catch(e){}"
                + "try{document.dispatchEvent(new Event('visibilitychange'));}catch(e){}"
                + "})();";
        // evaluateJavascript exists from KitKat; older versions run the same script as a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:"+ js);
        }
    }

    // ----- URL 构造 -----

    private String buildPayUrl() {
        String base = session.getBusinessBaseUrl();
        if (TextUtils.isEmpty(base)) return "";
        // A base ending in ".../app/#/home" loses "#/home", and a base ".../app" gains a slash;
        // either way the result is ".../app/#/pages/pay/pay".
        int hash = base.indexOf('#');
        if (hash >= 0) base = base.substring(0, hash);
        if (!base.endsWith("/")) base = base+ "/";
        return base+ PAY_PATH;
    }

    // ----- SDK_CONFIG 注入 -----

    private void scheduleInjectSdkConfig() {
        if (injectScheduled) return;
        injectScheduled = true;
        // Delays count from show; with the two injections per page finish, the page can receive
        // the config several times, and each run overwrites window.SDK_CONFIG and localStorage and
        // fires the ready hooks again.
        int[] delays = {200, 800, 1500};
        for (int delay : delays) {
            postDelayed(new Runnable() {
                @Override public void run() { injectSdkConfig(); }
            }, delay);
        }
    }

    /** 把 SDK_CONFIG 注入到支付页。 */
    private void injectSdkConfig() {
        if (payInfo == null || webView == null) return;
        // Every value is a single-quoted JavaScript string passed through escape; platform is
        // always '0'.
        String js = "(function(){window.SDK_CONFIG={"
                + "token:'"+ escape(session.getToken())+ "',"
                + "orderId:'"+ escape(payInfo.getOrderId())+ "',"
                + "itemId:'"+ escape(payInfo.getItemId())+ "',"
                + "itemName:'"+ escape(payInfo.getItemName())+ "',"
                + "payable:'"+ escape(payInfo.getPayable())+ "',"
                + "roleId:'"+ escape(payInfo.getRoleId())+ "',"
                + "roleName:'"+ escape(payInfo.getRoleName())+ "',"
                + "serverId:'"+ escape(payInfo.getServerId())+ "',"
                + "rebate:'"+ escape(payInfo.getRebate())+ "',"
                + "serverName:'"+ escape(payInfo.getServerName())+ "',"
                + "platform:'0'"
                + "};try{localStorage.setItem('SDK_CONFIG',JSON.stringify(window.SDK_CONFIG));}catch(e){}"
                + "try{if(typeof window.onSDKConfigReady==='function'){window.onSDKConfigReady(window.SDK_CONFIG);}}catch(e){}"
                + "try{window.dispatchEvent(new Event('SDK_CONFIG_READY'));}catch(e){}"
                + "})();";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:"+ js);
        }
    }

    // ----- 终结 -----

    private void handlePaymentSuccess(String data) {
        if (finished) return;
        finished = true;
        // The purchase is reported before the host callback, and both happen before dismiss clears
        // the holder.
        YMBDConvertManager.reportPurchase(getContext(), payInfo, data);
        YMPayCallbackHolder.notifySuccess(data == null ? "" : data);
        dismiss();
    }

    private void handlePaymentFailed(int code, String message) {
        if (finished) return;
        finished = true;
        // A null message from the page becomes the default failure text.
        YMPayCallbackHolder.notifyFailure(code, message == null ? "支付失败" : message);
        dismiss();
    }

    private void handleOutsideClose() {
        if (finished) return;
        finished = true;
        // Code -10 covers both the outside tap and the page's cancelPayment.
        YMPayCallbackHolder.notifyFailure(-10, "用户关闭支付");
        dismiss();
    }

    private void dismiss() {
        // webView is cleared before anything else, so injections and resume callbacks still queued
        // see null and return.
        final WebView wv = webView;
        webView = null;

        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);

        // Safe to clear here because every finishing handler has already notified the holder
        // before calling dismiss.
        YMPayCallbackHolder.clear();

        // WebView 延迟 300ms 再销毁
        if (wv != null) {
            // Destruction is posted on the detached WebView 300 ms later; any exception there is
            // logged rather than thrown.
            wv.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        wv.stopLoading();
                        wv.removeAllViews();
                        wv.destroy();
                    } catch (Exception e) {
                        YMSdkLogger.w("支付 WebView 延迟销毁异常：" + e.getMessage());
                    }
                }
            }, 300);
        }
    }

    private String escape(String s) {
        // Null becomes an empty string, so a missing field is injected as ''.
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; "it's" becomes "it\'s".
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    // ----- JS Bridge -----

    private void runOnMain(Runnable task) {
        // Runs inline on the main thread, otherwise posts to the main looper, so all overlay state
        // is touched on one thread.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else mainHandler.post(task);
    }

    /**
     * Every outcome method clears pendingExternalPay before finishing, so a pending hand-off does
     * not outlive the result.
     */
    private final class Bridge {
        /** H5 调用：成功回调。 */
        @JavascriptInterface
        public void paymentSuccess(final String data) {
            YMSdkLogger.d("H5 paymentSuccess 数据："+ data);
            runOnMain(new Runnable() {
                @Override public void run() { pendingExternalPay = false; handlePaymentSuccess(data); }
            });
        }

        /**
         * Overloaded by argument count so the page may call paymentSuccess with or without data.
         */
        @JavascriptInterface
        public void paymentSuccess() {
            YMSdkLogger.d("H5 paymentSuccess 无参调用");
            runOnMain(new Runnable() {
                @Override public void run() { pendingExternalPay = false; handlePaymentSuccess(""); }
            });
        }

        @JavascriptInterface
        public void paymentFailed(final String msg) {
            runOnMain(new Runnable() {
                @Override public void run() { pendingExternalPay = false; handlePaymentFailed(-1, msg); }
            });
        }

        @JavascriptInterface
        public void paymentFailed(final String code, final String msg) {
            runOnMain(new Runnable() {
                @Override public void run() {
                    int c;
                    // A non-numeric or null code string falls back to -1.
                    try { c = Integer.parseInt(code); } catch (Exception e) { c = -1; }
                    pendingExternalPay = false;
                    handlePaymentFailed(c, msg);
                }
            });
        }

        @JavascriptInterface
        public void closePayment() {
            runOnMain(new Runnable() {
                @Override public void run() {
                    pendingExternalPay = false;
                    // Closing from the page is reported as success, with data built from payInfo,
                    // not as a cancellation.
                    handlePaymentSuccess(payInfo != null ? payInfo.toSuccessData() : "");
                }
            });
        }

        @JavascriptInterface
        public void cancelPayment() {
            runOnMain(new Runnable() {
                @Override public void run() { pendingExternalPay = false; handleOutsideClose(); }
            });
        }

        /** H5 登记回前台时要查询的订单号。 */
        @JavascriptInterface
        public void watchPayStatus(final String orderNo) {
            runOnMain(new Runnable() {
                @Override public void run() {
                    // Registering an order also marks an external payment pending, so the next
                    // focus gain both queries the status and notifies the page.
                    watchedOrderNo = orderNo;
                    pendingExternalPay = true;
                    YMSdkLogger.d("已登记待查订单号："+ orderNo);
                }
            });
        }
    }
}
