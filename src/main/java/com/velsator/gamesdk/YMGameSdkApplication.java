/*
 * Installs the foreground-activity tracker as the process starts. Only when the manifest holds
 * HuaYou settings does it register HuaYou lifecycle forwarding, the same check YMGameAPP makes at
 * construction.
 */
package com.velsator.gamesdk;

import android.app.Application;

import com.velsator.gamesdk.huayou.YMHuaYouConfig;
import com.velsator.gamesdk.huayou.YMHuaYouSdkManager;
import com.velsator.gamesdk.internal.YMActivityHolder;

/**
 * SDK 的 Application：记录前台 Activity；华游渠道模式下把 Activity 生命周期转给华游 SDK。
 */
public class YMGameSdkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        YMActivityHolder.install(this);
        if (new YMHuaYouConfig().loadFromManifest(this).isSdkConfigured()) {
            YMHuaYouSdkManager.getInstance().registerActivityLifecycle(this);
        }
    }
}
