/*
 * Fetches the floating ball's theme from the business server on a background thread and delivers
 * it on the main thread. The worker thread reads the base URL and app id from the session and
 * requests the config JSON. It takes the badge settings and the icon and border image URLs from
 * that JSON, downloads both images and posts a combined ThemeConfig. A missing setting, a
 * non-success code or an exception yields null instead. Once the thread has started, the callback
 * is called in every case, even with null. A failed image download leaves only that bitmap null.
 */
package com.velsator.gamesdk.floating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velsator.gamesdk.internal.YMSdkSession;
import com.velsator.gamesdk.util.YMSdkLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

final class YMFloatBallThemeManager {

    /**
     * Appended to the base URL once any fragment has been dropped and a trailing slash ensured.
     */
    private static final String THEME_PATH = "sdk-theme/config";

    private YMFloatBallThemeManager() {
    }

    interface Callback {
        void onThemeLoaded(ThemeConfig themeConfig);
    }

    /**
     * Result holder. Either bitmap may be null when its URL was absent or its download failed.
     * Badge strings default to empty.
     */
    static final class ThemeConfig {
        final Bitmap icon;
        final Bitmap border;
        final boolean badgeEnabled;
        final String badgeText;
        final String badgeTextColor;
        final String badgeBackgroundColor;

        ThemeConfig(Bitmap icon, Bitmap border, boolean badgeEnabled, String badgeText, String badgeTextColor, String badgeBackgroundColor) {
            this.icon = icon;
            this.border = border;
            this.badgeEnabled = badgeEnabled;
            this.badgeText = badgeText;
            this.badgeTextColor = badgeTextColor;
            this.badgeBackgroundColor = badgeBackgroundColor;
        }
    }

