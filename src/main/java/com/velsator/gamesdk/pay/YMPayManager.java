/*
 * Starts a payment by storing the order and its callback in YMPayCallbackHolder first, so that the
 * overlay shown next on the activity can find them.
 */
package com.velsator.gamesdk.pay;

import android.app.Activity;

import com.velsator.gamesdk.YMGameSdkCallback;

/**
 * 支付入口：登记本次订单与回调，在当前 Activity 上打开支付浮层。
 */
public final class YMPayManager {

    private YMPayManager() {
    }

    public static void pay(Activity activity, YMPayInfo payInfo, YMGameSdkCallback callback) {
        YMPayCallbackHolder.set(payInfo, callback);
        YMPayWebOverlay.show(activity);
    }
}
