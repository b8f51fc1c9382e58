/*
 * Shows a 56dp floating ball and lets the player drag it, dock it to a side and tap it to open the
 * personal center. The ball sits in the host Activity's window when created from an Activity,
 * otherwise in a system overlay that needs draw-over permission. show() builds the view lazily in
 * ensureView, which also sets up the layout params, binds the touch and click handlers and starts
 * the theme icon load; addFloatingView then attaches the view and snaps it to the nearer edge.
 * Dragging, snapping, revealing and the delayed half-collapse all change the same mLayoutParams
 * and mDockSide and push them through updateFloatingViewLayout, which acts only while mShowing is
 * true.
 */
package com.velsator.gamesdk.floating;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsator.gamesdk.YMGameAPP;
import com.velsator.gamesdk.personal.YMPersonalCenterOverlay;
import com.velsator.gamesdk.util.YMSdkCompat;
import com.velsator.gamesdk.util.YMSdkLogger;

import java.lang.ref.WeakReference;

/**
 * 通用悬浮窗管理器。
 *
 * <p>有 Activity 时挂在 Activity 窗口上，否则使用系统悬浮窗。</p>
 */
public final class YMFloatingWindowManager {

    /** 点击识别容差，超过即视为拖拽。 */
    private static final int CLICK_SLOP = 8;

    /** 停靠边缘后自动收起露出一半的延迟。 */
    private static final long AUTO_COLLAPSE_DELAY_MS = 3000L;
    /**
     * Values of mDockSide; the auto-collapse runnable and revealFromEdge read it to choose the
     * edge to hide behind or to re-expand from.
     */
    private static final int DOCK_LEFT = 0;
    private static final int DOCK_RIGHT = 1;

    /**
     * The width and height fields hold the full window or display size in pixels, while
     * left/top/right/bottom are that area shrunk by the display-cutout safe insets, so right can
     * be smaller than width.
     */
    public static final class Bounds {
        public int left;
        public int top;
        public int right;
        public int bottom;
        public int width;
        public int height;
    }

    /**
     * Held weakly so the manager does not keep the Activity alive; its referent is null from the
     * start when create() got a non-Activity context.
     */
    private final WeakReference<Activity> mActivityRef;
    private final YMGameAPP mGameApp;
    private final Context mContext;
    /**
     * Either the Activity's WindowManager or the system window service, chosen once in the
     * constructor; package-visible so ViewLayoutRunnable can call updateViewLayout.
     */
    final WindowManager mWindowManager;

    /**
     * Shared position and size of the ball's window: drag and snap move x and y, and width
     * switches between the full 56dp and half of it when the ball collapses.
     */
    WindowManager.LayoutParams mLayoutParams;
    View mFloatingView;
    /**
     * The 56dp circle inside the root; applyContentOffset moves it left with a negative margin so
     * that only its right half shows when the ball is collapsed on the left.
     */
    private FrameLayout mFloatingContentView;
    public ImageView mFloatingIconView;
    private TextView mBadgeView;

    /**
     * Set only after a successful addView and cleared by hide(); every layout update checks it, so
     * none is sent for a view that is not in the window.
     */
    boolean mShowing = false;
    /**
     * Set by loadThemeIcon and cleared by ThemeLoadedCallback, so a second load cannot start while
     * one is pending; it stays set if the callback never arrives.
     */
    public boolean mThemeLoading = false;
    private final boolean mUseActivityWindow;
    /**
     * Bound to the main looper so that the collapse runnable touches the views and layout params
     * on the UI thread.
     */
    private final Handler mAutoCollapseHandler = new Handler(Looper.getMainLooper());
    int mDockSide = DOCK_LEFT;

