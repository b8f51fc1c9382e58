/*
 * Reaches an optional HumeSDK library purely through reflection, trying two fully qualified class
 * names in order, so this code compiles and runs whether or not the library is bundled.
 * readChannel and readVersion call its static getChannel(Context) and getVersion() and return null
 * when nothing usable comes back, while isIntegrated only checks that a class loads. resolveForSdk
 * then normalises a channel string, treating CHANNEL_BYTEDANCE_HUME and DEFAULT_CHANNEL_ID as no
 * channel. ReadResult lets readChannel tell a missing class apart from a class whose call failed.
 */
package com.velsator.gamesdk.util;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

public final class YMHumeChannelUtil
{
    /**
     * The names are tried in this order by every lookup below.
     */
    private static final String[] HUME_SDK_CLASS_NAMES = {
            "com.bytedance.hume.readapk.HumeSDK",
            "com.bytedance.ads.convert.hume.readapk.HumeSDK"
    };

    public static final String CHANNEL_BYTEDANCE_HUME = "bytedance_hume";

    public static final String DEFAULT_CHANNEL_ID = "0";

    private YMHumeChannelUtil()
    {
    }

    /** 通过反射调用 HumeSDK.getChannel 读取渠道；找到首个可用的 HumeSDK 类即返回其结果。 */
    public static String readChannel(Context context)
    {
        if (context == null)
        {
            return null;
        }
        Context appContext = context.getApplicationContext();
        // A name whose class loads ends the search even when it gives no channel. If the first
        // class exists but getChannel fails or returns null, the second name is never tried; only
        // a missing class moves on.
        for (String className : HUME_SDK_CLASS_NAMES)
        {
            ReadResult result = invokeGetChannel(className, appContext);
            if (result.found && result.channel != null)
            {
                return result.channel;
            }
            if (result.found)
            {
                return null;
            }
        }
        return null;
    }

    private static ReadResult invokeGetChannel(String className, Context appContext)
    {
        try
        {
            Class<?> clazz = Class.forName(className);
            Method getChannel = clazz.getMethod("getChannel", Context.class);
            // getChannel is static, so it is invoked with a null receiver, and a non-String result
            // is turned into text with toString.
            Object result = getChannel.invoke(null, appContext);
            String channel = result != null ? result.toString() : null;
            return new ReadResult(true, channel);
        }
        catch (ClassNotFoundException e)
        {
            return new ReadResult(false, null);
        }
        catch (Throwable e)
        {
            YMSdkLogger.d("HumeSDK 读取渠道失败（" + className + "）：" + e.getMessage());
            return new ReadResult(true, null);
        }
    }

    public static String readVersion(Context context)
    {
        if (context == null)
        {
            return null;
        }
        Context appContext = context.getApplicationContext();
        // Unlike readChannel, a null or empty version from one name moves on to the next, and the
        // first non-empty version wins.
        for (String className : HUME_SDK_CLASS_NAMES)
        {
            String version = invokeGetVersion(className, appContext);
            if (!TextUtils.isEmpty(version))
            {
                return version;
            }
        }
        return null;
    }

    private static String invokeGetVersion(String className, Context appContext)
    {
        try
        {
            // Any failure here, including a missing class or method, is caught below and yields
            // null.
            Class<?> clazz = Class.forName(className);
            Method getVersion = clazz.getMethod("getVersion");
            Object result = getVersion.invoke(null);
            return result != null ? result.toString() : null;
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    public static boolean isIntegrated(Context context)
    {
        if (context == null)
        {
            return false;
        }
        for (String className : HUME_SDK_CLASS_NAMES)
        {
            // Returns true as soon as either class name loads, without calling any HumeSDK method.
            if (isClassAvailable(className))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isClassAvailable(String className)
    {
        try
        {
            // The one-argument Class.forName also initialises the class. Only
            // ClassNotFoundException maps to false, and other errors from loading reach the
            // caller.
            Class.forName(className);
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /** 去除首尾空白；空值、HumeSDK 占位渠道和默认渠道号均视为无效，返回 null。 */
    public static String resolveForSdk(String originalChannel)
    {
        if (originalChannel == null)
        {
            return null;
        }
        String trimmed = originalChannel.trim();
        if (TextUtils.isEmpty(trimmed))
        {
            return null;
        }
        // The comparisons are exact and case-sensitive. Example: " 12 " gives "12", " 0 " trims to
        // "0" and gives null, and "Bytedance_Hume" is returned as is.
        if (CHANNEL_BYTEDANCE_HUME.equals(trimmed) || DEFAULT_CHANNEL_ID.equals(trimmed))
        {
            return null;
        }
        return trimmed;
    }

    private static final class ChannelReadResult
    {
        private final boolean classFound;
        private final String channel;

        private ChannelReadResult(boolean classFound, String channel)
        {
            this.classFound = classFound;
            this.channel = channel;
        }
    }

    /**
     * found is true once a class by that name has loaded, even when channel is null because
     * getChannel returned null or failed. Instances are created only inside this class.
     */
    public static final class ReadResult
    {
        public final boolean found;
        public final String channel;

        private ReadResult(boolean found, String channel)
        {
            this.found = found;
            this.channel = channel;
        }
    }
}
