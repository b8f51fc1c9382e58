/*
 * Stand-in for the HuaYou channel SDK (not the real one). It is a sign-in and billing service, so
 * this one does no network work: init succeeds, login signs in one stand-in user whose username
 * and token are its own settable fields, logout succeeds, it shows no exit dialog of its own
 * (showExitDialod returns -1), and pay answers unpaid through PayLinstener.onFailed. Listeners are
 * called on the main thread.
 */
package com.sum.wmly;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sum.wmly.domain.PayInfor;
import com.sum.wmly.domain.RoleInfo;
import com.sum.wmly.domain.UserInfo;

import java.util.UUID;

public final class WsdkManger {
    private static final String TAG = "WsdkManger";
    private static WsdkManger instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private InitLinstener initLinstener;
    private LoginLinstener loginLinstener;
    private PayLinstener payLinstener;
    private LoginOutLinstener loginOutLinstener;
    private ExitLinstener exitLinstener;
    private String username = "wmly_player";
    private String token = UUID.randomUUID().toString();
    private RoleInfo roleInfo;
    private PayInfor lastPay;

    public interface InitLinstener {
        void onFailed();

        void onSuccess();
    }

    public interface LoginLinstener {
        void onFailed(String msg);

        void onSuccess(UserInfo userInfo);
    }

    public interface PayLinstener {
        void onCancel(String msg);

        void onFailed(String msg);

        void onSuccess(String info);
    }

    public interface LoginOutLinstener {
        void onFailed();

        void onSuccess();
    }

    public interface SwitchUserLinstener {
        void onFailed();

        void onSuccess(UserInfo userInfo);
    }

    public interface ExitLinstener {
        void onFailed();

        void onSuccess();
    }

    private WsdkManger() {
    }

    public static synchronized WsdkManger getInstance(Activity activity) {
        if (instance == null) {
            instance = new WsdkManger();
        }
        return instance;
    }

    public void setInitLinstener(InitLinstener linstener) {
        initLinstener = linstener;
    }

    public void setLoginLinstener(LoginLinstener linstener) {
        loginLinstener = linstener;
    }

    public void setPayLinstener(PayLinstener linstener) {
        payLinstener = linstener;
    }

    public void setLoginOutLinstener(LoginOutLinstener linstener) {
        loginOutLinstener = linstener;
    }

    /** Kept for the interface only: the stand-in offers no account switch of its own. */
    public void setSwitchUserLinstener(SwitchUserLinstener linstener) {
    }

    public void setExitLinstener(ExitLinstener linstener) {
        exitLinstener = linstener;
    }

    /** The user the next login signs in. */
    public void setStandInUser(String username, String token) {
        this.username = username;
        this.token = token;
    }

    public void init(Activity activity) {
        main.post(new Runnable() {
            @Override
            public void run() {
                initLinstener.onSuccess();
            }
        });
    }

    public void login(Activity activity) {
        final UserInfo user = new UserInfo();
        user.setUsername(username);
        user.setToken(token);
        main.post(new Runnable() {
            @Override
            public void run() {
                loginLinstener.onSuccess(user);
            }
        });
    }

    public void LoginOut(Activity activity) {
        main.post(new Runnable() {
            @Override
            public void run() {
                loginOutLinstener.onSuccess();
            }
        });
    }

    public int showExitDialod(Activity activity) {
        return -1;
    }

    public void setRoleInfo(RoleInfo roleInfo) {
        Log.i(TAG, "setRoleInfo " + roleInfo.getRoleId() + "@" + roleInfo.getServerId());
        this.roleInfo = roleInfo;
    }

    public RoleInfo getRoleInfo() {
        return roleInfo;
    }

    public void pay(Activity activity, final PayInfor payInfor) {
        Log.i(TAG, "pay " + payInfor.getCpOrderID() + " amount=" + payInfor.getAmount());
        lastPay = payInfor;
        main.post(new Runnable() {
            @Override
            public void run() {
                payLinstener.onFailed("未支付：" + payInfor.getCpOrderID());
            }
        });
    }

    public PayInfor getLastPay() {
        return lastPay;
    }

    public void onCreate(Activity activity) {
        log("onCreate");
    }

    public void onStart(Activity activity) {
        log("onStart");
    }

    public void onResume(Activity activity) {
        log("onResume");
    }

    public void onPause(Activity activity) {
        log("onPause");
    }

    public void onStop(Activity activity) {
        log("onStop");
    }

    public void onDestroy(Activity activity) {
        log("onDestroy");
    }

    public void onRestart(Activity activity) {
        log("onRestart");
    }

    public void onNewIntent(Intent intent) {
        log("onNewIntent");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult");
    }

    public void onConfigurationChanged(Configuration config) {
        log("onConfigurationChanged");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult");
    }

    private static void log(String event) {
        Log.i(TAG, event);
    }
}
