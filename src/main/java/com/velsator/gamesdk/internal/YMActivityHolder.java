/*
 * Keeps a weak reference to the resumed activity. install seeds it from an Activity context and
 * registers lifecycle callbacks once per process. Those callbacks replace the reference on resume
 * and clear it when that same activity pauses or is destroyed. Because the reference is weak, a
 * finished activity can be collected, so get can return null.
 */
package com.velsator.gamesdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 记录当前前台 Activity（弱引用），供需要挂载界面的模块使用。
 */
public final class YMActivityHolder {

    /**
     * Guarded by the synchronized install. It is set only after the application context check
     * passes, so a later call with a proper context can still register.
     */
    private static boolean sInstalled;
    /**
     * The reference object is never null; a reference to null stands for no current activity.
     */
    private static WeakReference<Activity> sCurrent = new WeakReference<Activity>(null);

    private YMActivityHolder() {
    }

    /**
     * Registers the lifecycle watcher once. A context that is itself an Activity counts as the
     * current one until another resumes.
     */
    public static synchronized void install(Context context) {
        if (context == null) {
            return;
        }
        if (context instanceof Activity) {
            sCurrent = new WeakReference<Activity>((Activity) context);
        }
        // A context whose application context is not an Application cannot register callbacks. The
        // method returns without marking itself installed.
        if (sInstalled || !(context.getApplicationContext() instanceof Application)) {
            return;
        }
        sInstalled = true;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        sCurrent = new WeakReference<Activity>(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        clear(activity);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        clear(activity);
                    }
                });
    }

    /** 当前前台 Activity；没有时返回 null。 */
    public static Activity get() {
        return sCurrent.get();
    }

    private static void clear(Activity activity) {
        // Compared by identity, so pausing an older activity after a new one has resumed leaves
        // the new one in place.
        if (sCurrent.get() == activity) {
            sCurrent = new WeakReference<Activity>(null);
        }
    }
}
