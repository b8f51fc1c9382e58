/*
 * Shared by pay and exit. Exit reports success with the text "exit".
 */
package com.velsator.gamesdk;

/**
 * 通用结果回调：成功带结果数据，失败带错误码与错误信息。
 */
public interface YMGameSdkCallback {

    void onSuccess(String result);

    void onFailure(int errorCode, String errorMessage);
}