    /**
     * A null context or callback returns at once, without starting a thread or calling back. The
     * worker uses the application context for the session lookup.
     */
    static void loadFloatBallIcon(final Context context, final Callback callback) {
        if (context == null || callback == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThemeConfig themeConfig = requestThemeConfig(context.getApplicationContext());
                notifyLoaded(callback, themeConfig);
            }
        }, "YMFloatBallTheme").start();
    }

    private static ThemeConfig requestThemeConfig(Context context) {
        YMSdkSession session = YMSdkSession.getInstance(context);
        String baseUrl = session.getBusinessBaseUrl();
        String appId = session.getAppId();
        if (TextUtils.isEmpty(baseUrl)) {
            YMSdkLogger.w("悬浮球主题请求跳过：base_url 为空");
            return null;
        }
        if (TextUtils.isEmpty(appId)) {
            YMSdkLogger.w("悬浮球主题请求跳过：appId 为空");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            String requestUrl = buildThemeUrl(baseUrl, appId);
            YMSdkLogger.d("悬浮球主题请求地址：" + requestUrl);
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // getResponseCode performs the request. Bodies of non-2xx responses are read from the
            // error stream so they are still logged and parsed. A null error stream reads as
            // empty, and that leads to a null result.
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            InputStream inputStream = (responseCode >= 200 && responseCode < 300)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String responseText = readStream(inputStream);
            YMSdkLogger.d("悬浮球主题返回码：" + responseCode);
            YMSdkLogger.d("悬浮球主题 Content-Type：" + contentType);
            YMSdkLogger.d("悬浮球主题返回长度：" + responseText.length());
            logLongText("悬浮球主题返回原文", responseText);
            // Null here covers an empty body, a non-success code or a missing data object.
            JSONObject data = parseThemeData(responseText);
            if (data == null) {
                return null;
            }
            String iconUrl = parseFloatBallIconUrl(data);
            String borderUrl = parseFloatBallBorderUrl(data);
            // Only the badge fields of this partial config are used. The bitmaps come from the
            // downloads below.
            ThemeConfig parsedThemeConfig = parseThemeConfig(data);
            Bitmap iconBitmap = null;
            if (TextUtils.isEmpty(iconUrl)) {
                YMSdkLogger.w("悬浮球主题未返回图片地址");
            } else {
                iconBitmap = downloadBitmap(normalizeImageUrl(baseUrl, iconUrl));
            }
            Bitmap borderBitmap = null;
            if (TextUtils.isEmpty(borderUrl)) {
                YMSdkLogger.w("悬浮球主题未返回边框图片地址");
            } else {
                borderBitmap = downloadBitmap(normalizeImageUrl(baseUrl, borderUrl));
            }
            return new ThemeConfig(
                    iconBitmap,
                    borderBitmap,
                    parsedThemeConfig.badgeEnabled,
                    parsedThemeConfig.badgeText,
                    parsedThemeConfig.badgeTextColor,
                    parsedThemeConfig.badgeBackgroundColor
            );
        } catch (Exception e) {
            YMSdkLogger.e("悬浮球主题请求异常：" + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Example: base host/api#x with appId "a b" gives host/api/sdk-theme/config?appId=a+b. The
     * fragment is removed, a slash is added, and URLEncoder encodes the space as a plus sign.
     */
    private static String buildThemeUrl(String baseUrl, String appId) throws Exception {
        String normalizedBaseUrl = baseUrl;
        int fragmentIndex = normalizedBaseUrl.indexOf('#');
        if (fragmentIndex >= 0) {
            normalizedBaseUrl = normalizedBaseUrl.substring(0, fragmentIndex);
        }
        if (!normalizedBaseUrl.endsWith("/")) {
            normalizedBaseUrl = normalizedBaseUrl + "/";
        }
        return normalizedBaseUrl + THEME_PATH + "?appId=" + URLEncoder.encode(appId, "UTF-8");
    }

    private static ThemeConfig parseThemeConfig(JSONObject data) {
        // A missing key defaults to enabled. Only the text false, in any letter case, disables the
        // badge, so values such as 0 leave it on.
        String badgeEnableText = data.optString("badgeEnable", "1");
        boolean badgeEnabled = !"false".equalsIgnoreCase(badgeEnableText);
        // Bitmaps are null here and are supplied later by requestThemeConfig. The JSON key
        // badgeColor fills the text colour field.
        return new ThemeConfig(
                null,
                null,
                badgeEnabled,
                data.optString("badgeText", ""),
                data.optString("badgeColor", ""),
                data.optString("badgeBackgroundColor", "")
        );
    }

    /**
     * A missing floatBallFileVo object or url gives an empty string, which the caller treats as no
     * image. The border lookup below works the same way.
     */
    private static String parseFloatBallIconUrl(JSONObject data) {
        JSONObject floatBallFileVo = data.optJSONObject("floatBallFileVo");
        if (floatBallFileVo == null) {
            return "";
        }
        return floatBallFileVo.optString("url", "");
    }

    private static String parseFloatBallBorderUrl(JSONObject data) {
        JSONObject floatBallBorderFileVo = data.optJSONObject("floatBallBorderFileVo");
        if (floatBallBorderFileVo == null) {
            return "";
        }
        return floatBallBorderFileVo.optString("url", "");
    }

    private static JSONObject parseThemeData(String responseText) throws Exception {
        if (TextUtils.isEmpty(responseText)) {
            return null;
        }
        JSONObject rootJson;
        try {
            rootJson = new JSONObject(responseText);
        } catch (Exception e) {
            YMSdkLogger.e("悬浮球主题 JSON 解析失败：" + e.getMessage());
            logLongText("悬浮球主题 JSON 解析失败原文", responseText);
            // Rethrown after the raw text is logged, so the catch in requestThemeConfig returns
            // null.
            throw e;
        }
        // A missing code counts as success because the default is 0. optString turns a numeric 200
        // into "200", so both number and string forms match.
        String code = rootJson.optString("code", "0");
        if (!isSuccessCode(code)) {
            YMSdkLogger.w("悬浮球主题接口返回非成功状态：" + code);
            return null;
        }
        // Null when data is absent or is not an object.
        return rootJson.optJSONObject("data");
    }

    private static boolean isSuccessCode(String code) {
        return "0".equals(code) || "200".equals(code);
    }

    /**
     * Unlike the config request, this one allows caches and checks no status. An error status
     * makes getInputStream throw, which gives null.
     */
    private static Bitmap downloadBitmap(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            YMSdkLogger.d("悬浮球图片下载地址：" + imageUrl);
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.setUseCaches(true);
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            // decodeStream returns null for bytes that are not a decodable image, so the caller
            // gets null in that case too.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (Exception e) {
            YMSdkLogger.e("悬浮球图片下载失败：" + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Absolute http or https URLs pass through unchanged. Other paths are joined to the base, with
     * its fragment removed, using exactly one slash. Example: base host/api/ with /img/a.png or
     * img/a.png both give host/api/img/a.png. A leading slash attaches to the base path, not to
     * the host root.
     */
    private static String normalizeImageUrl(String baseUrl, String imageUrl) {
        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
            return imageUrl;
        }
        String normalizedBaseUrl = baseUrl;
        int fragmentIndex = normalizedBaseUrl.indexOf('#');
        if (fragmentIndex >= 0) {
            normalizedBaseUrl = normalizedBaseUrl.substring(0, fragmentIndex);
        }
        if (imageUrl.startsWith("/")) {
            // Removes every trailing slash, so base host/api// still joins as host/api/img/a.png.
            while (normalizedBaseUrl.endsWith("/")) {
                normalizedBaseUrl = normalizedBaseUrl.substring(0, normalizedBaseUrl.length() - 1);
            }
            return normalizedBaseUrl + imageUrl;
        }
        if (!normalizedBaseUrl.endsWith("/")) {
            normalizedBaseUrl = normalizedBaseUrl + "/";
        }
        return normalizedBaseUrl + imageUrl;
    }

    /**
     * readLine drops line breaks, so a multi-line body is concatenated and the logged length
     * leaves out newlines.
     */
    private static String readStream(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Logs at most the first 4000 characters, in parts of 1000. Example: a 4500-character body
     * logs parts 1 to 4 and then a truncation note giving 4500. An empty string logs only the
     * start and end lines.
     */
    private static void logLongText(String tag, String text) {
        if (text == null) {
            YMSdkLogger.d(tag + "：null");
            return;
        }
        int maxLength = 4000;
        int length = Math.min(text.length(), maxLength);
        int chunkSize = 1000;
        YMSdkLogger.d(tag + "开始，截取长度：" + length);
        int index = 0;
        int part = 1;
        while (index < length) {
            int end = Math.min(index + chunkSize, length);
            YMSdkLogger.d(tag + "[" + part + "]：" + text.substring(index, end));
            index = end;
            part++;
        }
        if (text.length() > maxLength) {
            YMSdkLogger.d(tag + "：内容过长，已截断，完整长度：" + text.length());
        }
        YMSdkLogger.d(tag + "结束");
    }

    /**
     * Posting to a main-looper Handler means the callback always runs on the main thread, whether
     * or not the result is null.
     */
    private static void notifyLoaded(final Callback callback, final ThemeConfig themeConfig) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onThemeLoaded(themeConfig);
            }
        });
    }
}
