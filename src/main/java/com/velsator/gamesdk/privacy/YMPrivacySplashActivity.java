/*
 * Shows a black placeholder, then either forwards at once to the game's main activity or first
 * asks for privacy consent through YMPrivacyManager.showIfNeeded. When the user agrees, the dialog
 * callback calls the onPrivacyAgreed hook and then enterMainActivity; when the user exits, the
 * activity finishes. The target activity comes from manifest meta-data, read at activity level
 * first, then at application level, with a leading dot expanded to the package name. mNavigated
 * keeps the main activity from being started twice, and configuration errors are shown as
 * on-screen text instead of crashing.
 */
package com.velsator.gamesdk.privacy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velsator.gamesdk.util.YMSdkLogger;

/**
 * 隐私闸门启动 Activity。
 * <p>
 * 未同意隐私协议时先弹出隐私协议弹窗，同意后再跳转到清单 meta-data 指定的游戏主界面。
 * <p>
 * 行为约定：
 * <ul>
 *   <li>需要在隐私同意后才可进行的初始化，放在 {@link #onPrivacyAgreed()} 中。</li>
 *   <li>已同意隐私：同步直接 {@link #enterMainActivity()}。</li>
 *   <li>点「同意并继续游戏」：调用 {@link #onPrivacyAgreed()}，再启动主界面。</li>
 *   <li>点「退出游戏」：关闭本 Activity。</li>
 * </ul>
 */
public class YMPrivacySplashActivity extends Activity {

    /** 是否已完成跳转主界面，防止重复启动。 */
    private boolean mNavigated;

    /**
     * Meta-data key for the main activity's class name.
     */
    private static final String META_MAIN_ACTIVITY = "ym_main_activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设纯黑占位内容
        setContentView(createSplashView());

        if (YMPrivacyManager.hasAgreed(this)) {
            // 已同意，同步直接进主界面
            enterMainActivity();
        } else {
            // 未同意：弹隐私协议弹窗；同意后进入主界面
            boolean shown = YMPrivacyManager.showIfNeeded(this, new YMPrivacyManager.Callback() {
                @Override
                public void onContinue() {
                    onPrivacyAgreed();
                    enterMainActivity();
                }

                @Override
                public void onExit() {
                    finish();
                }
            });
            // A false return is treated as a missing privacy configuration, so the game starts
            // without any consent dialog.
            if (!shown) {
                YMSdkLogger.w("隐私协议未配置，直接进入游戏");
                enterMainActivity();
            }
        }
    }

    /**
     * 隐私同意后、进入主界面前调用的 hook，默认空实现，子类可覆写。
     */
    protected void onPrivacyAgreed() {
    }

    /**
     * 进入主界面（幂等）：读清单 meta-data {@value #META_MAIN_ACTIVITY} 指定的游戏主
     * Activity，FLAG_ACTIVITY_CLEAR_TOP 启动后 finish 自身。
     */
    protected void enterMainActivity() {
        // Repeat calls after a successful start return here.
        if (mNavigated) {
            return;
        }
        String target = readMainActivityName();
        if (TextUtils.isEmpty(target)) {
            YMSdkLogger.e("未配置 meta-data " + META_MAIN_ACTIVITY + "，无法跳转游戏主界面");
            showConfigError("启动配置缺失\n\n请在 AndroidManifest 的 "
                + YMPrivacySplashActivity.class.getSimpleName() + " 节点下补上：\n"
                + "<meta-data android:name=\"" + META_MAIN_ACTIVITY + "\"\n"
                + "    android:value=\".你的主Activity\" />");
            return;
        }
        // Set before startActivity so a second call during the launch returns early; reset in the
        // catch so a later call can retry.
        mNavigated = true;
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), target));
            // If the target is already in the task, the activities above it are cleared instead of
            // stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // The splash finishes, so Back from the main activity does not return to it.
            finish();
        } catch (Throwable t) {
            mNavigated = false;
            YMSdkLogger.e("跳转游戏主界面失败：" + target + "，" + t.getMessage());
            showConfigError("无法启动 " + target
                + "\n\n请确认该 Activity 已在 AndroidManifest 中声明，且类名正确。");
        }
    }

    /** 在屏幕上显示配置错误信息。 */
    private void showConfigError(String message) {
        try {
            // 24dp in pixels; at density 3.0 this is 72px on every side.
            int pad = (int) (24 * getResources().getDisplayMetrics().density);
            TextView tv = new TextView(this);
            tv.setText(message);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(14);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(pad, pad, pad, pad);
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(Color.BLACK);
            root.addView(tv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            setContentView(root);
        } catch (Throwable ignored) {
            // 兜底：哪怕连提示都显示不出来，也不能让进程崩。
        }
    }

    /** 读清单 meta-data：{@value #META_MAIN_ACTIVITY}，返回全限定类名（点号前缀自动补包名）。 */
    private String readMainActivityName() {
        String name = readMeta();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        name = name.trim();
        // Example: ".MainActivity" in package com.example.game becomes
        // "com.example.game.MainActivity"; a name without a leading dot is used as is.
        if (name.startsWith(".")) {
            name = getPackageName() + name;
        }
        return name;
    }

    /** Activity 级优先，兜底 Application 级。 */
    private String readMeta() {
        try {
            PackageManager pm = getPackageManager();
            ActivityInfo info = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                String value = info.metaData.getString(META_MAIN_ACTIVITY);
                // An empty activity-level value falls through to the application-level lookup.
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
            ApplicationInfo app = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (app.metaData != null) {
                // The application-level value is returned unchecked and may be null or empty;
                // readMainActivityName handles both.
                return app.metaData.getString(META_MAIN_ACTIVITY);
            }
        } catch (Throwable e) {
            YMSdkLogger.e("读取 meta-data " + META_MAIN_ACTIVITY + " 失败：" + e.getMessage());
        }
        return null;
    }

    /** 占位视图：纯黑背景，无图依赖。 */
    private View createSplashView() {
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.BLACK);
        return root;
    }
}
