package com.velsator.gamesdk.login;

import android.app.Activity;

import com.velsator.gamesdk.YMMCallback;
import com.velsator.gamesdk.privacy.YMPrivacyManager;

/**
 * 登录入口：先过隐私协议，再打开登录页。
 */
public final class YMLoginManager {

    public void login(Activity activity, YMMCallback callback) {
        // false means no privacy config, so the login page opens at once.
        if (!YMPrivacyManager.showIfNeeded(activity, new LoginPrivacyCallback(this, activity, callback))) {
            resumeLogin(activity, callback);
        }
    }

    void resumeLogin(Activity activity, YMMCallback callback) {
        new YMLoginWebDialog(activity, callback).show();
    }
}
