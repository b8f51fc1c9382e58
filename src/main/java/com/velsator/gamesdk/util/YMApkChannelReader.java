/*
 * Returns the string stored under CHANNEL_BLOCK_ID in the installed APK's signing block through
 * YMApkSigningBlockReader, or an empty string when it is absent or unreadable.
 */
package com.velsator.gamesdk.util;

import android.content.Context;

public final class YMApkChannelReader
{
    private static final int CHANNEL_BLOCK_ID = 0x796D7863;

    private YMApkChannelReader()
    {
    }

    public static String getChannel(Context context)
    {
        return YMApkSigningBlockReader.getValue(context, CHANNEL_BLOCK_ID);
    }
}
