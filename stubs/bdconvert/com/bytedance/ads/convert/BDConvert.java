/*
 * Stand-in for the ByteDance conversion SDK, an ad service: it reports nothing anywhere and only
 * logs each call under the tag "BDConvert", so a run can read what was reported.
 */
package com.bytedance.ads.convert;

import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

import org.json.JSONObject;

public final class BDConvert {
    public static final String TAG = "BDConvert";

    private BDConvert() {
    }

    public static void init(Context context, BDConvertConfig config) {
        Log.i(TAG, "init appId=" + config.getAppId() + " channel=" + config.getChannel());
    }

    public static void onEventV3(String event, JSONObject params) {
        Log.i(TAG, "event " + event + " " + params);
    }
}
