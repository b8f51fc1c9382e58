/*
 * Exit entry for games integrating without QuickSDK. It holds the YMGameAPP it was given and
 * passes itself, with the game's callback, to the confirmation dialog's callback.
 */
package com.velsator.gamesdk;

import android.app.Activity;

import com.velsator.gamesdk.exit.YMExitManager;

/**
 * 不经 QuickSDK 直接接入时的退出入口：先弹退出确认框，确认后再走 SDK 退出。
 */
public final class YMGameSdk {

    final YMGameAPP sdkDelegate;

    public YMGameSdk(YMGameAPP sdkDelegate) {
        this.sdkDelegate = sdkDelegate;
    }

    public void exit(Activity activity, YMGameSdkCallback callback) {
        YMExitManager.show(activity, new YMGameSdkExitCallback(this, callback));
    }
}
