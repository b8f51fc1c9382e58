/*
 * Passes each login, registration, cancellation and data-upload event from the internal listener
 * on to an optional public callback, with the arguments unchanged. Every method first checks the
 * callback for null and drops the event when none was given, rather than failing.
 */
package com.velsator.gamesdk;

import com.velsator.gamesdk.callback.MCallback;

class GameSDKInitializerLoginCallback implements YMMCallback {

    final GameSDKInitializer initializer;
    /**
     * Receives the forwarded events. It may be null, so each method checks it before every call.
     */
    final MCallback callback;

    GameSDKInitializerLoginCallback(GameSDKInitializer initializer, MCallback callback) {
        this.initializer = initializer;
        this.callback = callback;
    }

    @Override
    public void onLoginSuccess(String userId, String token, String userName) {
        if (callback != null) {
            callback.onLoginSuccess(userId, token, userName);
        }
    }

    /**
     * The code and message pass through untouched, so their meaning is whatever the login source
     * reports.
     */
    @Override
    public void onLoginFailure(int code, String message) {
        if (callback != null) {
            callback.onLoginFailure(code, message);
        }
    }

    @Override
    public void onRegisterSuccess(String message) {
        if (callback != null) {
            callback.onRegisterSuccess(message);
        }
    }

    @Override
    public void onLoginCancel() {
        if (callback != null) {
            callback.onLoginCancel();
        }
    }

    /**
     * Upload results are forwarded like login results, with the same null check, so one callback
     * object serves both flows.
     */
    @Override
    public void onDataUploadSuccess(String response) {
        if (callback != null) {
            callback.onDataUploadSuccess(response);
        }
    }

    @Override
    public void onDataUploadFailure(int errorCode, String errorMessage) {
        if (callback != null) {
            callback.onDataUploadFailure(errorCode, errorMessage);
        }
    }
}
