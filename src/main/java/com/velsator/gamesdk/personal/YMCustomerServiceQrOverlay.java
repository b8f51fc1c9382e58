/*
 * Builds a full-screen dimmed overlay inside an Activity's content view, showing a white card with
 * up to two QR images, selectable contact lines and a "never show again" checkbox. show checks the
 * Activity and data, then constructs the view, whose constructor builds the whole tree at once
 * through createViews, and attaches it. Card width, QR size and card height are computed in that
 * order from display metrics, each feeding the next. Every close path (dim area, close button,
 * detachment from the window) ends in dismiss, which runs once, clears the images, recycles the
 * bitmaps held by info and reports the checkbox state.
 */
package com.velsator.gamesdk.personal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// 在 Activity 内悬浮展示客服二维码和联系方式。
final class YMCustomerServiceQrOverlay extends FrameLayout {

    // 弹窗关闭后回传“不再显示”状态。
    interface DismissListener {
        void onDismiss(boolean neverShowAgain);
    }

    /**
     * info supplies the bitmaps, account strings and counts that drive layout, and its bitmaps are
     * recycled in dismiss; the listener may be null.
     */
    private final YMCustomerServiceInfo info;
    private final DismissListener dismissListener;

    /**
     * The QR image views are kept only so dismiss can detach their bitmaps before info recycles
     * them.
     */
    private ImageView wechatQrImage;
    private ImageView qqQrImage;
    private CheckBox neverShowCheckBox;
    /**
     * Set at the start of dismiss so that the second call, which arrives through
     * onDetachedFromWindow when removeView runs, returns at once.
     */
    private boolean dismissed;

    private YMCustomerServiceQrOverlay(
            Activity activity,
            YMCustomerServiceInfo info,
            DismissListener dismissListener) {
        super(activity);
        this.info = info;
        this.dismissListener = dismissListener;
        createViews(activity);
    }

