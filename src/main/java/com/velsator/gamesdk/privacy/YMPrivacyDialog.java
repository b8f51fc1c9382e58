/*
 * Builds in code a full-screen dialog carrying the privacy notice, two links and two buttons, and
 * reports the user's choice through Listener. Closing is gated by mAllowDismiss: dismiss only
 * reaches the platform once a button click has gone through dismissAllowed or the owner activity
 * is finishing, while cancel and the back key do nothing. The links open a separate
 * YMPrivacyWebDialog, tracked in mWebDialog so that at most one is shown and it is closed together
 * with this dialog. Link spans hold the dialog weakly and route clicks back to openAgreement.
 */
package com.velsator.gamesdk.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * 隐私协议弹窗（硬阻断，无「取消」按钮）。
 * <p>
 * 约定：
 * <ul>
 *   <li>{@code setCancelable(false)} / {@code setCanceledOnTouchOutside(false)}：禁止返回键与点空白关闭。</li>
 *   <li>该弹窗无「取消」，只提供「同意」/「退出游戏」两个按钮；必须显式点击才会关闭。</li>
 *   <li>「同意」上报 {@link Listener#onAgree()}，之后关闭弹窗。</li>
 *   <li>「退出游戏」上报 {@link Listener#onDisagree()}，之后关闭弹窗。</li>
 * </ul>
 * 「点击查看《用户协议》/《隐私政策》」仅弹出独立浏览弹窗，不关闭主弹窗。
 */
final class YMPrivacyDialog extends Dialog {

    /** 用户操作结果回调。 */
    interface Listener {
        /** 用户点击「同意并继续游戏」。 */
        void onAgree();

        /** 用户点击「退出游戏」。 */
        void onDisagree();
    }

    /**
     * Supplies the two URLs that openAgreement chooses between.
     */
    private final YMPrivacyConfig mConfig;
    /**
     * May be null; both click handlers check before calling it.
     */
    private final Listener mListener;
    /** 独立浏览弹窗引用，用于防重复打开并在主弹窗关闭时一并收尾。 */
    private YMPrivacyWebDialog mWebDialog;

    /**
     * 未获得明确的「同意」或「退出游戏」前，禁止任何被动关闭。
     * 仅在点击按钮后由 dismissAllowed() 置为 true。
     */
    private boolean mAllowDismiss = false;

    /**
     * The owner activity is set only for an Activity context; with any other context
     * isHostFinishing stays false and only the buttons can close the dialog.
     */
    YMPrivacyDialog(Context context, YMPrivacyConfig config, Listener listener) {
        super(context);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        this.mConfig = config;
        this.mListener = listener;
        init(context);
    }

    private void init(Context context) {
        // Must run before createContentView calls setContentView, since window features cannot be
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        // 不可取消：禁止返回键 / 点空白关闭
        setCancelable(false);

        createContentView(context);

        Window window = getWindow();
        if (window != null) {
            // The window is made transparent, undimmed and full-screen; the overlay view supplies
            // the dim, so one clickable layer covers the whole screen.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
            // setDimAmount is only called from API 14 up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                window.setDimAmount(0f);
            }
        }
    }

    private void createContentView(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        // Translucent black scrim. Being clickable and focusable, it consumes touches outside the
        // card, which the overlay has no handler for.
        overlay.setBackgroundColor(Color.parseColor("#99000000"));
        overlay.setClickable(true);
        overlay.setFocusable(true);

        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setClickable(true);
        dialogLayout.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(20));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dpToPx(12));
        dialogLayout.setBackground(bg);

        TextView titleText = new TextView(context);
        titleText.setText("游戏用户协议及隐私保护指引");
        titleText.setTextSize(20);
        titleText.setTextColor(Color.parseColor("#111111"));
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(0, dpToPx(8), 0, dpToPx(16));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        dialogLayout.addView(titleText, titleParams);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        TextView msgText = new TextView(context);
        msgText.setText(
            "感谢您使用本游戏，您使用本游戏前应当阅读并同意游戏用户协议及隐私保护指引，"
                + "若您同意协议内容，才能享受我们提供的游戏服务；若您不同意，您可以选择退出游戏。");
        msgText.setTextSize(16);
        msgText.setTextColor(Color.parseColor("#333333"));
        msgText.setLineSpacing(dpToPx(4), 1.2f);
        msgText.setPadding(dpToPx(4), 0, dpToPx(4), dpToPx(16));
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(msgText, msgParams);

        TextView linkText = new TextView(context);
        String fullText = "点击查看《用户协议》及《隐私政策》";
        SpannableString spannableString = new SpannableString(fullText);
        // true marks the user-agreement link, false the privacy-policy link; each span covers the
        // first match of its target in fullText.
        setClickableSpan(spannableString, fullText, "《用户协议》", true);
        setClickableSpan(spannableString, fullText, "《隐私政策》", false);
        linkText.setText(spannableString);
        linkText.setTextSize(16);
        linkText.setTextColor(Color.parseColor("#666666"));
        linkText.setLinkTextColor(Color.parseColor("#FF7A00"));
        // Without LinkMovementMethod the ClickableSpans would get no clicks; the transparent
        // highlight removes the pressed background.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        linkText.setHighlightColor(Color.TRANSPARENT);
        linkText.setPadding(dpToPx(4), 0, dpToPx(4), dpToPx(24));
        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(linkText, linkParams);

        scrollView.addView(contentLayout);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        dialogLayout.addView(scrollView, scrollParams);

        // 两个按钮：主色同意 +「退出游戏」，无「取消」
        Button confirmButton = createButton(context, "同意并继续游戏", "#FF7A00");
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        confirmParams.topMargin = dpToPx(8);
        confirmParams.bottomMargin = dpToPx(12);
        dialogLayout.addView(confirmButton, confirmParams);

        Button exitButton = createButton(context, "退出游戏", "#999999");
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        dialogLayout.addView(exitButton, exitParams);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The listener runs before dismissal, so its callback sees the dialog still
                    // showing.
                    mListener.onAgree();
                }
                dismissAllowed();
            }
        });

        // 「退出游戏」：上报不同意并关闭弹窗
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDisagree();
                }
                dismissAllowed();
            }
        });

        // The card takes 92% of the screen width; for 1080px, 1080 × 0.92 = 993.6, truncated to
        // 993px.
        int dialogWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.92f);
        FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(
            dialogWidth,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        dialogParams.gravity = Gravity.CENTER;
        overlay.addView(dialogLayout, dialogParams);

        setContentView(overlay);
    }

    private Button createButton(Context context, String text, String color) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(18);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(color));
        bg.setCornerRadius(dpToPx(22));
        button.setBackground(bg);

        button.setPadding(0, dpToPx(14), 0, dpToPx(14));
        return button;
    }

    private void setClickableSpan(SpannableString spannableString, String fullText, String target, final boolean isUserAgreement) {
        // If the target is not found, indexOf returns -1 and the text stays plain.
        int start = fullText.indexOf(target);
        if (start >= 0) {
            int end = start + target.length();
            spannableString.setSpan(new AgreementSpan(this, isUserAgreement), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // 使用静态内部类并以弱引用持有弹窗，避免泄漏
    private static final class AgreementSpan extends ClickableSpan {
        /**
         * Weak so the span does not keep the dialog alive; once it is collected, a click does
         * nothing.
         */
        private final WeakReference<YMPrivacyDialog> mDialogRef;
        private final boolean mIsUserAgreement;

        AgreementSpan(YMPrivacyDialog dialog, boolean isUserAgreement) {
            mDialogRef = new WeakReference<>(dialog);
            mIsUserAgreement = isUserAgreement;
        }

        @Override
        public void onClick(View widget) {
            YMPrivacyDialog dialog = mDialogRef.get();
            if (dialog != null) {
                dialog.openAgreement(mIsUserAgreement);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Forces the link colour and underline regardless of the TextView's own link colour.
            ds.setColor(Color.parseColor("#FF7A00"));
            ds.setUnderlineText(true);
        }
    }

    private void openAgreement(boolean isUserAgreement) {
        String title = isUserAgreement ? "用户协议" : "隐私政策";
        // Either URL comes straight from the config; its value is not checked here.
        String url = isUserAgreement
            ? mConfig.getUserAgreementUrl()
            : mConfig.getPrivacyPolicyUrl();

        try {
            // 防重复打开：若浏览弹窗已在显示，先收起旧的以免堆叠
            if (mWebDialog != null && mWebDialog.isShowing()) {
                mWebDialog.dismiss();
            }
            mWebDialog = new YMPrivacyWebDialog(getContext(), title, url);
            mWebDialog.show();
        } catch (Exception e) {
            // Any exception while creating or showing the browsing dialog becomes a short toast;
            // the main dialog stays open.
            Toast.makeText(getContext(), title + "链接无法打开", Toast.LENGTH_SHORT).show();
        }
    }

    /** 显式关闭：先收起浏览弹窗，再关闭主弹窗。 */
    private void dismissAllowed() {
        // The browsing dialog closes first, and the flag is set before dismiss, because the
        // overridden dismiss ignores the call while the flag is false.
        closeWebDialog();
        mAllowDismiss = true;
        dismiss();
    }

    /** 收起独立浏览弹窗。 */
    private void closeWebDialog() {
        if (mWebDialog != null) {
            try {
                if (mWebDialog.isShowing()) {
                    mWebDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            mWebDialog = null;
        }
    }

    /**
     * 宿主 Activity 正在结束或已销毁时返回 true，此时允许关闭弹窗。
     */
    private boolean isHostFinishing() {
        Context ctx = getOwnerActivity();
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
            return activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
        }
        return false;
    }

    /** 屏蔽返回键。 */
    @Override
    public void onBackPressed() {
        // 拦截，不调用 super.onBackPressed()
    }

    @Override
    public void dismiss() {
        // Calls from anywhere else, including the platform, are dropped until a button was clicked
        // or the host is going away.
        if (mAllowDismiss || isHostFinishing()) {
            closeWebDialog();
            try {
                super.dismiss();
            } catch (Exception ignored) {
                // 关闭时的异常忽略
            }
        }
    }

    @Override
    public void cancel() {
        // 同样阻断
    }

    private int dpToPx(int dp) {
        // Rounds to nearest: 12dp at density 2.625 gives 31.5 + 0.5 = 32.0, so 32px.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
