/*
 * Process-wide session created lazily from the application context. base_url and AppID are read
 * from the manifest once and kept, while channel and alliance are resolved again on every call.
 * User id, token and name are volatile fields set after login. The device id is a random value
 * stored in private shared preferences. readMeta also serves other classes that need a single
 * manifest key.
 */
package com.velsator.gamesdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.velsator.gamesdk.util.YMAllianceReader;
import com.velsator.gamesdk.util.YMApkChannelReader;
import com.velsator.gamesdk.util.YMHumeChannelUtil;

import java.util.UUID;

/**
 * 进程内唯一的 SDK 会话：清单配置（base_url、AppID、渠道）、设备号与登录后的用户信息。
 */
public final class YMSdkSession {

    private static final String PREFS_NAME = "ym_gamesdk_session";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Guarded by the synchronized getInstance.
     */
    private static YMSdkSession sInstance;

    private final Context appContext;
    private final String baseUrl;
    private final String appId;
    /**
     * Set from outside. When it is empty, the business base URL falls back to the manifest
     * base_url.
     */
    private volatile String allianceBusinessBaseUrl;
    private volatile String userId;
    private volatile String token;
    private volatile String username;

    private YMSdkSession(Context appContext) {
        this.appContext = appContext;
        this.baseUrl = readMeta(appContext, "base_url");
        this.appId = readMeta(appContext, "AppID");
    }

    public static synchronized YMSdkSession getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, so the activity passed in is not held.
            sInstance = new YMSdkSession(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAppId() {
        return appId;
    }

    /** 联盟接端地址优先，未设置时用清单 base_url。 */
    public String getBusinessBaseUrl() {
        return TextUtils.isEmpty(allianceBusinessBaseUrl) ? baseUrl : allianceBusinessBaseUrl;
    }

    public void setAllianceBusinessBaseUrl(String url) {
        allianceBusinessBaseUrl = url;
    }

    /**
     * Always the manifest base_url, even when an alliance URL is set.
     */
    public String getLoginBaseUrl() {
        return baseUrl;
    }

    /** APK 签名块渠道 → HumeSDK 渠道 → 清单 channel_id → 默认渠道。 */
    public String getChannelId() {
        // Each later source is tried only when the earlier ones gave null or empty. When all of
        // them fail, DEFAULT_CHANNEL_ID is returned.
        String channel = YMApkChannelReader.getChannel(appContext);
        if (TextUtils.isEmpty(channel)) {
            channel = YMHumeChannelUtil.resolveForSdk(YMHumeChannelUtil.readChannel(appContext));
        }
        if (TextUtils.isEmpty(channel)) {
            channel = readMeta(appContext, "channel_id");
        }
        return TextUtils.isEmpty(channel) ? YMHumeChannelUtil.DEFAULT_CHANNEL_ID : channel;
    }

    public String getAlliance() {
        return YMAllianceReader.getAlliance(appContext);
    }

    /** 首次生成随机设备号并持久化，之后一直复用。 */
    public synchronized String getDeviceId() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(deviceId)) {
            // A UUID with its four dashes removed, leaving 32 hex characters. The method is
            // synchronized so two callers in this process cannot create different ids.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** Meta-data as text, so a numeric value such as AppID 10001 reads "10001"; "" when absent. */
    public static String readMeta(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // Trimmed, so a padded value " ch01 " reads "ch01".
            return value == null ? "" : String.valueOf(value).trim();
        } catch (Exception e) {
            return "";
        }
    }
}
