/*
 * Returns a string identifier bundled into the installed APK, or an empty string, and never null.
 * It first asks YMApkSigningBlockReader for the value stored under ALLIANCE_BLOCK_ID in the APK
 * Signing Block. If that is empty, it scans the APK's zip entries for a META-INF marker whose file
 * name carries the value after a fixed prefix. An empty result means neither source had a value.
 */
package com.velsator.gamesdk.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class YMAllianceReader
{

    private static final int ALLIANCE_BLOCK_ID = 0x6C6D7A68;
    private static final String META_INF_ALLIANCE_PREFIX = "META-INF/ym_alliance_";

    private YMAllianceReader()
    {
    }

    /** 优先从 APK Signing Block 读取联盟租户号，读取不到时回退到 META-INF 下的标记文件名。 */
    public static String getAlliance(Context context)
    {
        // The reader caches signing block lookups per APK path, but the META-INF fallback reopens
        // and scans the APK on every call that reaches it.
        String value = YMApkSigningBlockReader.getValue(context, ALLIANCE_BLOCK_ID);
        if (!TextUtils.isEmpty(value))
        {
            YMSdkLogger.d("联盟租户号来源：Signing Block(0x6C6D7A68)");
            return value;
        }
        String fromMeta = readMetaInfValue(context);
        if (!TextUtils.isEmpty(fromMeta))
        {
            YMSdkLogger.d("联盟租户号来源：META-INF/ym_alliance_*");
            return fromMeta;
        }
        return "";
    }

    private static String readMetaInfValue(Context context)
    {
        if (context == null || context.getApplicationInfo() == null)
        {
            return "";
        }
        String apkPath = context.getApplicationInfo().sourceDir;
        if (TextUtils.isEmpty(apkPath))
        {
            return "";
        }
        // try-with-resources closes the zip on every path, including the early return on a match.
        try (ZipFile zipFile = new ZipFile(apkPath))
        {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Zip entry order decides ties, so the first matching entry wins. Example:
                // META-INF/ym_alliance_abc yields abc. The bare prefix, a suffix of only spaces,
                // and META-INF/ym_alliance_x/y are all skipped.
                if (name.startsWith(META_INF_ALLIANCE_PREFIX))
                {
                    String suffix = name.substring(META_INF_ALLIANCE_PREFIX.length()).trim();
                    if (suffix.length() > 0 && suffix.indexOf('/') < 0)
                    {
                        return suffix;
                    }
                }
            }
        }
        catch (IOException e)
        {
            // An unreadable APK is logged and reported as an empty string, as if no marker
            // existed.
            YMSdkLogger.w("读取 META-INF 联盟租户号失败：" + e.getMessage());
        }
        return "";
    }
}
