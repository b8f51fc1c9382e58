/*
 * Runs the delegate's exit with the stored callback only after the preceding step succeeds, and
 * ignores that step's result string. A failure goes straight to the callback instead, if one was
 * given.
 */
package com.velsator.gamesdk;

class YMGameSdkExitCallback implements YMGameSdkCallback {

    final YMGameSdk sdk;
    final YMGameSdkCallback callback;

    YMGameSdkExitCallback(YMGameSdk sdk, YMGameSdkCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String result) {
        sdk.sdkDelegate.exit(callback);
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        if (callback != null) {
            callback.onFailure(errorCode, errorMessage);
        }
    }
}
