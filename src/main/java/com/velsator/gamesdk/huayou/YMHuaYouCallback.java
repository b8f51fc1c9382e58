/*
 * Nine channel events. YMGameAPP extends Adapter and handles only init failure, login, recharge
 * and exit, so init success, logout and account change are ignored there.
 */
package com.velsator.gamesdk.huayou;

/**
 * 华游渠道事件回调。{@link Adapter} 提供空实现，按需覆写。
 */
public interface YMHuaYouCallback {

    void onInitSuccess();

    void onInitFailure();

    void onLoginSuccess(String uid, String token);

    void onLoginFailure(int code, String message);

    void onLogout();

    void onChangeAccount();

    void onRechargeSuccess(String info);

    void onRechargeFailure(int code, String message);

    void onExitApp();

    /**
     * Every method is empty, so a subclass that does not override one silently drops that event.
     */
    class Adapter implements YMHuaYouCallback {
        @Override
        public void onInitSuccess() {
        }

        @Override
        public void onInitFailure() {
        }

        @Override
        public void onLoginSuccess(String uid, String token) {
        }

        @Override
        public void onLoginFailure(int code, String message) {
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void onChangeAccount() {
        }

        @Override
        public void onRechargeSuccess(String info) {
        }

        @Override
        public void onRechargeFailure(int code, String message) {
        }

        @Override
        public void onExitApp() {
        }
    }
}
