package com.quicksdk.apiadapter.yimoxingchen;

import com.velsator.gamesdk.YMGameSdkApplication;

/**
 * Application entry point; all startup work comes from YMGameSdkApplication.
 */
public class ChannelApplication extends YMGameSdkApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // 如果有自己的初始化逻辑（统计、推送等），写在父类 onCreate 之后
        // 如果你需要自己定义 Application onCreate 逻辑，可以覆盖 onCreate 并手动初始化你的逻辑
    }
}
