/*
 * Implements both SDK callback methods as no-ops, so every success or failure result is discarded.
 */
package com.velsator.gamesdk;

final class GameSDKInitializerEmptyCallback implements YMGameSdkCallback {

    @Override
    public void onSuccess(String result) {
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
    }
}
