/*
 * Lets a game log in with an MCallback by wrapping it for the YMGameAPP singleton, which must
 * already have been built.
 */
package com.velsator.gamesdk;

import android.app.Activity;

import com.velsator.gamesdk.callback.MCallback;

/**
 * 游戏直接接入的登录入口，登录事件原样转给 {@link MCallback}。
 */
public final class GameSDKInitializer {

    public void login(Activity activity, MCallback callback) {
        YMGameAPP.getInstance().login(activity, new GameSDKInitializerLoginCallback(this, callback));
    }
}
