package com.bytedance.hume.readapk;

import android.content.Context;

/** A Hume SDK on the class path, as a game that bundles one has; its channel is set by the test. */
public final class HumeSDK {

    public static String channel;

    private HumeSDK() {
    }

    public static String getChannel(Context context) {
        return channel;
    }
}
