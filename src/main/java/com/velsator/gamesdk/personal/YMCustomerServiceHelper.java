/*
 * Waits 30 seconds after a role report, fetches the customer-service config on a background
 * thread, downloads any QR images, then posts to the main thread to show an overlay on the current
 * activity. Two process-wide flags gate the flow. RUNNING lets only one flow be pending and is
 * cleared when a flow ends without an overlay or when the overlay is dismissed. SHOWN_THIS_LAUNCH
 * blocks further popups once an overlay has been shown. A per-user SharedPreferences flag, set
 * when the user dismisses with "never show again", suppresses the popup for that user across
 * launches.
 */
package com.velsator.gamesdk.personal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velsator.gamesdk.internal.YMActivityHolder;
import com.velsator.gamesdk.internal.YMSdkSession;
import com.velsator.gamesdk.util.YMSdkLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** 客服弹窗：拉取后台客服配置并展示二维码与联系方式，支持按用户“不再提示” */
public final class YMCustomerServiceHelper {

    /**
     * Counted from the role report to the start of the fetch, so the popup appears after this
     * delay plus network and download time.
     */
    private static final long POPUP_DELAY_MILLIS = 30 * 1000L;
    /**
     * Relative path that buildApiUrl appends after the base URL and its "prod-api/" segment.
     */
    private static final String API_PATH = "system/sdk-customer-service/public";
    private static final String PREFS_NAME = "gamesdk_customer_service";
    /**
     * The full key is this prefix plus the user id, so each logged-in user has an independent
     * opt-out.
     */
    private static final String KEY_NEVER_SHOW_PREFIX = "qr_popup_never_show_";
    /**
     * The delayed start and all overlay work run on the main looper; network work runs on a
     * separate thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a flow is accepted until it ends; compareAndSet ensures that concurrent
     * role reports start at most one flow.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Set once an overlay is shown and never reset in this class, so later role reports in the
     * same process are skipped.
     */
    private static final AtomicBoolean SHOWN_THIS_LAUNCH = new AtomicBoolean(false);

    private YMCustomerServiceHelper() {}

