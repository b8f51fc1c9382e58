/*
 * Builds a full-screen dialog with a dimmed backdrop and a centred white panel, in which a WebView
 * loads an http or https page under a fixed title bar and a close button. The constructor runs
 * init, which requests no title bar, builds the view tree through createContentView, and then
 * stretches the window. createContentView configures the WebView through setupWebView before
 * loading only what buildSafeUrl lets through. mWebView is created once per dialog and released in
 * the dismiss override, which also runs when the back key cancels the dialog.
 */
package com.velsator.gamesdk.privacy;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 居中显示的 H5 弹窗，用于展示用户协议/隐私政策。
 *
 * 特点：
 * - 居中弹窗、点击窗口外不关闭；右上角 × 关闭
 * - 屏幕宽度约 92%，高度约 82%
 * - 标题区显示业务方传入的文案（协议/隐私政策）
 * - 空 URL 或非 http/https 地址时展示空白页，不加载任何默认地址
 */
final class YMPrivacyWebDialog extends Dialog
{
    private WebView mWebView;

    YMPrivacyWebDialog(Context context, String title, String url)
    {
        super(context);
        init(context, title, url);
    }

    private void init(Context context, String title, String url)
    {
        // Must run before createContentView calls setContentView, because the platform rejects
        // window feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        // The back key still cancels the dialog, and cancelling goes through the dismiss override
        // below, so the WebView is released on that path too.
        setCancelable(true);

        createContentView(context, title, url);

        Window window = getWindow();
        if (window != null)
        {
            // The window's own background is cleared and the window fills the whole screen, so the
            // dimmed root view from createContentView is the only backdrop and that view does the
            // centring of the panel.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }
    }

    private void createContentView(Context context, String title, String url)
    {
        FrameLayout root = new FrameLayout(context);
        // 半透明遮罩
        root.setBackgroundColor(Color.parseColor("#99000000"));
        // A clickable view consumes the touches it receives, so taps on the dimmed area around the
        // panel are absorbed and do nothing.
        root.setClickable(true);

        FrameLayout contentPanel = new FrameLayout(context);
        contentPanel.setBackgroundColor(Color.WHITE);
        // Absorbs taps on the panel itself so they stop here instead of reaching the root.
        contentPanel.setClickable(true);

        mWebView = new WebView(context);
        TextView tvTitle = new TextView(context);
        TextView tvClose = new TextView(context);

        // 标题文案随业务方入参变化
        tvTitle.setText(title);
        tvTitle.setTextSize(17);
        tvTitle.setTextColor(Color.parseColor("#111111"));
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setBackgroundColor(Color.WHITE);
        tvTitle.setPadding(0, 0, 0, 0);

        tvClose.setText("×");
        tvClose.setTextSize(24);
        tvClose.setTextColor(Color.parseColor("#FF7A00"));
        tvClose.setGravity(Gravity.CENTER);
        tvClose.setBackgroundColor(Color.TRANSPARENT);
        tvClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 通过 post 延后到主线程消息队列中关闭
                v.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Guards against a second queued run after a double tap, since the first
                        // run has already dismissed the dialog.
                        if (isShowing())
                        {
                            dismiss();
                        }
                    }
                });
            }
        });

        // Settings and the WebViewClient are applied here, before the loadUrl at the end of this
        // method, so they take effect for the first page.
        setupWebView();

        // WebView 占满整个面板
        contentPanel.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // 标题区：顶部通栏，盖在 WebView 上
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(48));
        titleParams.gravity = Gravity.TOP;
        // FrameLayout draws later children on top, so the title and then the close button are
        // added after the WebView to overlay it. The close button is added last, so it takes taps
        // in its 48dp square ahead of the title.
        contentPanel.addView(tvTitle, titleParams);

        // 关闭按钮：右上角，盖在标题区右侧
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dpToPx(48), dpToPx(48));
        closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
        contentPanel.addView(tvClose, closeParams);

        // 让 WebView 内容从标题下方开始显示，避免被标题遮挡
        mWebView.setPadding(0, dpToPx(48), 0, 0);
        mWebView.setClipToPadding(false);

        // 居中弹窗：宽度约 92%、高度约 82%
        int w = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.92f);
        int h = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.82f);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(w, h);
        panelParams.gravity = Gravity.CENTER;
        root.addView(contentPanel, panelParams);

        setContentView(root);

        // 空 URL 时展示空白页，不加载任何默认地址
        String targetUrl = buildSafeUrl(url);
        if (!TextUtils.isEmpty(targetUrl))
        {
            mWebView.loadUrl(targetUrl);
        }
    }

    /**
     * Works on mWebView, so it must run after createContentView has created it. Setting a plain
     * WebViewClient keeps link navigation inside this WebView instead of handing URLs to another
     * app.
     */
    private void setupWebView()
    {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mWebView.setWebViewClient(new WebViewClient());
    }

    /**
     * Uri.parse does no validation, so only the scheme decides. The scheme is compared ignoring
     * case and the input is returned unchanged, so an upper-case scheme passes as written. A
     * string with no scheme gives a null scheme and falls to the empty result, as do other schemes
     * such as file or javascript.
     */
    private String buildSafeUrl(String url)
    {
        // 仅允许 http/https，其他情况返回空字符串
        if (TextUtils.isEmpty(url))
        {
            return "";
        }
        try
        {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            {
                return url;
            }
        }
        catch (Exception ignored)
        {
        }
        return "";
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 and truncating. Example: 17dp at density 2.625 is
     * 44.625 + 0.5 = 45.125, giving 45.
     */
    private int dpToPx(int dp)
    {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Tears down the WebView before the window goes away. Setting mWebView to null makes later
     * calls skip the teardown. Exceptions from the teardown or from the superclass dismiss are
     * swallowed, so callers don't see them.
     */
    @Override
    public void dismiss()
    {
        // 关闭前释放 WebView
        if (mWebView != null)
        {
            try
            {
                mWebView.stopLoading();
                mWebView.removeAllViews();
                mWebView.destroy();
            }
            catch (Exception ignored)
            {
            }
            mWebView = null;
        }
        try
        {
            super.dismiss();
        }
        catch (Exception ignored)
        {
        }
    }
}