    // 当前 Activity 树还存活时，把遮罩挂到 content 根布局。
    static boolean show(Activity activity, YMCustomerServiceInfo info, DismissListener dismissListener) {
        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone; any
        // failed check returns false without touching the view tree.
        if (activity == null || info == null || !info.hasDisplayContent()
                || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return false;
        }
        try {
            ViewGroup root = activity.findViewById(android.R.id.content);
            if (root == null) {
                return false;
            }
            YMCustomerServiceQrOverlay overlay = new YMCustomerServiceQrOverlay(activity, info, dismissListener);
            // The overlay is added last under android.R.id.content, so it draws above the
            // Activity's own views and covers them entirely.
            root.addView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void createViews(Activity activity) {
        // A clickable root consumes touches so they never reach the Activity views underneath.
        setClickable(true);
        setFocusable(true);

        // 弹窗外侧是可点击遮罩，点击后关闭。
        View dimView = new View(activity);
        dimView.setBackgroundColor(Color.parseColor("#99000000"));
        dimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addView(dimView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Width is computed first because the QR size is limited by it, and the height estimate
        // then uses the QR size.
        int qrCount = info.getQrCount();
        int cardWidth = resolveCardWidth(activity, qrCount);
        int qrSize = resolveQrSize(activity, cardWidth, qrCount);

        FrameLayout card = new FrameLayout(activity);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(dp(activity, 8));
        card.setBackground(cardBg);
        // Being clickable, the card consumes taps on itself, so they don't fall through to dimView
        // below it and dismiss the overlay.
        card.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            card.setElevation(dp(activity, 10));
        }

        ScrollView scrollView = new ScrollView(activity);
        // The card height is only an estimate capped to the screen; the scroll view lets taller
        // content scroll, and fillViewport stretches shorter content to the card.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(activity, 20), dp(activity, 24), dp(activity, 20), dp(activity, 20));

        TextView title = createText(activity, "联系客服", 19, "#202124", Typeface.BOLD, Gravity.CENTER);
        content.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tip = createText(activity, "需要攻略添加客服", 14, "#666666", Typeface.NORMAL, Gravity.CENTER);
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tipParams.topMargin = dp(activity, 6);
        content.addView(tip, tipParams);

        // The row is created only when qrCount is positive, yet each image is still added only if
        // its bitmap exists and is not recycled.
        if (qrCount > 0) {
            LinearLayout qrRow = new LinearLayout(activity);
            qrRow.setOrientation(LinearLayout.HORIZONTAL);
            qrRow.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = dp(activity, 16);
            content.addView(qrRow, rowParams);
            if (isUsable(info.wechatQrBitmap)) {
                wechatQrImage = addQrBlock(activity, qrRow, info.wechatQrBitmap, "微信客服", qrSize, qrCount);
            }
            if (isUsable(info.qqQrBitmap)) {
                qqQrImage = addQrBlock(activity, qrRow, info.qqQrBitmap, "QQ客服", qrSize, qrCount);
            }
        }

        addContactRows(activity, content);
        addNeverShowOption(activity, content);

        scrollView.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the scroll view, so the close button draws above the content in the card's
        // top end corner.
        TextView close = createCloseButton(activity);
        int closeSize = dp(activity, 30);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeSize, closeSize);
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.topMargin = dp(activity, 8);
        closeParams.rightMargin = dp(activity, 8);
        card.addView(close, closeParams);

        // Example at density 2 with 3 text lines and a 284px QR: 320 + 284 + 84 + dp(133)=266
        // gives 954px, kept unless the screen height minus 64px is smaller.
        int cardHeight = resolveCardHeight(activity, qrSize, qrCount, info.getTextCount());
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(cardWidth, cardHeight);
        cardParams.gravity = Gravity.CENTER;
        addView(card, cardParams);
    }

    private ImageView addQrBlock(
            Activity activity,
            LinearLayout row,
            Bitmap bitmap,
            String label,
            int qrSize,
            int qrCount) {
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(Gravity.CENTER_HORIZONTAL);

        // Each block is exactly qrSize wide, so the label below centers under its image.
        LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(
                qrSize,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only a block that follows one already in the row gets the 12dp gap, so a single QR stays
        // centered.
        if (qrCount > 1 && row.getChildCount() > 0) {
            blockParams.leftMargin = dp(activity, 12);
        }
        row.addView(block, blockParams);

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(false);
        image.setBackgroundColor(Color.WHITE);
        image.setContentDescription(label + "二维码");
        image.setImageBitmap(bitmap);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(qrSize, qrSize);
        block.addView(image, imageParams);

        TextView name = createText(activity, label, 14, "#333333", Typeface.BOLD, Gravity.CENTER);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(activity, 8);
        block.addView(name, nameParams);
        return image;
    }

    private void addContactRows(Activity activity, LinearLayout content) {
        // With no text entries, neither the divider nor any row is added.
        if (info.getTextCount() == 0) {
            return;
        }
        View divider = new View(activity);
        divider.setBackgroundColor(Color.parseColor("#E8EAED"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 1));
        dividerParams.topMargin = dp(activity, 16);
        dividerParams.bottomMargin = dp(activity, 8);
        content.addView(divider, dividerParams);

        addContactRow(activity, content, "微信号", info.wechatAccount);
        addContactRow(activity, content, "QQ号", info.qqAccount);
        addContactRow(activity, content, "客服电话", info.servicePhone);
    }

    private void addContactRow(Activity activity, LinearLayout content, String label, String value) {
        // Each entry is normalized first and skipped when the result is empty, so only filled
        // fields produce rows.
        String displayValue = YMCustomerServiceInfo.normalizeText(value);
        if (TextUtils.isEmpty(displayValue)) {
            return;
        }
        TextView row = createText(
                activity,
                label + "  " + displayValue,
                14,
                "#333333",
                Typeface.NORMAL,
                Gravity.START | Gravity.CENTER_VERTICAL);
        // Selectable text lets the user copy the account or phone number from the row.
        row.setTextIsSelectable(true);
        row.setPadding(0, dp(activity, 7), 0, dp(activity, 7));
        content.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addNeverShowOption(Activity activity, LinearLayout content) {
        // The checkbox starts unchecked and is read only in dismiss, which then drops the
        // reference.
        neverShowCheckBox = new CheckBox(activity);
        neverShowCheckBox.setText("不再显示");
        neverShowCheckBox.setTextColor(Color.parseColor("#5F6368"));
        neverShowCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        neverShowCheckBox.setGravity(Gravity.CENTER_VERTICAL);
        neverShowCheckBox.setChecked(false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(activity, 44));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = dp(activity, 8);
        content.addView(neverShowCheckBox, params);
    }

    private TextView createCloseButton(Activity activity) {
        TextView close = createText(activity, "×", 20, "#FFFFFF", Typeface.BOLD, Gravity.CENTER);
        close.setIncludeFontPadding(false);
        close.setContentDescription("关闭");

        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setShape(GradientDrawable.OVAL);
        closeBg.setColor(Color.parseColor("#99000000"));
        close.setBackground(closeBg);

        // The close button and the dim area share dismiss, so either one closes the overlay the
        // same way.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return close;
    }

    private static TextView createText(
            Activity activity,
            String text,
            int sizeSp,
            String color,
            int style,
            int gravity) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.parseColor(color));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTypeface(Typeface.DEFAULT, style);
        view.setGravity(gravity);
        // Multi-line text lets long contact values wrap inside the card width instead of being cut
        // off.
        view.setSingleLine(false);
        return view;
    }

    // 移除弹窗、释放二维码位图，并把“不再显示”的勾选状态回传给监听器。
    private void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        // The checkbox state is read before the reference is cleared; if the checkbox was never
        // built it counts as unchecked.
        boolean neverShowAgain = neverShowCheckBox != null && neverShowCheckBox.isChecked();
        neverShowCheckBox = null;
        // Images are emptied before info.recycleBitmaps so no view still holds a bitmap that is
        // about to be recycled.
        if (wechatQrImage != null) {
            wechatQrImage.setImageDrawable(null);
            wechatQrImage = null;
        }
        if (qqQrImage != null) {
            qqQrImage.setImageDrawable(null);
            qqQrImage = null;
        }
        // The parent may already be null when dismiss is reached through detachment after the view
        // tree is gone.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        info.recycleBitmaps();
        if (dismissListener != null) {
            // The listener runs last, after the overlay is removed and the bitmaps are released.
            dismissListener.onDismiss(neverShowAgain);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Covers the overlay being removed without a tap, such as when the Activity's views are
        // torn down, so bitmaps are still recycled and the listener still hears once.
        if (!dismissed) {
            dismiss();
        }
    }

    // 按二维码数量和屏幕宽度计算卡片宽度。
    private static int resolveCardWidth(Activity activity, int qrCount) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Two QR codes get a wider preferred card and a smaller screen margin; a single code gets
        // 280dp within 48dp of the edges.
        int margin = dp(activity, qrCount > 1 ? 24 : 48);
        int preferred = dp(activity, qrCount > 1 ? 380 : 280);
        int minWidth = dp(activity, 220);
        // Example at density 2 on a 720px screen with two codes: margin 48px, preferred 760px,
        // available max(440, 672)=672, result 672px.
        int available = Math.max(minWidth, metrics.widthPixels - margin);
        return Math.min(preferred, available);
    }

