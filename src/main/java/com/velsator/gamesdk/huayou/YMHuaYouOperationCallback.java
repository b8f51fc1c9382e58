/*
 * YMGameAPP treats a pay onSuccess as started, not paid.
 */
package com.velsator.gamesdk.huayou;

/**
 * 华游单次操作（支付发起、角色上报）的结果，在主线程回调。
 */
public interface YMHuaYouOperationCallback {

    void onSuccess(String data);

    void onFailure(int code, String message);
}
