package com.example.myapplication;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/** Resets the SDK's process-wide state between tests and edits the manifest meta-data. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void reset() throws Exception {
        setStatic("com.velsator.gamesdk.internal.YMSdkSession", "sInstance", null);
        setStatic("com.velsator.gamesdk.YMGameAPP", "sInstance", null);
        setStatic("com.velsator.gamesdk.internal.YMActivityHolder", "sInstalled", false);
        setStatic("com.velsator.gamesdk.huayou.YMHuaYouSdkManager", "instance", null);
        setStatic("com.sum.wmly.WsdkManger", "instance", null);
        setStatic("com.velsator.gamesdk.convert.YMBDConvertManager", "sInitialized", false);
        ((AtomicBoolean) getStatic("com.velsator.gamesdk.personal.YMCustomerServiceHelper", "RUNNING")).set(false);
        newProcess();
        ((List<?>) getStatic("com.velsator.gamesdk.privacy.YMChannelInitGate", "PENDING")).clear();
        setStatic("com.velsator.gamesdk.privacy.YMChannelInitGate", "sPrefsListener", null);
        setStatic("com.velsator.gamesdk.privacy.YMChannelInitGate", "sWatcher", null);
    }

    /** What a new process forgets and a device keeps: the popup's once-per-launch flag. */
    public static void newProcess() throws Exception {
        ((AtomicBoolean) getStatic("com.velsator.gamesdk.personal.YMCustomerServiceHelper", "SHOWN_THIS_LAUNCH")).set(false);
        setStatic("com.velsator.gamesdk.internal.YMSdkSession", "sInstance", null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void agreePrivacy() {
        app().getSharedPreferences("ym_gamesdk_privacy", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_agreed", true).commit();
    }

    /** The manifest meta-data as the package manager hands it out; null removes the key. */
    public static void meta(String key, String value) {
        Bundle metaData = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
        if (value == null) {
            metaData.remove(key);
        } else {
            metaData.putString(key, value);
        }
    }

    static Object getStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
