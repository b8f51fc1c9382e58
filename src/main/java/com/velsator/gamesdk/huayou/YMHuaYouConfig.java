/*
 * Holds game SDK and joint-platform settings as trimmed, non-null strings, filled by chained
 * setters or by loadFromManifest reading application meta-data. loadFromManifest resolves each
 * field with firstNonEmpty over an ordered list of candidates, with read and safe turning missing
 * or null values into empty strings. isSdkConfigured and isJointConfigured then judge readiness
 * only by which fields are non-empty. Calling setters before loadFromManifest decides, for most
 * fields, whether the code value or the manifest value is kept.
 */
package com.velsator.gamesdk.huayou;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class YMHuaYouConfig {
    public static final String META_APP_ID = "WANCMS_APPID";
    public static final String META_AGENT = "WANCMS_AGENT";
    public static final String META_APP_KEY = "WANCMS_APPKEY";
    public static final String META_HUME_ID = "Hum_Id";
    public static final String META_DEBUG = "WANCMS_DEBUG";
    public static final String META_GAME_ID = "WANCMS_GAMEID";
    public static final String META_WSDK_GAME_ID = "Wsdk_GameId";
    public static final String META_WSDK_KEY = "Wsdk_Key";
    public static final String META_WMLY_GAME_ID = "Wmlysdk_GameId";
    public static final String META_WMLY_CHANNEL_NAME = "Wmlysdk_ChannelName";
    public static final String META_WAN_DEBUG = "WAN_DEBUG";
    public static final String META_JOINT_BASE_URL = "joint_base_url";
    public static final String META_MERCHANT_CODE = "merchant_code";
    public static final String META_PUBLISH_FID = "publish_fid";
    public static final String META_JOINT_APP_ID = "joint_app_id";
    public static final String META_JOINT_APP_SECRET = "joint_app_secret";
    public static final String META_JOINT_PLATFORM = "joint_platform";

    /**
     * Every field starts non-null. agent, humeId, debug and platform start with non-empty
     * defaults, so loadFromManifest has to list their manifest keys ahead of the field itself, or
     * the manifest could never change them.
     */
    private String gameId = "";
    private String appId = "";
    private String agent = "cps001";
    private String appKey = "";
    private String humeId = "1";
    private String debug = "0";
    private String jointBaseUrl = "";
    private String merchantCode = "";
    private String jointAppId = "";
    private String appSecret = "";
    private String publishFid = "";
    private String platform = "0";

    /**
     * Fills fields from manifest meta-data and returns this for chaining. Most fields keep a value
     * already set in code over manifest keys, but agent, humeId, debug and platform let manifest
     * keys override.
     */
    public YMHuaYouConfig loadFromManifest(Context ctx) {
        if (ctx == null) return this;
        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(
                    ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle md = appInfo.metaData;
            // An app with no meta-data leaves every field as it was.
            if (md == null) return this;
            // The order of arguments is the priority: the Wsdk key beats the Wmly key, which beats
            // the WANCMS key and then the huayou key.
            gameId = firstNonEmpty(gameId, read(md, META_WSDK_GAME_ID), read(md, META_WMLY_GAME_ID), read(md, META_GAME_ID), read(md, "huayou_game_id"));
            // This relies on gameId being resolved on the line above, so a manifest holding only a
            // game id also gives appId that value.
            appId = firstNonEmpty(appId, read(md, META_APP_ID), read(md, "huayou_app_id"), gameId);
            // The trailing literal restores the default if agent was emptied. For example,
            // setAgent(null) followed by a manifest with no agent keys gives "cps001".
            agent = firstNonEmpty(read(md, META_WMLY_CHANNEL_NAME), read(md, META_AGENT), read(md, "huayou_agent"), agent, "cps001");
            appKey = firstNonEmpty(appKey, read(md, "key"), read(md, META_APP_KEY), read(md, "huayou_app_key"));
            humeId = firstNonEmpty(read(md, META_HUME_ID), read(md, "channel_id"), humeId);
            debug = firstNonEmpty(read(md, META_WAN_DEBUG), read(md, META_DEBUG), debug);
            jointBaseUrl = firstNonEmpty(jointBaseUrl, read(md, META_JOINT_BASE_URL), read(md, "base_url"));
            merchantCode = firstNonEmpty(merchantCode, read(md, META_MERCHANT_CODE));
            jointAppId = firstNonEmpty(jointAppId, read(md, META_JOINT_APP_ID), read(md, "AppID"));
            appSecret = firstNonEmpty(appSecret, read(md, META_JOINT_APP_SECRET), read(md, "app_secret"));
            publishFid = firstNonEmpty(publishFid, read(md, META_PUBLISH_FID));
            platform = firstNonEmpty(read(md, META_JOINT_PLATFORM), platform);
        } catch (Exception ignored) {}
        return this;
    }

    /**
     * Only the game id decides SDK readiness, so appId and appKey may still be empty here.
     */
    public boolean isSdkConfigured() { return !gameId.isEmpty(); }
    /**
     * All four of base URL, merchant code, joint app id and secret must be non-empty. publishFid
     * and platform are not checked.
     */
    public boolean isJointConfigured() {
        return !jointBaseUrl.isEmpty() && !merchantCode.isEmpty() && !jointAppId.isEmpty() && !appSecret.isEmpty();
    }

    public String getGameId() { return gameId; }
    public String getAppId() { return appId; }
    public String getAgent() { return agent; }
    public String getAppKey() { return appKey; }
    public String getHumeId() { return humeId; }
    public String getDebug() { return debug; }
    public String getJointBaseUrl() { return jointBaseUrl; }
    public String getMerchantCode() { return merchantCode; }
    public String getJointAppId() { return jointAppId; }
    public String getAppSecret() { return appSecret; }
    public String getPublishFid() { return publishFid; }
    public String getPlatform() { return platform; }

    /**
     * Each setter stores null as "" and trims the value, so the getters never return null.
     */
    public YMHuaYouConfig setGameId(String v) { gameId = safe(v); return this; }
    public YMHuaYouConfig setAppId(String v) { appId = safe(v); return this; }
    public YMHuaYouConfig setAgent(String v) { agent = safe(v); return this; }
    public YMHuaYouConfig setAppKey(String v) { appKey = safe(v); return this; }
    public YMHuaYouConfig setHumeId(String v) { humeId = safe(v); return this; }
    public YMHuaYouConfig setDebug(String v) { debug = safe(v); return this; }
    public YMHuaYouConfig setJointBaseUrl(String v) { jointBaseUrl = safe(v); return this; }
    public YMHuaYouConfig setMerchantCode(String v) { merchantCode = safe(v); return this; }
    public YMHuaYouConfig setJointAppId(String v) { jointAppId = safe(v); return this; }
    public YMHuaYouConfig setAppSecret(String v) { appSecret = safe(v); return this; }
    public YMHuaYouConfig setPublishFid(String v) { publishFid = safe(v); return this; }
    public YMHuaYouConfig setPlatform(String v) { platform = safe(v); return this; }

    private static String read(Bundle md, String key) {
        // Numeric or boolean meta-data values are turned into text, so an integer 1001 becomes
        // "1001".
        Object v = md.get(key);
        return v == null ? "" : safe(String.valueOf(v));
    }
    /**
     * Each candidate is trimmed, and the first non-blank one is returned trimmed. For example,
     * (null, "  ", " 42 ") gives "42", while all-blank input or no arguments gives "".
     */
    private static String firstNonEmpty(String... values) {
        if (values != null) {
            for (String v : values) {
                String s = safe(v);
                if (!s.isEmpty()) return s;
            }
        }
        return "";
    }
    private static String safe(String v) { return v == null ? "" : v.trim(); }
}