    /** 角色上报后调用：满足条件时延迟展示客服弹窗 */
    public static void maybeShowOnRoleReport(Context context) {
        if (context == null) {
            return;
        }
        // The delayed runnables capture only this application context, not the caller's context.
        Context app = context.getApplicationContext();
        YMActivityHolder.install(app);
        YMSdkSession session = YMSdkSession.getInstance(app);
        String userId = session.getUserId();
        if (TextUtils.isEmpty(userId)) {
            YMSdkLogger.d("微信客服二维码跳过：未登录");
            return;
        }
        // The cheap checks run first so that RUNNING is claimed only when the flow will really be
        // scheduled; once it is claimed, each exit below must reset it.
        if (isNeverShowEnabled(app, userId) || SHOWN_THIS_LAUNCH.get() || !RUNNING.compareAndSet(false, true)) {
            return;
        }

        YMSdkLogger.d("客服弹窗将在角色上报后 30 秒展示");
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Network and bitmap decoding block, so they run on a new named thread; the
                // Handler delay only schedules their start.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            YMCustomerServiceInfo info = fetchCustomerServiceInfo(app);
                            // Null means the backend has switched the popup off. An empty info,
                            // returned for missing session values or failed responses, falls
                            // through and is rejected by hasDisplayContent.
                            if (info == null) {
                                RUNNING.set(false);
                                return;
                            }
                            if (!TextUtils.isEmpty(info.wechatQrUrl)) {
                                // A failed download leaves the bitmap null, so the popup can still
                                // show with the other QR code or with text only.
                                info.wechatQrBitmap = downloadBitmap(info.wechatQrUrl);
                            }
                            if (!TextUtils.isEmpty(info.qqQrUrl)) {
                                info.qqQrBitmap = downloadBitmap(info.qqQrUrl);
                            }
                            if (!info.hasDisplayContent()) {
                                RUNNING.set(false);
                                info.recycleBitmaps();
                                YMSdkLogger.w("客服弹窗跳过：接口未返回可展示的客服信息");
                                return;
                            }
                            // The bitmaps now pass to showWithRetry, which recycles them if no
                            // overlay is shown.
                            showWithRetry(app, userId, info, 0);
                        } catch (Exception e) {
                            RUNNING.set(false);
                            YMSdkLogger.e("客服弹窗流程异常：" + e.getMessage());
                        }
                    }
                }, "YMCustomerServiceQr").start();
            }
        }, POPUP_DELAY_MILLIS);
    }

    /**
     * Re-posts itself every 400 ms while no activity is available. Attempts 0 through 8 give nine
     * tries with eight waits, about 3.2 seconds in total, before it gives up and releases the
     * bitmaps and RUNNING.
     */
    private static void showWithRetry(final Context app,
                                      final String userId,
                                      final YMCustomerServiceInfo info,
                                      final int attempt) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = YMActivityHolder.get();
                if (activity == null) {
                    if (attempt < 8) {
                        MAIN.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showWithRetry(app, userId, info, attempt + 1);
                            }
                        }, 400);
                    } else {
                        info.recycleBitmaps();
                        RUNNING.set(false);
                        YMSdkLogger.w("客服弹窗失败：无可用 Activity");
                    }
                    return;
                }
                // The listener runs later, on dismissal. It stores the opt-out for the userId
                // captured at report time and frees RUNNING; SHOWN_THIS_LAUNCH still blocks
                // another popup in this process.
                boolean shown = YMCustomerServiceQrOverlay.show(activity, info,
                        new YMCustomerServiceQrOverlay.DismissListener() {
                            @Override
                            public void onDismiss(boolean neverShowAgain) {
                                if (neverShowAgain) {
                                    markNeverShow(app, userId);
                                }
                                RUNNING.set(false);
                            }
                        });
                // A false result counts as not shown: the bitmaps are recycled, RUNNING is
                // released and SHOWN_THIS_LAUNCH stays unset, so a later role report can try
                // again.
                if (!shown) {
                    info.recycleBitmaps();
                    RUNNING.set(false);
                } else {
                    SHOWN_THIS_LAUNCH.set(true);
                }
            }
        });
    }

    /**
     * Has three outcomes. It returns null when the backend disables the popup, and a filled info
     * on success. It returns an empty info when session values are missing, on a non-2xx status,
     * on an HTML body or on a non-success code. Connection and JSON parsing exceptions propagate
     * to the caller's catch.
     */
    private static YMCustomerServiceInfo fetchCustomerServiceInfo(Context context) throws Exception {
        YMCustomerServiceInfo info = new YMCustomerServiceInfo();
        YMSdkSession session = YMSdkSession.getInstance(context);
        String baseUrl = session.getBaseUrl();
        String token = session.getToken();
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(token)) {
            return info;
        }

        HttpURLConnection connection = null;
        try {
            String requestUrl = buildApiUrl(baseUrl);
            YMSdkLogger.d("微信客服配置请求地址：" + requestUrl);
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx response falls outside 200–299 and yields an
            // empty info.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", buildAuthorization(token));

            int code = connection.getResponseCode();
            // Error responses are read from getErrorStream, which may be null; readStream turns
            // null into an empty string.
            InputStream stream = code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE
                    ? connection.getInputStream() : connection.getErrorStream();
            String body = readStream(stream);
            YMSdkLogger.d("微信客服配置返回码：" + code);
            // A body starting with "<" is taken as an HTML page and rejected before JSON parsing
            // would throw.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE
                    || TextUtils.isEmpty(body) || body.trim().startsWith("<")) {
                return info;
            }
            JSONObject root = new JSONObject(body);
            // Success is a code of "0" or "200"; a missing code defaults to "0" and so also counts
            // as success.
            String responseCode = root.optString("code", "0");
            if (!"0".equals(responseCode) && !"200".equals(responseCode)) {
                YMSdkLogger.w("微信客服配置接口非成功：" + responseCode + " " + root.optString("msg", ""));
                return info;
            }
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                return info;
            }

            // Only the string "1" enables the popup. A numeric 1 also reads as "1", but a boolean
            // true reads as "true" and a missing field reads as "0".
            if (!"1".equals(data.optString("qrPopupEnabled", "0"))) {
                YMSdkLogger.d("微信客服二维码跳过：后台配置已关闭弹出");
                return null;
            }

            info.servicePhone = YMCustomerServiceInfo.normalizeText(data.optString("servicePhone", ""));
            info.wechatAccount = YMCustomerServiceInfo.normalizeText(data.optString("wechatAccount", ""));
            info.qqAccount = YMCustomerServiceInfo.normalizeText(data.optString("qqAccount", ""));
            // QR values may be relative paths; they are resolved against the base URL so that
            // downloadBitmap receives absolute addresses.
            info.wechatQrUrl = readQrUrl(data, "wechatQrVo", "wechatQr", "wechatQrUrl", baseUrl);
            info.qqQrUrl = readQrUrl(data, "qqQrVo", "qqQr", "qqQrUrl", baseUrl);
            return info;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Takes the first non-empty candidate: the nested object's "url", then the URL field, then the
     * plain value field.
     */
    private static String readQrUrl(JSONObject data,
                                    String fileVoField,
                                    String valueField,
                                    String urlField,
                                    String baseUrl) {
        String value = "";
        JSONObject fileVo = data.optJSONObject(fileVoField);
        if (fileVo != null) {
            value = fileVo.optString("url", "");
        }
        if (TextUtils.isEmpty(value)) {
            value = data.optString(urlField, "");
        }
        if (TextUtils.isEmpty(value)) {
            value = data.optString(valueField, "");
        }
        return normalizeImageUrl(baseUrl, value);
    }

    /**
     * Example: "host/api#x" becomes "host/api/prod-api/" + API_PATH. A base of "host/prod-api"
     * becomes "host/prod-api/" after the slash is added, so it matches the check and only API_PATH
     * is appended.
     */
    private static String buildApiUrl(String baseUrl) {
        String stripped = removeFragment(baseUrl);
        if (!stripped.endsWith("/")) {
            stripped = stripped + "/";
        }
        return stripped.contains("/prod-api/")
                ? stripped + API_PATH
                : stripped + "prod-api/" + API_PATH;
    }

    private static String buildAuthorization(String token) {
        String value = token == null ? "" : token.trim();
        // Case-insensitive check of the first seven characters: a token already starting with
        // "bearer " is kept as is, and any other token gets "Bearer " prepended.
        if (!value.regionMatches(true, 0, "Bearer ", 0, 7)) {
            value = "Bearer " + value;
        }
        return value;
    }

    private static String normalizeImageUrl(String baseUrl, String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        value = value.trim();
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        // A value with neither "/" nor "." is not treated as a path and yields "", e.g. "abc123".
        if (!value.contains("/") && !value.contains(".")) {
            return "";
        }

        String stripped = removeFragment(baseUrl);
        // With a leading slash, trailing slashes are stripped from the base, so "base/" plus
        // "/img/q.png" gives "base/img/q.png". Otherwise a single slash is ensured between the
        // base and the value.
        if (value.startsWith("/")) {
            while (stripped.endsWith("/")) {
                stripped = stripped.substring(0, stripped.length() - 1);
            }
            return stripped + value;
        }
        if (!stripped.endsWith("/")) {
            stripped = stripped + "/";
        }
        return stripped + value;
    }

    /**
     * Cuts at the first '#', so the fragment and anything after it are dropped.
     */
    private static String removeFragment(String value) {
        int index = value.indexOf('#');
        return index >= 0 ? value.substring(0, index) : value;
    }

    /**
     * Returns null on any exception, including the IOException that getInputStream throws for HTTP
     * error codes, and when BitmapFactory cannot decode the data.
     */
    private static Bitmap downloadBitmap(String imageUrl) {
        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.setUseCaches(true);
            stream = new BufferedInputStream(connection.getInputStream());
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            YMSdkLogger.e("微信客服二维码下载失败：" + e.getMessage());
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Defaults to false, so a user with no stored flag sees the popup.
     */
    private static boolean isNeverShowEnabled(Context context, String userId) {
        return preferences(context).getBoolean(KEY_NEVER_SHOW_PREFIX + userId, false);
    }

    private static void markNeverShow(Context context, String userId) {
        // apply() writes to disk asynchronously, but later isNeverShowEnabled reads see the new
        // value at once.
        preferences(context).edit().putBoolean(KEY_NEVER_SHOW_PREFIX + userId, true).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String readStream(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        // Lines are joined without line breaks, which is harmless for JSON bodies.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }
}
