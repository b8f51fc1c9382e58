/*
 * Singleton entry point of the SDK, built once through Builder and then reached with getInstance.
 * At construction it reads the manifest and fixes the mode for its lifetime. With HuaYou settings,
 * calls go to the HuaYou channel manager. Otherwise they go to the H5 login page, the pay manager
 * and the role reporter. In HuaYou mode results arrive later through HuaYouEvents, so each call
 * first stores its callback in a field that the event handler reads, and a newer call replaces the
 * older callback. The floating window methods act only once createFloatingWindow has run.
 */
package com.velsator.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.ads.convert.config.BDConvertConfig;
import com.velsator.gamesdk.convert.YMBDConvertManager;
import com.velsator.gamesdk.floating.YMFloatingWindowManager;
import com.velsator.gamesdk.huayou.YMHuaYouCallback;
import com.velsator.gamesdk.huayou.YMHuaYouConfig;
import com.velsator.gamesdk.huayou.YMHuaYouOperationCallback;
import com.velsator.gamesdk.huayou.YMHuaYouSdkManager;
import com.velsator.gamesdk.internal.YMActivityHolder;
import com.velsator.gamesdk.internal.YMSdkSession;
import com.velsator.gamesdk.login.YMLoginManager;
import com.velsator.gamesdk.pay.YMPayInfo;
import com.velsator.gamesdk.pay.YMPayManager;
import com.velsator.gamesdk.privacy.YMPrivacyManager;
import com.velsator.gamesdk.role.YMRoleInfo;
import com.velsator.gamesdk.role.YMRoleReporter;
import com.velsator.gamesdk.util.YMSdkLogger;

/**
 * SDK 主入口：由 {@link Builder} 初始化后取单例，提供登录、支付、角色上报、退出与悬浮球。
 * <p>
 * 清单配置了华游参数（Wsdk_GameId 等）时走华游渠道 SDK，否则走 H5 登录与支付页。
 */
public final class YMGameAPP {

    /**
     * Published by Builder.build. It is volatile so a thread calling getInstance sees the fully
     * built object.
     */
    private static volatile YMGameAPP sInstance;

    private final Context appContext;
    /**
     * Fixed at construction. It decides every branch below, and Builder.init checks it too.
     */
    private final boolean huaYouMode;
    private final YMLoginManager loginManager = new YMLoginManager();
    private YMFloatingWindowManager floatingWindowManager;
    /** The callback of the latest login; role upload results go to it too. */
    private volatile YMMCallback loginCallback;
    private volatile YMGameSdkCallback payCallback;
    private volatile YMGameSdkCallback exitCallback;
    /** The role last passed to reportRole, used by HuaYou payments. */
    private volatile YMRoleInfo lastRole;