    private static int resolveQrSize(Activity activity, int cardWidth, int qrCount) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthLimit;
        if (qrCount > 1) {
            // Two codes share the width minus 52dp; the 12dp gap between blocks comes out of that
            // share.
            widthLimit = (cardWidth - dp(activity, 52)) / 2;
        } else {
            widthLimit = cardWidth - dp(activity, 64);
        }
        int heightLimit = Math.max(dp(activity, 96), metrics.heightPixels - dp(activity, 210));
        int preferred = dp(activity, qrCount > 1 ? 150 : 168);
        // Continuing the 672px card at density 2 on a 1280px-tall screen: widthLimit
        // (672-104)/2=284, heightLimit 860, preferred 300, so 284px; 96dp is a floor even when it
        // exceeds the limits.
        return Math.max(dp(activity, 96), Math.min(preferred, Math.min(widthLimit, heightLimit)));
    }

    private static int resolveCardHeight(Activity activity, int qrSize, int qrCount, int textCount) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int estimated = dp(activity, 160);
        if (qrCount > 0) {
            estimated += qrSize + dp(activity, 42);
        }
        if (textCount > 0) {
            // The whole text term is converted at once, so 3 entries give dp(133) rather than a
            // sum of rounded parts.
            estimated += dp(activity, textCount * 36 + 25);
        }
        int heightCap = metrics.heightPixels - dp(activity, 32);
        // The estimate is capped at the screen height minus 32dp but never drops below 160dp.
        return Math.max(dp(activity, 160), Math.min(estimated, heightCap));
    }

    private static boolean isUsable(Bitmap bitmap) {
        // A recycled bitmap cannot be drawn, so it is treated the same as a missing one.
        return bitmap != null && !bitmap.isRecycled();
    }

    private static int dp(Activity activity, int value) {
        // Converts density-independent units to whole pixels by rounding; at density 2.75, dp(8)
        // is 22.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                activity.getResources().getDisplayMetrics()));
    }
}
