/*
 * Resumes a login that was paused for privacy consent: the privacy manager calls onContinue to
 * pass the stored activity and callback back to resumeLogin, or onExit to end the login with a
 * failure.
 */
package com.velsator.gamesdk.login;

import android.app.Activity;

import com.velsator.gamesdk.YMMCallback;
import com.velsator.gamesdk.privacy.YMPrivacyManager;

class LoginPrivacyCallback implements YMPrivacyManager.Callback {

    final YMLoginManager loginManager;
    final Activity activity;
    final YMMCallback callback;

    LoginPrivacyCallback(YMLoginManager loginManager, Activity activity, YMMCallback callback) {
        this.loginManager = loginManager;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onContinue() {
        loginManager.resumeLogin(activity, callback);
    }

    @Override
    public void onExit() {
        // Reports failure with code -4 and a message saying the user did not agree to the privacy
        // terms, without resuming login.
        callback.onLoginFailure(-4, "用户未同意隐私协议");
    }
}
