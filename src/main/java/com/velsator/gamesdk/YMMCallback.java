/*
 * In YMGameAPP the data upload methods receive role upload results, sent to whichever callback the
 * latest login stored.
 */
package com.velsator.gamesdk;

/**
 * 登录相关回调：登录、注册、取消，以及角色上报的结果。
 */
public interface YMMCallback {

    void onLoginSuccess(String userId, String token, String userName);

    void onLoginFailure(int errorCode, String errorMessage);

    void onRegisterSuccess(String userId);

    void onLoginCancel();

    void onDataUploadSuccess(String response);

    void onDataUploadFailure(int errorCode, String errorMessage);
}
