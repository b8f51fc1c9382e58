/*
 * Bridges QuickSDK's user calls to the YMGameAPP SDK. login starts the vendor login, and its
 * success callback goes to loginSuccessed, which stores a UserInfo and passes it through Connect
 * before the game's login notifier hears the outcome; vendor failures and cancels go straight to
 * that notifier. Logout never calls the vendor SDK: it clears the stored UserInfo and reports
 * success. Role reports are mapped field by field into a YMRoleInfo. getInstance hands out one
 * shared instance.
 */
package com.quicksdk.apiadapter.yimoxingchen;

import android.app.Activity;
import android.util.Log;

import com.velsator.gamesdk.YMGameAPP;
import com.velsator.gamesdk.YMMCallback;
import com.velsator.gamesdk.role.YMRoleInfo;
import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IUserAdapter;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.quicksdk.net.Connect;
import com.quicksdk.notifier.LoginNotifier;

public class UserAdapter implements IUserAdapter {
    /**
     * Set only by loginSuccessed and cleared only by logoutSuccessed, so it is null until the
     * first vendor login succeeds. It is set before Connect answers, so getUserInfo returns it
     * even if Connect.login then fails.
     */
    private UserInfo userInfo = null;
    /**
     * Read when the instance is built and re-read at each login, so logs use whatever
     * ActivityAdapter.tag holds at that moment.
     */
    private String TAG = ActivityAdapter.tag;

    /**
     * Holder idiom: the single instance is built on the first getInstance call, guarded by JVM
     * class initialization.
     */
    private static class AdapterHolder {
        private static final UserAdapter adapter = new UserAdapter();
    }

    /**
     * Null and empty are treated alike; for example a level of "" becomes "0", while a single
     * space is kept unchanged.
     */
    private static String emptyAsDefault(String value, String defaultValue) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Delegates to login, so a silent login behaves exactly like a normal one.
     */
    public void silenceLogin(final Activity activity)
        throws IllegalArgumentException {
        this.login(activity);
    }

    @Override
    public void login(final Activity activity) {
        TAG = ActivityAdapter.tag;
        Log.d(TAG, "login");

        try {
            YMGameAPP app = YMGameAPP.getInstance();
            // With no vendor instance, the game gets onFailed with an empty code and no vendor
            // callback is registered.
            if (app == null) {
                loginFailed("SDK未初始化");
                return;
            }

            app.login(activity, new YMMCallback() {
                @Override
                public void onLoginSuccess(String userId, String token, String userName) {
                    Log.d(TAG, "onLoginSuccess userId=" + userId);
                    loginSuccessed(activity, userId, userName, token);
                }

                @Override
                public void onLoginFailure(int errorCode, String msg) {
                    Log.e(TAG, "onLoginFailure code=" + errorCode + " msg=" + msg);
                    loginFailed(msg);
                }

                @Override
                public void onRegisterSuccess(String userId) {
                    // Registration alone tells the game nothing; only a later onLoginSuccess does.
                    Log.d(TAG, "onRegisterSuccess userId=" + userId);
                }

                @Override
                public void onLoginCancel() {
                    Log.d(TAG, "onLoginCancel");
                    loginCanceled();
                }

                @Override
                public void onDataUploadSuccess(String msg) {
                    // Upload results are only logged and never reach any notifier.
                    Log.d(TAG, "onDataUploadSuccess: " + msg);
                }

                @Override
                public void onDataUploadFailure(int errorCode, String msg) {
                    Log.e(TAG, "onDataUploadFailure code=" + errorCode + " msg=" + msg);
                }
            });

        } catch (Exception e) {
            // An exception thrown while starting login is reported under the LOGIN node, then
            // surfaced as a failure carrying its message.
            ExCollector.reportError(e, ExNode.LOGIN);
            loginFailed(e);
        }
    }

    @Override
    public void logout(final Activity activity) {
        Log.d(TAG, "logout");

        // 直接回调成功
        logoutSuccessed();
    }