    private YMGameAPP(Context appContext) {
        this.appContext = appContext;
        this.huaYouMode = new YMHuaYouConfig().loadFromManifest(appContext).isSdkConfigured();
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /** 初始化完成（build）前为 null。 */
    public static YMGameAPP getInstance() {
        return sInstance;
    }

    public void login(Activity activity, YMMCallback callback) {
        // Stored in both modes, because HuaYou login events and role upload results read it later.
        loginCallback = callback;
        if (huaYouMode) {
            YMHuaYouSdkManager.getInstance().login();
        } else {
            loginManager.login(activity, callback);
        }
    }

    public void pay(Activity activity, YMPayInfo payInfo, final YMGameSdkCallback callback) {
        if (!huaYouMode) {
            YMPayManager.pay(activity, payInfo, callback);
            return;
        }
        // Only HuaYou mode keeps the callback, since its final result comes back through
        // onRechargeSuccess or onRechargeFailure.
        payCallback = callback;
        // The last reported role wins. Only when no role has been reported is one built from the
        // order's own role and server fields.
        YMRoleInfo role = lastRole != null ? lastRole : new YMRoleInfo()
                .setRoleId(payInfo.getRoleId())
                .setRoleName(payInfo.getRoleName())
                .setServerId(payInfo.getServerId())
                .setServerName(payInfo.getServerName());
        YMHuaYouSdkManager.getInstance().pay(activity, role, payInfo, new YMHuaYouOperationCallback() {
            @Override
            public void onSuccess(String orderId) {
                // Success here only means the payment was started. The game's callback waits for
                // the recharge event.
                YMSdkLogger.d("华游支付已发起：" + orderId);
            }

            @Override
            public void onFailure(int code, String message) {
                // A failure to start is passed to the game at once, with no recharge event
                // involved.
                if (callback != null) {
                    callback.onFailure(code, message);
                }
            }
        });
    }

    /** QuickSDK 退出：游戏自己弹确认框，这里收起悬浮球后直接回调成功（华游模式由渠道决定）。 */
    public void exit(YMGameSdkCallback callback) {
        // The floating window is torn down before either exit path runs.
        destroyFloatingWindow();
        if (huaYouMode) {
            exitCallback = callback;
            YMHuaYouSdkManager.getInstance().exit();
        } else if (callback != null) {
            // H5 mode reports success at once with "exit". With a null callback nothing is
            // reported.
            callback.onSuccess("exit");
        }
    }

    public void reportRole(YMRoleInfo roleInfo) {
        if (!huaYouMode) {
            // H5 mode gives the latest login callback to the reporter and leaves lastRole
            // unchanged.
            new YMRoleReporter(loginCallback).report(appContext, roleInfo);
            return;
        }
        // Saved before the upload, so a later HuaYou payment uses this role even if the upload
        // fails.
        lastRole = roleInfo;
        YMHuaYouSdkManager.getInstance().reportRole(roleInfo, null, new YMHuaYouOperationCallback() {
            @Override
            public void onSuccess(String data) {
                // Read once into a local, because another login can replace the volatile field
                // between the null check and the call.
                YMMCallback callback = loginCallback;
                if (callback != null) {
                    callback.onDataUploadSuccess(data);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                YMMCallback callback = loginCallback;
                if (callback != null) {
                    callback.onDataUploadFailure(code, message);
                }
            }
        });
    }

    public void showFloatingWindow() {
        if (floatingWindowManager != null) {
            floatingWindowManager.show();
        }
    }

    public void destroyFloatingWindow() {
        if (floatingWindowManager != null) {
            floatingWindowManager.destroy();
        }
    }

    /** 重新加载悬浮球主题（如联盟接端地址变化后）。 */
    public void refreshFloatingWindowTheme() {
        if (floatingWindowManager != null) {
            floatingWindowManager.loadThemeIcon();
        }
    }

    /** 华游渠道事件转给最近一次登录、支付、退出的回调。 */
    private final class HuaYouEvents extends YMHuaYouCallback.Adapter {
        /**
         * Init failure is only logged. No game callback hears of it.
         */
        @Override
        public void onInitFailure() {
            YMSdkLogger.e("华游初始化失败");
        }

        @Override
        public void onLoginSuccess(String uid, String token) {
            YMMCallback callback = loginCallback;
            if (callback != null) {
                // The HuaYou uid is passed as both the user id and the user name: uid "u1" gives
                // onLoginSuccess("u1", token, "u1").
                callback.onLoginSuccess(uid, token, uid);
            }
        }

        @Override
        public void onLoginFailure(int code, String message) {
            YMMCallback callback = loginCallback;
            if (callback != null) {
                callback.onLoginFailure(code, message);
            }
        }

        @Override
        public void onRechargeSuccess(String info) {
            YMGameSdkCallback callback = payCallback;
            if (callback != null) {
                callback.onSuccess(info);
            }
        }

        @Override
        public void onRechargeFailure(int code, String message) {
            YMGameSdkCallback callback = payCallback;
            if (callback != null) {
                callback.onFailure(code, message);
            }
        }

        @Override
        public void onExitApp() {
            // Exit success reaches the game only when the channel fires this event.
            YMGameSdkCallback callback = exitCallback;
            if (callback != null) {
                callback.onSuccess("exit");
            }
        }
    }

    public static final class Builder {

        /**
         * Application context, handed to the app and to the conversion setup.
         */
        final Context appContext;
        private final YMGameAPP app;
        /**
         * Replaced by the activity given to init, and setupExperienceModules uses the latest one.
         */
        private Activity activity;

        Builder(Activity activity) {
            this.activity = activity;
            this.appContext = activity.getApplicationContext();
            this.app = new YMGameAPP(appContext);
        }

        public Builder debug(boolean debug) {
            YMSdkLogger.setDebug(debug);
            return this;
        }

        /**
         * Experience modules (the ByteDance conversion SDK) start only once privacy is agreed, or
         * at once when no privacy URL is configured.
         */
        public Builder init(Activity activity) {
            this.activity = activity;
            YMActivityHolder.install(activity);
            String bdAppId = YMSdkSession.readMeta(activity, "bd_app_id");
            // Without bd_app_id the config stays null, and YMBDConvertManager then skips its init.
            BDConvertConfig bdConvertConfig = TextUtils.isEmpty(bdAppId) ? null
                    : new BDConvertConfig(bdAppId, YMSdkSession.getInstance(activity).getChannelId());
            // The privacy callback is given this builder and the prepared config. A false return
            // starts the modules here and now.
            if (!YMPrivacyManager.showIfNeeded(activity, new YMGameAPPBuilderPrivacyCallback(this, bdConvertConfig))) {
                setupExperienceModules(appContext, bdConvertConfig);
            }
            if (app.huaYouMode) {
                // Runs whether or not the privacy dialog was shown.
                YMHuaYouSdkManager.getInstance().init(activity, app.new HuaYouEvents());
            }
            return this;
        }

        /** 创建悬浮球（登录成功后才显示）。 */
        public Builder createFloatingWindow(Activity activity) {
            // Replaces any earlier manager. show, destroy and theme refresh do nothing until this
            // has run.
            app.floatingWindowManager = YMFloatingWindowManager.create(activity, app);
            return this;
        }

        public YMGameAPP build() {
            // Until this runs, getInstance returns null, even after init.
            sInstance = app;
            return app;
        }

        void setupExperienceModules(Context context, BDConvertConfig bdConvertConfig) {
            YMBDConvertManager.start(activity, context, bdConvertConfig);
        }
    }
}
