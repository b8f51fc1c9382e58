/*
 * Shows a single exit-confirmation dialog and reports the user's choice through the SDK callback
 * as one success or one coded failure. show checks the activity and, off the main thread, posts
 * the work with runOnUiThread. showInternal checks the activity again, then builds and shows the
 * dialog. A weak static reference tracks the visible dialog, so a second request fails fast while
 * the activity is not strongly held. A shared flag lets the button, cancel and dismiss listeners
 * deliver at most one result between them.
 */
package com.velsator.gamesdk.exit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;

import com.velsator.gamesdk.YMGameSdkCallback;
import com.velsator.gamesdk.util.YMSdkLogger;

import java.lang.ref.WeakReference;

/**
 * 退出确认框管理器。
 */
public final class YMExitManager {

    /**
     * Negative codes passed to onFailure let callers tell apart an unavailable activity, a user
     * cancel, an already visible dialog and a failure to show.
     */
    public static final int ERROR_ACTIVITY_UNAVAILABLE = -1;
    public static final int ERROR_CANCELLED = -2;
    public static final int ERROR_ALREADY_SHOWING = -3;
    public static final int ERROR_SHOW_FAILED = -4;

    /**
     * Only read and written on the main thread, so it needs no synchronisation. It is cleared on
     * dismiss or when showing fails.
     */
    private static WeakReference<AlertDialog> sDialogRef;

    private YMExitManager() {
    }

    public static void show(final Activity activity, final YMGameSdkCallback callback) {
        if (!isActivityAvailable(activity)) {
            notifyFailure(callback, ERROR_ACTIVITY_UNAVAILABLE, "当前页面不可用，无法显示退出确认框");
            return;
        }
        // Dialogs must be built and shown on the main thread. From any other thread the work is
        // posted, and the result arrives later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInternal(activity, callback);
                }
            });
            return;
        }
        showInternal(activity, callback);
    }

    private static void showInternal(final Activity activity, final YMGameSdkCallback callback) {
        // Checked again because a posted runnable may run after the activity has begun finishing.
        if (!isActivityAvailable(activity)) {
            notifyFailure(callback, ERROR_ACTIVITY_UNAVAILABLE, "当前页面不可用，无法显示退出确认框");
            return;
        }
        AlertDialog existingDialog = sDialogRef == null ? null : sDialogRef.get();
        if (existingDialog != null && existingDialog.isShowing()) {
            notifyFailure(callback, ERROR_ALREADY_SHOWING, "退出确认框已显示");
            return;
        }
        // A single-element array lets the anonymous listeners share a mutable flag. A button click
        // also dismisses the dialog, and without the flag that dismiss would report a second,
        // cancelled result.
        final boolean[] resolved = new boolean[1];
        try {
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("退出游戏")
                    .setMessage("确定要退出游戏吗？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!resolved[0]) {
                                resolved[0] = true;
                                notifyFailure(callback, ERROR_CANCELLED, "用户取消退出游戏");
                            }
                        }
                    })
                    .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!resolved[0]) {
                                resolved[0] = true;
                                if (callback != null) {
                                    callback.onSuccess("exit_confirmed");
                                }
                            }
                        }
                    })
                    .create();
            // Outside touches do not close the dialog. A back press still cancels it, which
            // reports ERROR_CANCELLED through the cancel listener.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!resolved[0]) {
                        resolved[0] = true;
                        notifyFailure(callback, ERROR_CANCELLED, "用户取消退出游戏");
                    }
                }
            });
            // Runs after every button or cancel path and reports a close only if nothing was
            // reported before. It clears the static reference only while that reference still
            // points at this dialog, so a newer dialog's reference is kept.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dismissed) {
                    if (!resolved[0]) {
                        resolved[0] = true;
                        notifyFailure(callback, ERROR_CANCELLED, "退出确认框已关闭");
                    }
                    AlertDialog current = sDialogRef == null ? null : sDialogRef.get();
                    if (current == dialog) {
                        sDialogRef = null;
                    }
                }
            });
            sDialogRef = new WeakReference<AlertDialog>(dialog);
            dialog.show();
        } catch (Throwable error) {
            sDialogRef = null;
            YMSdkLogger.e("退出确认框显示失败：" + error.getMessage());
            notifyFailure(callback, ERROR_SHOW_FAILED, "退出确认框显示失败");
        }
    }

    private static boolean isActivityAvailable(Activity activity) {
        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
        return activity != null
                && !activity.isFinishing()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }

    private static void notifyFailure(YMGameSdkCallback callback, int errorCode, String errorMessage) {
        if (callback != null) {
            callback.onFailure(errorCode, errorMessage);
        }
    }
}