    @Override
    public void setGameRoleInfo(final Activity activity, GameRoleInfo gameRoleInfo,
            boolean isCreate) {
        Log.d(TAG, "setGameRoleInfo createRole=" + isCreate);
        try {
            YMGameAPP app = YMGameAPP.getInstance();
            if (app == null) {
                // Unlike login, a missing SDK instance drops the role report silently.
                return;
            }

            // Numeric fields default to "0" and text fields to "" through emptyAsDefault. Role id,
            // name, server id and server name pass through unchanged, even when null.
            app.reportRole(new YMRoleInfo()
                    .setRoleId(gameRoleInfo.getGameRoleID())
                    .setRoleName(gameRoleInfo.getGameRoleName())
                    .setRoleLevel(emptyAsDefault(gameRoleInfo.getGameRoleLevel(), "0"))
                    .setRoleBalance(emptyAsDefault(gameRoleInfo.getGameBalance(), "0"))
                    .setRolePower(emptyAsDefault(gameRoleInfo.getGameRolePower(), "0"))
                    .setVipLevel(emptyAsDefault(gameRoleInfo.getVipLevel(), "0"))
                    .setRoleGender(emptyAsDefault(gameRoleInfo.getGameRoleGender(), "0"))
                    .setPartyRoleId(emptyAsDefault(gameRoleInfo.getPartyId(), ""))
                    .setPartyName(emptyAsDefault(gameRoleInfo.getPartyName(), ""))
                    .setProfessionId(emptyAsDefault(gameRoleInfo.getProfessionId(), ""))
                    .setProfession(emptyAsDefault(gameRoleInfo.getProfession(), ""))
                    .setFriendList(emptyAsDefault(gameRoleInfo.getFriendlist(), ""))
                    .setServerId(gameRoleInfo.getServerID())
                    .setServerName(gameRoleInfo.getServerName()));
        } catch (Exception e) {
            // Any error is only logged, including the NullPointerException from a null
            // gameRoleInfo; the game gets no callback.
            Log.e(TAG, "setGameRoleInfo error: " + e.getMessage());
        }
    }

    @Override
    public UserInfo getUserInfo(Activity activity) {
        return this.userInfo;
    }

    public void loginSuccessed(Activity activity, String uid, String userName, String token) {
        Log.d(TAG, "login successed uid=" + uid);
        UserInfo info = new UserInfo();
        userInfo = info;
        userInfo.setUID(uid);
        userInfo.setUserName(userName);
        userInfo.setToken(token);

        // The game sees only Connect's outcome. onSuccess forwards the UserInfo that Connect hands
        // back, not the stored field.
        Connect.getInstance().login(activity, userInfo, new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                Log.d(TAG, "Connect.login onSuccess uid=" + userInfo.getUID());
                if (QuickSDK.getInstance().getLoginNotifier() != null) {
                    QuickSDK.getInstance().getLoginNotifier().onSuccess(userInfo);
                }
            }

            @Override
            public void onFailed(String message, String code) {
                if (QuickSDK.getInstance().getLoginNotifier() != null) {
                    // The message gets a fixed prefix, and the code is turned into a string,
                    // giving "null" if it was null.
                    QuickSDK.getInstance().getLoginNotifier().onFailed("登录失败:" + message, ""+code);
                }
            }

            @Override
            public void onCancel() {
                if (QuickSDK.getInstance().getLoginNotifier() != null) {
                    QuickSDK.getInstance().getLoginNotifier().onCancel();
                }
            }
        });
    }

    /**
     * When error is not null, its getMessage result is forwarded as is, even if that result is
     * null.
     */
    public void loginFailed(Throwable error) {
        Log.e(TAG, "login failed");
        SdkAdapter.printThrowableInfo(error);
        // With no login notifier registered, the event is dropped after logging.
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            QuickSDK.getInstance().getLoginNotifier().onFailed(error == null ? "" : error.getMessage(), "");
        }
    }

    public void loginFailed(String errMsg) {
        Log.e(TAG, "login failed: " + errMsg);
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            QuickSDK.getInstance().getLoginNotifier().onFailed(errMsg == null ? "" : errMsg, "");
        }
    }

    public void loginCanceled() {
        Log.d(TAG, "login canceled");

        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            QuickSDK.getInstance().getLoginNotifier().onCancel();
        }
    }

    public void logoutSuccessed() {
        Log.d(TAG, "logout successed");
        // userInfo is cleared before notifying, so getUserInfo already returns null inside the
        // logout callback.
        userInfo = null;
        if (QuickSDK.getInstance().getLogoutNotifier() != null) {
            QuickSDK.getInstance().getLogoutNotifier().onSuccess();
        }
    }

    /**
     * Neither logoutFailed overload is reached from logout, which always reports success.
     */
    public void logoutFailed(Throwable error) {
        Log.e(TAG, "logout failed");
        SdkAdapter.printThrowableInfo(error);
        if (QuickSDK.getInstance().getLogoutNotifier() != null) {
            QuickSDK.getInstance().getLogoutNotifier().onFailed(error == null ? "" : error.getMessage(), "");
        }
    }

    public void logoutFailed(String errMsg) {
        Log.e(TAG, "logout failed: " + errMsg);
        if (QuickSDK.getInstance().getLogoutNotifier() != null) {
            QuickSDK.getInstance().getLogoutNotifier().onFailed(errMsg == null ? "" : errMsg, "");
        }
    }

    public static UserAdapter getInstance() {
        return AdapterHolder.adapter;
    }
}
