/*
 * Builds a modal web card inside a host FrameLayout: a full-size dim layer, then a centered
 * rounded panel sized from orientation and screen metrics. The panel holds a WebView, a loading
 * overlay above it and a close button on top. Child order sets the z-order, so the dim layer must
 * be added before the panel and the overlay after the WebView. attach returns a Result holding the
 * WebView and the overlay; the caller loads content and then calls hideLoading or
 * hideLoadingDelayed to drop the overlay. Tapping the dim layer or the close button fires the same
 * onClose listener.
 */
package com.velsator.gamesdk.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class YMCenteredWebPanel {

    private YMCenteredWebPanel() {
    }

    public static Result attach(final FrameLayout host, final View.OnClickListener onClose) {
        Context context = host.getContext();
        // The host itself is made transparent and non-clickable, so only the dim layer and the
        // panel take touches.
        host.setBackgroundColor(Color.TRANSPARENT);
        host.setClickable(false);
        host.setFocusable(false);

        // Added first so it sits below the panel; a tap anywhere outside the card lands here and
        // fires onClose.
        View dim = new View(context);
        dim.setBackgroundColor(Color.parseColor("#99000000"));
        dim.setClickable(true);
        dim.setOnClickListener(onClose);
        host.addView(dim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The same radius feeds the canvas clip, the background drawable and the outline, so all
        // three curves match.
        final int cornerRadiusPx = dpToPx(context, 14);
        FrameLayout panel = new FrameLayout(context) {
            private final Path clipPath = new Path();
            private final RectF clipRect = new RectF();

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Rebuilds the rounded clip on every draw from the current size, so children such
                // as the WebView are cut at the corners even after a resize.
                clipRect.set(0, 0, getWidth(), getHeight());
                clipPath.reset();
                clipPath.addRoundRect(clipRect, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW);
                int save = canvas.save();
                canvas.clipPath(clipPath);
                super.dispatchDraw(canvas);
                canvas.restoreToCount(save);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Never intercepting leaves every gesture to the children, so the WebView always
                // receives its scroll events.
                return false;
            }
        };
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.WHITE);
        panelBg.setCornerRadius(cornerRadiusPx);
        panel.setBackground(panelBg);
        // Clickable so taps on empty parts of the card are consumed here instead of falling
        // through to the dim layer and closing it.
        panel.setClickable(true);
        panel.setFocusable(false);
        panel.setClipChildren(true);
        panel.setClipToPadding(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            panel.setElevation(dpToPx(context, 10));
            panel.setClipToOutline(true);
            panel.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Leaves the outline unset until layout gives a real size; the layout listener
                    // below invalidates it so it is recomputed from the new bounds.
                    if (view.getWidth() > 0 && view.getHeight() > 0) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadiusPx);
                    }
                }
            });
            panel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.invalidateOutline();
                }
            });
        }
        // Draws the panel subtree, WebView included, through a software layer, where the clipPath
        // in dispatchDraw is applied.
        panel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        boolean landscape = isLandscape(context);
        // The size is taken once from the current orientation; nothing here recomputes it if the
        // configuration changes later.
        int[] size = resolveCardSize(context, landscape);
        FrameLayout.LayoutParams panelLp =
                new FrameLayout.LayoutParams(size[0], size[1]);
        panelLp.gravity = Gravity.CENTER;
        host.addView(panel, panelLp);

        final WebView webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // WebView 在 ScrollView / 父容器里：父布局可能拦截手势，导致无法上下滑动。
                // 按下/滑动时要求父链不拦截，交给 WebView 自己滚内部页面。
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        disallowIntercept(v, true);
                        break;
                    // Up and cancel hand interception back, so the parent chain behaves normally
                    // once the gesture ends.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        disallowIntercept(v, false);
                        break;
                    default:
                        break;
                }
                // Returning false lets the event continue to the WebView's own touch handling, so
                // it still scrolls and takes taps.
                return false;
            }
        });
        panel.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the WebView so it covers it; being clickable, it also swallows taps meant
        // for the page until Result hides it.
        final View loading = createLoadingView(context);
        panel.addView(loading, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView close = createCloseButton(context);
        close.setOnClickListener(onClose);
        int cs = dpToPx(context, 30);
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(cs, cs);
        closeLp.gravity = Gravity.END | Gravity.TOP;
        closeLp.topMargin = dpToPx(context, 8);
        closeLp.rightMargin = dpToPx(context, 8);
        // Added last so it stays above the loading overlay and can be tapped while the page loads.
        panel.addView(close, closeLp);

        // Posted so the focus request runs after the views just added have been attached, letting
        // the page receive key input.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.requestFocus();
            }
        });

        return new Result(webView, loading);
    }

    /**
     * Exposes the same overlay attach builds, for callers that place it in their own container.
     */
    public static View createLoadingOverlay(Context context) {
        return createLoadingView(context);
    }

    /**
     * Returns a white, full-size, clickable layer with a tinted spinner above a loading tip, all
     * in a wrap-content column centered by gravity.
     */
    private static View createLoadingView(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(Color.WHITE);
        overlay.setClickable(true);
        overlay.setFocusable(false);

        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        center.setPadding(dpToPx(context, 16), dpToPx(context, 16),
                dpToPx(context, 16), dpToPx(context, 16));

        ProgressBar spinner = new ProgressBar(context);
        // The tint is applied only on Lollipop and above; older versions keep the default spinner
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spinner.getIndeterminateDrawable().setColorFilter(
                    Color.parseColor("#FF6B5B"), PorterDuff.Mode.SRC_IN);
        }
        LinearLayout.LayoutParams spinLp =
                new LinearLayout.LayoutParams(dpToPx(context, 36), dpToPx(context, 36));
        center.addView(spinner, spinLp);

        TextView tip = new TextView(context);
        tip.setText("加载中...");
        tip.setTextColor(Color.parseColor("#666666"));
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipLp.topMargin = dpToPx(context, 12);
        center.addView(tip, tipLp);

        FrameLayout.LayoutParams centerLp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        centerLp.gravity = Gravity.CENTER;
        overlay.addView(center, centerLp);

        return overlay;
    }

    /**
     * Walks from the direct parent upward, informing each ancestor, and stops after the first
     * parent that is not a View; the parameter can be any attached view.
     */
    private static void disallowIntercept(View webView, boolean disallow) {
        ViewParent parent = webView.getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
            if (!(parent instanceof View)) {
                break;
            }
            parent = ((View) parent).getParent();
        }
    }

    private static TextView createCloseButton(Context context) {
        TextView close = new TextView(context);
        close.setText("×");
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        close.setTypeface(Typeface.DEFAULT_BOLD);
        close.setGravity(Gravity.CENTER);
        // Dropping font padding keeps the glyph vertically centered inside the small circle.
        close.setIncludeFontPadding(false);
        close.setContentDescription("关闭");
        close.setClickable(true);
        close.setFocusable(false);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#99000000"));
        close.setBackground(circle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            close.setElevation(dpToPx(context, 4));
        }
        return close;
    }

    private static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Portrait: screen width minus 15 dp per side and half the height, each raised to a floor of
     * 260 or 240 dp, with no upper clamp, so the floors win even on very small screens. Landscape:
     * 56% by 92% of the screen, width capped at 560 dp, then the same floors, then kept at least
     * 24 dp short of each screen side; because that last clamp runs after the floors, it can take
     * the card below them. At density 1, 1000x600 landscape gives 560 and 552, both within 976 and
     * 576, so the card is 560x552.
     */
    private static int[] resolveCardSize(Context context, boolean landscape) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (!landscape) {
            int minSide = dpToPx(context, 15);
            int panelW = Math.max(dm.widthPixels - minSide * 2, dpToPx(context, 260));
            int panelH = Math.max(Math.round(dm.heightPixels * 0.50f), dpToPx(context, 240));
            return new int[]{panelW, panelH};
        }

        float widthRatio = 0.56f;
        float heightRatio = 0.92f;

        int panelW = Math.round(dm.widthPixels * widthRatio);
        int panelH = Math.round(dm.heightPixels * heightRatio);

        int maxW = dpToPx(context, 560);
        panelW = Math.min(panelW, maxW);

        int minW = dpToPx(context, 260);
        int minH = dpToPx(context, 240);
        panelW = Math.max(panelW, minW);
        panelH = Math.max(panelH, minH);

        int minEdge = dpToPx(context, 24);
        panelW = Math.min(panelW, dm.widthPixels - minEdge);
        panelH = Math.min(panelH, dm.heightPixels - minEdge);

        return new int[]{panelW, panelH};
    }

    /**
     * Rounds instead of truncating, e.g. 14 dp at density 2.625 is 36.75 and becomes 37 px.
     */
    private static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Handle returned by attach; webView is exposed for loading content, while the overlay stays
     * private and is removed only through the hide methods.
     */
    public static final class Result {
        public final WebView webView;
        private final View loadingView;

        Result(WebView webView, View loadingView) {
            this.webView = webView;
            this.loadingView = loadingView;
        }

        public void hideLoading() {
            hideLoadingDelayed(0);
        }

        /**
         * Always posts, even for zero or negative delays, so the hide runs on the overlay's
         * message queue after pending work. Repeated calls are harmless because the task checks
         * visibility first, and GONE leaves the overlay attached to the panel.
         */
        public void hideLoadingDelayed(long delayMs) {
            if (loadingView == null) {
                return;
            }
            final Runnable hideTask = new Runnable() {
                @Override
                public void run() {
                    if (loadingView.getVisibility() != View.GONE) {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            };
            if (delayMs <= 0) {
                loadingView.post(hideTask);
            } else {
                loadingView.postDelayed(hideTask, delayMs);
            }
        }
    }
}
