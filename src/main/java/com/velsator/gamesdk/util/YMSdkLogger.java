/*
 * Static logging under one tag: warnings and errors always reach Log, while debug messages appear
 * only after setDebug(true).
 */
package com.velsator.gamesdk.util;

import android.util.Log;

/**
 * SDK 日志：统一标签输出，debug 日志仅在调试开关打开时输出。
 */
public final class YMSdkLogger
{

    private static final String TAG = "YMGameSdk";
    /**
     * Volatile, so a flag set on one thread is seen by logging calls on other threads; false until
     * it is set.
     */
    private static volatile boolean sDebug;

    private YMSdkLogger()
    {
    }

    public static void setDebug(boolean debug)
    {
        sDebug = debug;
    }

    public static void d(String message)
    {
        if (sDebug)
        {
            Log.d(TAG, message);
        }
    }

    public static void w(String message)
    {
        Log.w(TAG, message);
    }

    public static void e(String message)
    {
        Log.e(TAG, message);
    }
}
