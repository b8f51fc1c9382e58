/*
 * Guards the ByteDance conversion SDK behind a flag. start saves the config and posts
 * YMBDConvertRunnable to the main looper. initConvert sets the flag only after passing a non-null
 * config to BDConvert.init. Both report methods return silently until the flag is set, and their
 * failures are logged, not thrown.
 */
package com.velsator.gamesdk.convert;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.velsator.gamesdk.pay.YMPayInfo;
import com.velsator.gamesdk.util.YMSdkLogger;

import org.json.JSONObject;

/**
 * 巨量转化上报：隐私同意后初始化，之后上报登录与付费事件；未初始化前的事件直接丢弃。
 */
public final class YMBDConvertManager {

    /** Read by YMBDConvertRunnable when it runs. */
    static volatile BDConvertConfig sConvertConfig;
    /**
     * Set only by initConvert. It is volatile so a report on another thread sees the flag set on
     * the main thread.
     */
    private static volatile boolean sInitialized;

    private YMBDConvertManager() {
    }

    /** 记录配置，并在主线程初始化转化 SDK。 */
    public static void start(Activity activity, Context appContext, BDConvertConfig config) {
        sConvertConfig = config;
        // Posted rather than run inline, so the init waits for the main looper even when start is
        // called on it.
        new Handler(Looper.getMainLooper()).post(new YMBDConvertRunnable(activity, appContext));
    }

    static void initConvert(Context context, BDConvertConfig config) {
        if (config == null) {
            YMSdkLogger.d("未配置 bd_app_id，跳过巨量转化初始化");
            return;
        }
        BDConvert.init(context, config);
        sInitialized = true;
    }

    public static void reportLoginSuccess(String type) {
        if (!sInitialized) {
            return;
        }
        try {
            // A null type is sent as an empty string.
            BDConvert.onEventV3("login", new JSONObject().put("type", type == null ? "" : type));
        } catch (Exception e) {
            YMSdkLogger.w("登录事件上报失败：" + e.getMessage());
        }
    }

    public static void reportPurchase(Context context, YMPayInfo payInfo, String data) {
        // A null order is dropped just like a report before init. The amount goes out as the
        // payable string, such as "0.01".
        if (!sInitialized || payInfo == null) {
            return;
        }
        try {
            BDConvert.onEventV3("purchase", new JSONObject()
                    .put("order_id", payInfo.getOrderId())
                    .put("item_id", payInfo.getItemId())
                    .put("item_name", payInfo.getItemName())
                    .put("amount", payInfo.getPayable()));
        } catch (Exception e) {
            YMSdkLogger.w("付费事件上报失败：" + e.getMessage());
        }
    }
}
