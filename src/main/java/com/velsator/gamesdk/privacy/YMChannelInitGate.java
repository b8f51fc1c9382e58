/*
 * Holds channel SDK application-level initialization tasks until the privacy agreement is
 * accepted, then runs each held task once on the main thread. Callers register a task through
 * defer or one of the two reflective wrappers. If agreement already exists, the task runs at once
 * on the caller's thread; otherwise it joins the shared PENDING list, and a preference-change
 * listener and an activity-resume callback are installed. Either watcher, or defer itself, calls
 * flushIfAgreed, which drains the list under its lock, removes both watchers and runs the drained
 * tasks. The reflective helpers load the channel class by name, so a missing class or method is
 * logged instead of thrown.
 */
package com.velsator.gamesdk.privacy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velsator.gamesdk.util.YMSdkLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 渠道 SDK 初始化的隐私协议闸门。
 * <p>
 * 在隐私未同意前，{@link #defer} 将应用级的渠道初始化挂起；用户同意后再统一执行。
 * <p>
 * 触发时机：监听隐私同意状态（SharedPreferences 变化）；另在每个 Activity 的
 * onResumed 阶段补检一次。
 */
public final class YMChannelInitGate {

    /**
     * Tasks waiting for agreement. All reads and writes lock on the list itself, so a defer on a
     * worker thread and a flush on the main thread cannot lose a task or run it twice.
     */
    private static final List<Runnable> PENDING = new ArrayList<Runnable>();
    /**
     * Bound to the main looper so a flush detected off the main thread is posted there.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Set by defer before the watchers are installed, because the preference listener has no
     * context of its own and passes this to flushIfAgreed; uninstallWatchers also uses it to
     * unregister the lifecycle callbacks.
     */
    private static Application sApplication;
    private static SharedPreferences sPrefs;
    /**
     * Non-null only while registered, which stops repeated defer calls from registering a second
     * listener. It is kept in a static field because SharedPreferences holds its listeners weakly.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener sPrefsListener;
    /**
     * Same registration guard as the preference listener, for the activity callbacks.
     */
    private static Application.ActivityLifecycleCallbacks sWatcher;

    private YMChannelInitGate() {
    }

    /**
     * 延迟执行「单例」模式的渠道初始化。
     * 用户未同意前挂起，同意后反射取得单例实例并调用应用级初始化方法。
     *
     * @param app             应用 Application
     * @param cpClassName     渠道类的全限定名（反射，避免硬依赖）
     * @param singletonMethod 取得渠道实例的无参静态方法名
     * @param appCreateMethod 渠道应用级初始化方法名
     */
    public static void deferSingletonAppCreate(final Application app,
                                               final String cpClassName,
                                               final String singletonMethod,
                                               final String appCreateMethod) {
        // A null Application returns without registering anything, so nothing will ever run for
        // this call.
        if (app == null) {
            return;
        }
        defer(app, new Runnable() {
            @Override
            public void run() {
                // Runs later, possibly long after this call returns, which is why every argument
                // is captured as final.
                invokeSingleton(app, cpClassName, singletonMethod, appCreateMethod);
            }
        });
    }

    /**
     * 延迟执行「静态方法」模式的渠道初始化。
     * 用户未同意前挂起，同意后反射调用静态方法（入参为 Application 或 Context）。
     *
     * @param app             应用 Application
     * @param cpClassName     渠道类的全限定名（反射，避免硬依赖）
     * @param appCreateMethod 渠道应用级初始化静态方法名
     */
    public static void deferStaticAppCreate(final Application app,
                                            final String cpClassName,
                                            final String appCreateMethod) {
        if (app == null) {
            return;
        }
        defer(app, new Runnable() {
            @Override
            public void run() {
                invokeStatic(app, cpClassName, appCreateMethod);
            }
        });
    }

    /**
     * 通用入口：登记一个渠道初始化任务。
     * 已同意则立即执行；未同意则挂起，等到同意后统一执行。
     *
     * @param task 渠道初始化任务
     */
    public static void defer(Application app, Runnable task) {
        // Null app or task is ignored quietly.
        if (app == null || task == null) {
            return;
        }
        // Already agreed: the task runs synchronously on the calling thread and no watcher is
        // installed.
        if (YMPrivacyManager.hasAgreed(app)) {
            runSafely(task);
            return;
        }
        sApplication = app;
        synchronized (PENDING) {
            PENDING.add(task);
        }
        // Both installers return early when already installed, so each later deferral only appends
        // to the list.
        installAgreementWatcher(app);
        installLifecycleWatcher(app);
        YMSdkLogger.d("隐私未同意，渠道初始化已挂起");
        // 候补：若隐私已在本进程更早时刻同意（哪怕触发回调早已错过），立即冲刷
        flushIfAgreed(app);
    }

    // ==================== 隐私同意状态监听 ====================

    /**
     * 监听隐私状态所在的 SharedPreferences 变化。
     */
    private static void installAgreementWatcher(Application app) {
        if (sPrefsListener != null) {
            return;
        }
        try {
            // Only a change to the privacy_agreed key in this file triggers a flush; agreement
            // stored any other way is picked up by the resume check or the next defer.
            sPrefs = app.getSharedPreferences("ym_gamesdk_privacy", Context.MODE_PRIVATE);
        } catch (Throwable e) {
            YMSdkLogger.w("监听隐私同意状态失败：" + e.getMessage());
            return;
        }
        sPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                if ("privacy_agreed".equals(key)) {
                    flushIfAgreed(sApplication);
                }
            }
        };
        sPrefs.registerOnSharedPreferenceChangeListener(sPrefsListener);
    }

    /**
     * 兜底：每个 Activity onResumed 时补检一次隐私状态。
     */
    private static void installLifecycleWatcher(Application app) {
        if (sWatcher != null) {
            return;
        }
        sWatcher = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // The resumed Activity serves as the context for reading the agreement state.
                flushIfAgreed(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        app.registerActivityLifecycleCallbacks(sWatcher);
    }

    // ==================== 统一调度 ====================

    /**
     * 若当前已同意隐私，则冲刷所有挂起的渠道初始化任务（幂等：每个任务只会被执行一次）。
     */
    private static void flushIfAgreed(Context context) {
        // Without a context or without agreement, tasks stay pending and both watchers stay
        // installed.
        if (context == null || !YMPrivacyManager.hasAgreed(context)) {
            return;
        }
        final List<Runnable> snapshot;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return; // 已被前一次冲刷取走，幂等保护
            }
            // The list is copied and cleared inside the lock, so the tasks run outside it, and a
            // concurrent flush finds the list empty.
            snapshot = new ArrayList<Runnable>(PENDING);
            PENDING.clear();
        }
        // The fields are nulled here, so a later defer that still sees no agreement installs fresh
        // watchers.
        uninstallWatchers();
        YMSdkLogger.d("隐私已同意，执行挂起的渠道初始化：" + snapshot.size() + " 个");
        Runnable flush = new Runnable() {
            @Override
            public void run() {
                for (Runnable task : snapshot) {
                    runSafely(task);
                }
            }
        };
        // Inline when already on the main thread; otherwise posted, so channel code always starts
        // on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            flush.run();
        } else {
            MAIN_HANDLER.post(flush);
        }
    }

    private static void uninstallWatchers() {
        if (sPrefs != null && sPrefsListener != null) {
            try {
                sPrefs.unregisterOnSharedPreferenceChangeListener(sPrefsListener);
            } catch (Throwable ignored) {
            }
        }
        sPrefsListener = null;
        sPrefs = null;
        if (sApplication != null && sWatcher != null) {
            try {
                sApplication.unregisterActivityLifecycleCallbacks(sWatcher);
            } catch (Throwable ignored) {
            }
        }
        sWatcher = null;
    }

    // ==================== 反射调用渠道 ====================

    private static void invokeSingleton(Application app, String cpClassName,
                                        String singletonMethod, String appCreateMethod) {
        try {
            // A missing class throws here and lands in the catch, so only this task fails, with a
            // log entry.
            Class<?> cpClazz = Class.forName(cpClassName);
            Method getter = findMethod(cpClazz, singletonMethod);
            if (getter == null) {
                YMSdkLogger.e("渠道初始化失败：" + cpClassName + " 无方法 " + singletonMethod);
                return;
            }
            // The getter is static and takes no arguments, hence the null receiver.
            Object instance = getter.invoke(null);
            if (instance == null) {
                YMSdkLogger.e("渠道初始化失败：" + cpClassName + "." + singletonMethod + " 返回空");
                return;
            }
            // Looked up on the instance's runtime class, which may be a subclass of cpClazz;
            // findMethod walks up to the declaring class.
            Method appCreate = findAppMethod(instance.getClass(), appCreateMethod);
            if (appCreate == null) {
                YMSdkLogger.e("渠道初始化失败：" + cpClassName + " 无方法 " + appCreateMethod);
                return;
            }
            // The Application is passed even when the method was matched by a Context parameter.
            appCreate.invoke(instance, app);
        } catch (Throwable t) {
            YMSdkLogger.e("渠道初始化失败：" + cpClassName + "，" + t);
        }
    }

    private static void invokeStatic(Application app, String cpClassName, String appCreateMethod) {
        try {
            Class<?> cpClazz = Class.forName(cpClassName);
            Method appCreate = findAppMethod(cpClazz, appCreateMethod);
            if (appCreate == null) {
                YMSdkLogger.e("渠道初始化失败：" + cpClassName + " 无方法 " + appCreateMethod);
                return;
            }
            // Null receiver: the matched method must be static.
            appCreate.invoke(null, app);
        } catch (Throwable t) {
            YMSdkLogger.e("渠道初始化失败：" + cpClassName + "，" + t);
        }
    }

    /**
     * 渠道应用级初始化方法可能接收 {@link Application} 或 {@link Context}，先按 Application 形参查找，再按 Context。
     * 之后统一传入 Application 调用。
     */
    private static Method findAppMethod(Class<?> clazz, String name) {
        // Example: if the channel declares only init(Context), the Application lookup returns null
        // and the second lookup finds it.
        Method m = findMethod(clazz, name, Application.class);
        if (m == null) {
            m = findMethod(clazz, name, Context.class);
        }
        return m;
    }

    /**
     * 在类及其父类上按方法名和形参类型查找已声明的方法。
     *
     * @param paramTypes 形参类型（用于 getDeclaredMethod 精确匹配）；无参方法可不传。
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... paramTypes) {
        // getDeclaredMethod sees private methods but only on the class itself, so the loop climbs
        // superclasses until Object's parent, null.
        Class<?> cursor = clazz;
        while (cursor != null) {
            try {
                Method method = cursor.getDeclaredMethod(name, paramTypes);
                // Makes private or package-private channel methods callable.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                cursor = cursor.getSuperclass();
            } catch (Throwable t) {
                YMSdkLogger.w("查找方法 " + name + " 异常：" + t.getMessage());
                return null;
            }
        }
        return null;
    }

    /** 执行单个渠道任务并兜底捕获异常，避免影响其他渠道。 */
    private static void runSafely(Runnable task) {
        // Catching Throwable keeps one failing channel from stopping the loop over the rest of the
        // tasks.
        try {
            task.run();
        } catch (Throwable t) {
            YMSdkLogger.e("渠道初始化任务异常：" + t.getMessage());
        }
    }
}
