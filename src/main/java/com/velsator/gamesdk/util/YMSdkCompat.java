/*
 * Runs a task and catches any Throwable it raises, errors included, logging a warning with the
 * stack trace under the caller's tag instead of propagating it.
 */
package com.velsator.gamesdk.util;

import android.util.Log;

/**
 * 兼容性兜底：执行一段可能因机型或窗口状态抛异常的代码，异常只记日志。
 */
public final class YMSdkCompat
{

    private YMSdkCompat()
    {
    }

    public static void runSafely(String tag, Runnable task)
    {
        try
        {
            task.run();
        }
        catch (Throwable t)
        {
            Log.w(tag, "runSafely: " + t.getMessage(), t);
        }
    }
}