    /**
     * Runs AUTO_COLLAPSE_DELAY_MS after the last scheduleAutoCollapse. It does nothing once the
     * ball is hidden or destroyed; otherwise it halves the window at the docked side and pushes
     * the new layout.
     */
    private final Runnable mAutoCollapseRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mShowing || mFloatingView == null || mLayoutParams == null) {
                return;
            }
            if (mDockSide == DOCK_RIGHT) {
                collapseToRight(mFloatingView);
            } else {
                collapseToLeft(mFloatingView);
            }
            updateFloatingViewLayout(mFloatingView);
        }
    };

    /**
     * The kind of context decides the mode: an Activity gives an in-window ball, and anything else
     * gives a system overlay.
     */
    public static YMFloatingWindowManager create(Context context, YMGameAPP gameApp) {
        return new YMFloatingWindowManager(context, gameApp);
    }

    /**
     * The Activity is kept weakly while the application context is kept strongly;
     * mUseActivityWindow and the chosen WindowManager stay fixed for the life of the object.
     */
    private YMFloatingWindowManager(Context context, YMGameAPP gameApp) {
        mContext = context.getApplicationContext();
        mGameApp = gameApp;
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        mActivityRef = new WeakReference<Activity>(activity);
        mUseActivityWindow = activity != null;
        mWindowManager = activity != null
                ? activity.getWindowManager()
                : (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    // ==================== 公开 API ====================

    public void show() {
        // A repeated call while the ball is showing is a no-op.
        if (mShowing) return;

        // Only overlay mode needs the draw-over permission; a ball inside the Activity's own
        // window does not.
        if (!mUseActivityWindow && !hasOverlayPermission()) {
            YMSdkLogger.w("悬浮窗权限未授权，跳过显示");
            return;
        }
        if (mWindowManager == null) {
            YMSdkLogger.w("悬浮窗显示失败：WindowManager 为空");
            return;
        }

        // The view is built before the Activity check, so a failed show keeps the view and its
        // position for the next attempt.
        ensureView();

        if (mUseActivityWindow) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                YMSdkLogger.w("悬浮窗显示失败：Activity 不可用");
                return;
            }
            // Adding is posted to the decor view's queue so it runs on the UI thread later; if
            // show() is called twice before the post runs, addFloatingView's mShowing check stops
            // the second add.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    addFloatingView();
                }
            });
            return;
        }

        addFloatingView();
    }

    /**
     * The pending collapse is cancelled first so it cannot run against a removed view; mShowing is
     * cleared even if removeView throws.
     */
    public void hide() {
        if (!mShowing || mFloatingView == null || mWindowManager == null) return;
        cancelAutoCollapse();
        try {
            mWindowManager.removeView(mFloatingView);
        } catch (Exception e) {
            YMSdkLogger.w("悬浮窗隐藏失败：" + e.getMessage());
        }
        mShowing = false;
    }

    /**
     * Dropping the view and params makes the next show() rebuild them in ensureView, starting
     * again at the vertically centered left position.
     */
    public void destroy() {
        hide();
        cancelAutoCollapse();
        mFloatingView = null;
        mLayoutParams = null;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /** 更新悬浮球角标。 */
    public final void updateBadge(final ThemeBadgeConfig badge) {
        // Before ensureView there is no badge view, so a badge given at that point is dropped, not
        // kept for later.
        if (mBadgeView == null) return;
        // The badge is hidden when the config is null, when it is disabled, or when its text is
        // empty.
        if (badge == null || !badge.visible || TextUtils.isEmpty(badge.text)) {
            mBadgeView.setVisibility(View.GONE);
            return;
        }
        mBadgeView.setText(badge.text);
        mBadgeView.setTextColor(parseColor(badge.textColor, Color.WHITE));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        // A 7dp corner radius on the 14dp-high badge makes rounded ends; an unparsable color falls
        // back to white text on a red background.
        bg.setCornerRadius(dpToPx(7));
        bg.setColor(parseColor(badge.backgroundColor, Color.RED));
        mBadgeView.setBackground(bg);
        mBadgeView.setVisibility(View.VISIBLE);
    }

    // ==================== 内部实现 ====================

    void addFloatingView() {
        // Called directly in overlay mode and from the posted runnable in Activity mode; the
        // guards cover a second queued add and a view dropped by destroy() meanwhile.
        if (mShowing || mFloatingView == null || mWindowManager == null) return;

        try {
            mWindowManager.addView(mFloatingView, mLayoutParams);
            mShowing = true;
            // Snapping is posted so it runs after the add and rechecks mShowing, in case hide()
            // ran first. If addView throws, mShowing stays false and a later show() can try again.
            mFloatingView.post(new Runnable() {
                @Override
                public void run() {
                    if (mShowing && mFloatingView != null) {
                        snapToEdge(mFloatingView);
                    }
                }
            });
            YMSdkLogger.d(mUseActivityWindow ? "应用内悬浮窗已显示" : "系统悬浮窗已显示");
        } catch (Exception e) {
            YMSdkLogger.w("悬浮窗显示失败：" + e.getMessage());
        }
    }

    public void loadThemeIcon() {
        // Only one theme load runs at a time; ThemeLoadedCallback resets the flag when the theme
        // arrives.
        if (mThemeLoading) return;
        mThemeLoading = true;
        if (mContext != null) {
            YMFloatBallThemeManager.loadFloatBallIcon(mContext, new ThemeLoadedCallback(this));
        }
    }

    private void ensureView() {
        // Runs at most once per view lifetime; destroy() clears mFloatingView so that the next
        // show() builds it again.
        if (mFloatingView != null) return;

        mFloatingView = createFloatingView();
        mLayoutParams = new WindowManager.LayoutParams();

        // For example, at density 3.0 the ball is 168 px wide and tall.
        int viewSizePx = dpToPx(56);
        Bounds bounds = getScreenBounds();
        mLayoutParams.width = viewSizePx;
        mLayoutParams.height = viewSizePx;
        mLayoutParams.gravity = Gravity.TOP | Gravity.START;
        mLayoutParams.x = bounds.left;
        // The ball starts at the left safe edge, centered vertically: with top 0, bottom 2400 and
        // size 168 it starts at y = (2400 - 168) / 2 = 1116.
        mLayoutParams.y = bounds.top + Math.max(0, (bounds.bottom - bounds.top - viewSizePx) / 2);
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        // NOT_FOCUSABLE leaves key input with the window underneath; LAYOUT_IN_SCREEN and
        // NO_LIMITS let x and y reach the screen edges and beyond, which the half-width collapse
        // uses.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // From API 28 the window may extend into the short-edge cutout area, and getScreenBounds
        // keeps the ball out of it through the safe insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mLayoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // createFloatingView has just made the content view, so this sets its offset to zero, the
        // fully visible state.
        applyContentOffset(0);

        // Overlay types depend on the API level: APPLICATION_OVERLAY from O, TYPE_PHONE on M to
        // N_MR1, and TYPE_TOAST below M.
        if (mUseActivityWindow) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        bindDrag(mFloatingView);
        bindClick(mFloatingView);
        // The load goes through ThemeLoadedCallback, which writes into mFloatingIconView and
        // mBadgeView, so it must start after those views exist.
        loadThemeIcon();
    }

    /**
     * Builds a root holding the 56dp circle, which holds the icon with 4dp padding and a badge
     * pinned to its top right. An available Activity is used as the context so its theme applies.
     */
    private View createFloatingView() {
        Context uiContext = getActivity() != null ? getActivity() : mContext;
        FrameLayout root = new FrameLayout(uiContext);
        root.setClickable(true);
        root.setFocusable(true);
        // Clipping stops the 56dp content from drawing outside the root when the window is
        // narrowed to half width during a collapse.
        root.setClipChildren(true);
        root.setClipToPadding(true);
        root.setMinimumWidth(dpToPx(56));
        root.setMinimumHeight(dpToPx(56));
        root.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(56), dpToPx(56)));

        mFloatingContentView = new FrameLayout(uiContext);
        mFloatingContentView.setMinimumWidth(dpToPx(56));
        mFloatingContentView.setMinimumHeight(dpToPx(56));
        GradientDrawable contentBackground = new GradientDrawable();
        contentBackground.setShape(GradientDrawable.OVAL);
        // A transparent oval, so that only the icon image is visible.
        contentBackground.setColor(Color.TRANSPARENT);
        mFloatingContentView.setBackground(contentBackground);
        root.addView(mFloatingContentView,
                new FrameLayout.LayoutParams(dpToPx(56), dpToPx(56)));

        mFloatingIconView = new ImageView(uiContext);
        mFloatingIconView.setAdjustViewBounds(true);
        mFloatingIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int iconMargin = dpToPx(4);
        mFloatingIconView.setPadding(iconMargin, iconMargin, iconMargin, iconMargin);
        mFloatingContentView.addView(mFloatingIconView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        mBadgeView = new TextView(uiContext);
        mBadgeView.setGravity(Gravity.CENTER);
        mBadgeView.setSingleLine(true);
        mBadgeView.setEllipsize(TextUtils.TruncateAt.END);
        mBadgeView.setTextSize(9);
        mBadgeView.setMinWidth(dpToPx(16));
        mBadgeView.setMinHeight(dpToPx(14));
        mBadgeView.setMaxWidth(dpToPx(34));
        int badgePaddingH = dpToPx(3);
        mBadgeView.setPadding(badgePaddingH, 0, badgePaddingH, 0);
        // The badge starts hidden; only updateBadge shows it, with a 14dp height, a width from 16
        // to 34dp and text ellipsized at the end.
        mBadgeView.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPx(14),
                Gravity.TOP | Gravity.RIGHT);
        badgeLp.topMargin = dpToPx(1);
        badgeLp.rightMargin = dpToPx(1);
        mFloatingContentView.addView(mBadgeView, badgeLp);
        return root;
    }

    /**
     * Replaces the content's layout params each time, so the offset is absolute, not added to the
     * last one. At 168 px, collapseToLeft passes -84, and the 84 px window at x = 0 then shows the
     * right half of the circle.
     */
    private void applyContentOffset(int leftMargin) {
        if (mFloatingContentView == null) return;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(56), dpToPx(56));
        lp.leftMargin = leftMargin;
        mFloatingContentView.setLayoutParams(lp);
    }

    /**
     * One listener per view keeps the start position of the gesture in its own fields; raw
     * coordinates are used because they do not shift as the window moves under the finger.
     */
    private void bindDrag(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private int mStartX;
            private int mStartY;
            private float mTouchX;
            private float mTouchY;
            private boolean mMoved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Every touch-down restarts the three-second collapse timer, so a plain
                        // tap leaves a timer running after revealFromEdge.
                        cancelAutoCollapse();
                        scheduleAutoCollapse(view);
                        mStartX = mLayoutParams.x;
                        mStartY = mLayoutParams.y;
                        mTouchX = event.getRawX();
                        mTouchY = event.getRawY();
                        mMoved = false;
                        // Returning false lets the view's own touch handling follow the gesture,
                        // so a later unconsumed ACTION_UP can still fire the click listener.
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        // The window follows even movement inside the slop, but only movement
                        // beyond it counts as a drag; the slop is in pixels, not dp. A 5 px wobble
                        // moves the ball and still ends as a tap, and once mMoved is set it stays
                        // set for the gesture.
                        int dx = (int) (event.getRawX() - mTouchX);
                        int dy = (int) (event.getRawY() - mTouchY);
                        if (Math.abs(dx) > CLICK_SLOP || Math.abs(dy) > CLICK_SLOP) {
                            mMoved = true;
                            // A drag holds the collapse off; snapToEdge starts it again on release.
                            cancelAutoCollapse();
                        }
                        mLayoutParams.x = mStartX + dx;
                        mLayoutParams.y = mStartY + dy;
                        // The position is clamped on every move, so the ball never leaves the
                        // cutout-safe area while it is dragged.
                        limitPosition(view);
                        if (mShowing) {
                            YMSdkCompat.runSafely("FloatingWindow", new ViewLayoutRunnable(YMFloatingWindowManager.this, view));
                        }
                        // Consuming MOVE events keeps the view's own touch handling from acting on
                        // them.
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // After a drag, consuming the UP event keeps the click from firing, and
                        // the ball snaps to the nearer edge.
                        if (mMoved) {
                            snapToEdge(view);
                            return true;
                        }
                        // A tap first re-expands a collapsed ball; returning false lets the click
                        // then open the personal center.
                        revealFromEdge(view);
                        return false;
                }
                // Any other action is left to the view's default handling.
                return false;
            }
        });
    }


    private void bindClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This runs only when bindDrag leaves ACTION_UP unconsumed, which happens only on
                // a tap without a drag.
                openPersonalCenter();
            }
        });
    }

    private void openPersonalCenter() {
        // The ball is removed before the personal center opens; each failure path calls show() to
        // bring it back.
        hide();
        try {
            Activity activity = getActivity();
            // In overlay mode created without an Activity, the reference is always empty, so this
            // path always logs and shows the ball again.
            if (activity == null || activity.isFinishing()) {
                YMSdkLogger.w("无法打开个人中心：Activity 不可用");
                show();
                return;
            }

            YMPersonalCenterOverlay.show(activity);
            YMSdkLogger.d("已打开个人中心");
        } catch (Exception e) {
            YMSdkLogger.e("打开个人中心失败：" + e.getMessage());
            show();
        }
    }
    private static final class ScreenBounds {
        int left;
        int top;
        int right;
        int bottom;
        int screenLeft;
        int screenTop;
        int screenRight;
        int screenBottom;

        int height() {
            return bottom - top;
        }
    }

    /**
     * Work out the area the ball may occupy, in pixels. The result is recomputed on every call, so
     * drags and snaps pick up rotation or a resized window.
     */
    private Bounds getScreenBounds() {
        Bounds bounds = new Bounds();
        Activity activity = getActivity();
        int viewWidth = 0;
        int viewHeight = 0;
        // The decor view's size is used only when both dimensions are positive; before the first
        // layout it is 0x0 and the display size is used instead.
        if (mUseActivityWindow && activity != null) {
            View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            if (decor != null) {
                viewWidth = decor.getWidth();
                viewHeight = decor.getHeight();
                if (viewWidth > 0 && viewHeight > 0) {
                    bounds.width = viewWidth;
                    bounds.height = viewHeight;
                }
            }
        }

        if (bounds.width <= 0 || bounds.height <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = mWindowManager != null ? mWindowManager.getDefaultDisplay() : null;
            if (display != null) {
                // getRealMetrics gives the full physical display, including the system bar areas.
                display.getRealMetrics(metrics);
            } else {
                metrics = mContext.getResources().getDisplayMetrics();
            }
            bounds.width = metrics.widthPixels;
            bounds.height = metrics.heightPixels;
        }

        // The safe edges start from the full area; for example, a 1080x2400 screen with a 120 px
        // top cutout gives top 120 and bottom 2400.
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = bounds.width;
        bounds.bottom = bounds.height;

        Rect safeInsets = getCutoutSafeInsets(activity);
        bounds.left += safeInsets.left;
        bounds.top += safeInsets.top;
        bounds.right -= safeInsets.right;
        bounds.bottom -= safeInsets.bottom;
        // When the insets exceed the area, each edge pair is clamped so that the area never has a
        // negative size.
        if (bounds.right < bounds.left) bounds.right = bounds.left;
        if (bounds.bottom < bounds.top) bounds.bottom = bounds.top;
        return bounds;
    }

    private Rect getCutoutSafeInsets(Activity activity) {
        Rect insets = new Rect();
        // The insets stay zero below API 28 or without an Activity, so a ball in the system
        // overlay always uses the plain display edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity != null && activity.getWindow() != null) {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            // Root insets are null while the decor view is not attached, and zero insets are
            // returned in that case.
            if (windowInsets == null) return insets;
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            if (cutout == null) return insets;
            insets.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }
        return insets;
    }

    /**
     * Keeps the ball between left and right - 56dp horizontally and between top and bottom - 56dp
     * vertically; when the area is smaller than the ball, it is pinned to the left or top edge.
     */
    void limitPosition(View view) {
        Bounds bounds = getScreenBounds();
        int viewWidth = getViewWidth(view);
        int viewHeight = getViewHeight(view);

        int minX = bounds.left;
        // For example, with right 1080 and a 168 px ball, x may go up to 912.
        int maxX = bounds.right - viewWidth;
        int minY = bounds.top;
        int maxY = bounds.bottom - viewHeight;
        if (maxX < minX) maxX = minX;
        if (maxY < minY) maxY = minY;

        if (mLayoutParams.x < minX) mLayoutParams.x = minX;
        if (mLayoutParams.x > maxX) mLayoutParams.x = maxX;
        if (mLayoutParams.y < minY) mLayoutParams.y = minY;
        if (mLayoutParams.y > maxY) mLayoutParams.y = maxY;
    }


    /**
     * Docks the ball on the side nearer its center, restores full width and zero offset, clamps y,
     * pushes the layout and restarts the collapse timer.
     */
    void snapToEdge(View view) {
        Bounds bounds = getScreenBounds();
        int viewWidth = getViewWidth(view);
        // With x 500 and width 168, the center is 584: the left distance is 584 and the right is
        // 496, so the ball docks right at x = 912. An exact tie docks left.
        int centerX = mLayoutParams.x + viewWidth / 2;
        int leftDistance = Math.abs(centerX - bounds.left);
        int rightDistance = Math.abs(bounds.right - centerX);

        if (leftDistance <= rightDistance) {
            mDockSide = DOCK_LEFT;
            mLayoutParams.width = viewWidth;
            mLayoutParams.x = bounds.left;
        } else {
            mDockSide = DOCK_RIGHT;
            mLayoutParams.width = viewWidth;
            mLayoutParams.x = bounds.right - viewWidth;
        }
        limitVerticalPosition(view);
        applyContentOffset(0);
        updateFloatingViewLayout(view);
        scheduleAutoCollapse(view);
    }

    /**
     * Halves the window at x = 0, which is the raw left edge, not the cutout-safe one, and shifts
     * the content left by half. The caller must push the layout afterwards.
     */
    void collapseToLeft(View view) {
        int viewWidth = getViewWidth(view);
        mDockSide = DOCK_LEFT;
        mLayoutParams.width = viewWidth / 2;
        mLayoutParams.x = 0;
        limitVerticalPosition(view);
        applyContentOffset(-viewWidth / 2);
    }

    /**
     * Places the half-width window against the full display width, so at 1080 px and 84 px it sits
     * at x = 996. The content keeps zero offset, and the root's clipping hides its right half.
     */
    void collapseToRight(View view) {
        Bounds bounds = getScreenBounds();
        int viewWidth = getViewWidth(view);
        mDockSide = DOCK_RIGHT;
        mLayoutParams.width = viewWidth / 2;
        mLayoutParams.x = bounds.width - viewWidth / 2;
        limitVerticalPosition(view);
        applyContentOffset(0);
    }

    /**
     * Restores the full width after a collapse: a right-docked ball is aligned to the safe right
     * edge, and a left-docked one is clamped into the safe area, so x = 0 becomes bounds.left.
     */
    void revealFromEdge(View view) {
        Bounds bounds = getScreenBounds();
        int viewWidth = getViewWidth(view);
        mLayoutParams.width = viewWidth;
        applyContentOffset(0);
        if (mDockSide == DOCK_RIGHT) {
            mLayoutParams.x = bounds.right - viewWidth;
        } else {
            if (mLayoutParams.x < bounds.left) {
                mLayoutParams.x = bounds.left;
            } else if (mLayoutParams.x > bounds.right - viewWidth) {
                mLayoutParams.x = bounds.right - viewWidth;
            }
        }
        // The collapse timer is not restarted here; the ACTION_DOWN of the same tap already
        // started it.
        limitVerticalPosition(view);
        updateFloatingViewLayout(view);
    }

    void scheduleAutoCollapse(View view) {
        // A null view schedules nothing; otherwise any pending collapse is replaced, so at most
        // one is waiting.
        if (view == null) return;
        cancelAutoCollapse();
        mAutoCollapseHandler.postDelayed(mAutoCollapseRunnable, AUTO_COLLAPSE_DELAY_MS);
    }

    void cancelAutoCollapse() {
        mAutoCollapseHandler.removeCallbacks(mAutoCollapseRunnable);
    }

    /**
     * Sends the current shared mLayoutParams for the view; it does nothing while the ball is not
     * showing, and runSafely wraps the call.
     */
    void updateFloatingViewLayout(final View view) {
        if (!mShowing || mWindowManager == null) return;
        YMSdkCompat.runSafely("FloatingWindow", new Runnable() {
            @Override
            public void run() {
                mWindowManager.updateViewLayout(view, mLayoutParams);
            }
        });
    }

    /**
     * The same vertical clamp as limitPosition; it leaves x alone because the snap and collapse
     * code sets x itself.
     */
    private void limitVerticalPosition(View view) {
        Bounds bounds = getScreenBounds();
        int viewHeight = getViewHeight(view);
        int minY = bounds.top;
        int maxY = bounds.bottom - viewHeight;
        if (maxY < minY) maxY = minY;
        if (mLayoutParams.y < minY) mLayoutParams.y = minY;
        if (mLayoutParams.y > maxY) mLayoutParams.y = maxY;
    }

    /**
     * All geometry uses the fixed 56dp size rather than the measured size, so a half-width window
     * still counts as a full ball.
     */
    private int getViewWidth(View view) {
        return dpToPx(56);
    }

    private int getViewHeight(View view) {
        return dpToPx(56);
    }

    /**
     * The added 0.5 rounds to the nearest pixel: 56dp at density 2.75 is 154 px, and 3dp is 8.25 +
     * 0.5, which truncates to 8.
     */
    private int dpToPx(int dp) {
        return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Accepts "rgb(r, g, b)", reading the first three parts and ignoring any more, or anything
     * Color.parseColor takes. "rgba(...)" goes to Color.parseColor, which throws, so the fallback
     * is used; a bad number does the same.
     */
    private int parseColor(String color, int fallback) {
        if (TextUtils.isEmpty(color)) return fallback;
        String value = color.trim();
        try {
            if (value.startsWith("rgb(") && value.endsWith(")")) {
                String[] parts = value.substring(4, value.length() - 1).split(",");
                if (parts.length >= 3) {
                    return Color.rgb(
                            Integer.parseInt(parts[0].trim()),
                            Integer.parseInt(parts[1].trim()),
                            Integer.parseInt(parts[2].trim()));
                }
            }
            return Color.parseColor(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private Activity getActivity() {
        // Null in overlay mode, and also once the Activity has been garbage-collected.
        return mActivityRef.get();
    }

    private boolean hasOverlayPermission() {
        // The overlay permission is checked from API 23; below that, the method returns true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(mContext);
        }
        return true;
    }
}
