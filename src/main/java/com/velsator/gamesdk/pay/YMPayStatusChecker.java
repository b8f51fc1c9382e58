/*
 * Asks the business server whether an order is paid and hands back a yes/no answer. check
 * validates its input, then runs doCheck on a new thread; doCheck takes the base URL and token
 * from the session, builds the query with buildUrl, sends a GET and parses the JSON reply;
 * postResult delivers the answer through a main-looper handler. Every failure, from a missing
 * token to network or parse errors, ends as false rather than an error. Invalid input is the one
 * case answered synchronously on the caller's thread.
 */
package com.velsator.gamesdk.pay;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velsator.gamesdk.internal.YMSdkSession;
import com.velsator.gamesdk.util.YMSdkLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class YMPayStatusChecker {

    interface Callback {
        void onResult(boolean isPaid);
    }

    /**
     * Bound to the main looper, so results reach the UI thread whichever thread ran the request.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final String PAY_STATUS_PATH = "game-order/pay-status";

    private YMPayStatusChecker() {
    }

    static void check(Context context, final String orderNo, final Callback callback) {
        // Bad input answers false at once, on the caller's thread, without posting to the handler;
        // a null callback just returns.
        if (context == null || TextUtils.isEmpty(orderNo) || callback == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        // Only the application context goes to the worker thread, so an Activity passed in is not
        // held by it.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean paid = doCheck(appContext, orderNo);
                postResult(callback, paid);
            }
        }, "YMPayStatusChecker").start();
    }

    private static boolean doCheck(Context context, String orderNo) {
        YMSdkSession session = YMSdkSession.getInstance(context);
        String businessBaseUrl = session.getBusinessBaseUrl();
        String token = session.getToken();

        if (TextUtils.isEmpty(businessBaseUrl)) {
            YMSdkLogger.e("查单失败：未配置 base_url");
            return false;
        }
        if (TextUtils.isEmpty(token)) {
            YMSdkLogger.e("查单失败：token 为空");
            return false;
        }

        HttpURLConnection connection = null;
        try {
            String requestUrl = buildUrl(businessBaseUrl, orderNo, token);
            // 日志中不输出 token
            YMSdkLogger.d("查单地址：" + requestUrl.replace(Uri.encode(token), "***"));

            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // The token travels twice, as the token query parameter added in buildUrl and as the
            // raw Authorization header value.
            connection.setRequestProperty("Authorization", token);

            int responseCode = connection.getResponseCode();
            // Non-2xx replies are read from the error stream, so their body is still logged and
            // still parsed below.
            InputStream inputStream = responseCode >= 200 && responseCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String response = readStream(inputStream);
            YMSdkLogger.d("查单返回码：" + responseCode + "，内容：" + response);

            if (TextUtils.isEmpty(response)) {
                return false;
            }

            JSONObject root = new JSONObject(response);
            // Paid only when code is 0 or 200 and data is true; a missing code reads as -1, a
            // missing data as false. Example: {"code":200,"data":true} gives true,
            // {"code":0,"data":false} gives false.
            int code = root.optInt("code", -1);
            boolean data = root.optBoolean("data", false);
            return (code == 0 || code == 200) && data;
        } catch (Exception e) {
            YMSdkLogger.e("查单异常：" + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Drops any '#' fragment and ensures a trailing slash before the path. Example: base
     * "h/app#/home" becomes "h/app/game-order/pay-status?orderNo=A1&token=T", with both values
     * percent-encoded by Uri.Builder.
     */
    private static String buildUrl(String baseUrl, String orderNo, String token) {
        String normalizedBaseUrl = baseUrl;
        int hashIndex = normalizedBaseUrl.indexOf('#');
        if (hashIndex >= 0) {
            normalizedBaseUrl = normalizedBaseUrl.substring(0, hashIndex);
        }
        if (!normalizedBaseUrl.endsWith("/")) {
            normalizedBaseUrl = normalizedBaseUrl + "/";
        }

        Uri uri = Uri.parse(normalizedBaseUrl + PAY_STATUS_PATH);
        return uri.buildUpon()
                .appendQueryParameter("orderNo", orderNo)
                .appendQueryParameter("token", token)
                .build()
                .toString();
    }

    /**
     * Runs the callback on the main thread, whatever thread computed the result.
     */
    private static void postResult(final Callback callback, final boolean paid) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(paid);
            }
        });
    }

    private static String readStream(InputStream inputStream) throws Exception {
        // A null stream, such as an absent error stream, yields "", which doCheck treats as not
        // paid.
        if (inputStream == null) {
            return "";
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder content = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines are joined without separators, which a JSON body tolerates.
            content.append(line);
        }
        reader.close();
        return content.toString();
    }
}
