/*
 * Keeps the pending payment's info and result callback in static fields, so the pay dialog can
 * read the info and report one outcome. A later set replaces both, and after clear the notify
 * methods do nothing.
 */
package com.velsator.gamesdk.pay;

import com.velsator.gamesdk.YMGameSdkCallback;

final class YMPayCallbackHolder {

    private static YMPayInfo sPayInfo;
    private static YMGameSdkCallback sCallback;

    private YMPayCallbackHolder() {
    }

    static void set(YMPayInfo payInfo, YMGameSdkCallback callback) {
        sPayInfo = payInfo;
        sCallback = callback;
    }

    static YMPayInfo getPayInfo() {
        return sPayInfo;
    }

    static void notifySuccess(String data) {
        // The field is copied to a local first, so one read serves both the null check and the
        // call.
        YMGameSdkCallback callback = sCallback;
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    static void notifyFailure(int code, String message) {
        YMGameSdkCallback callback = sCallback;
        if (callback != null) {
            callback.onFailure(code, message);
        }
    }

    static void clear() {
        sPayInfo = null;
        sCallback = null;
    }
}
