package com.velsator.gamesdk.privacy;

import android.app.Activity;
import android.content.Context;

/**
 * 隐私协议闸门：记录用户是否已同意，未同意时弹出隐私协议弹窗。
 */
public final class YMPrivacyManager {

    /** The names YMChannelInitGate listens to. */
    private static final String PREFS_NAME = "ym_gamesdk_privacy";
    private static final String KEY_AGREED = "privacy_agreed";

    /** 隐私步骤的结果。 */
    public interface Callback {
        /** 已同意（或此前已同意），继续。 */
        void onContinue();

        /** 用户点了「退出游戏」。 */
        void onExit();
    }

    private YMPrivacyManager() {
    }

    public static boolean hasAgreed(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false);
    }

    /**
     * Returns true when the privacy step is handled here: already agreed (onContinue runs at once)
     * or the dialog is shown. Returns false, calling nothing, when no privacy URL is configured.
     */
    public static boolean showIfNeeded(final Activity activity, final Callback callback) {
        if (hasAgreed(activity)) {
            callback.onContinue();
            return true;
        }
        YMPrivacyConfig config = new YMPrivacyConfig(activity);
        if (!config.isConfigured()) {
            return false;
        }
        new YMPrivacyDialog(activity, config, new YMPrivacyDialog.Listener() {
            @Override
            public void onAgree() {
                activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit().putBoolean(KEY_AGREED, true).apply();
                callback.onContinue();
            }

            @Override
            public void onDisagree() {
                callback.onExit();
            }
        }).show();
        return true;
    }
}
