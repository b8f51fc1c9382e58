/*
 * Wraps convert initialisation in a Runnable. It uses the activity as the context and falls back
 * to the application context when the activity is null.
 */
package com.velsator.gamesdk.convert;

import android.app.Activity;
import android.content.Context;

final class YMBDConvertRunnable implements Runnable {

    final Activity activity;
    final Context appContext;

    YMBDConvertRunnable(Activity activity, Context appContext) {
        this.activity = activity;
        this.appContext = appContext;
    }

    @Override
    public void run() {
        YMBDConvertManager.initConvert(activity != null ? activity : appContext, YMBDConvertManager.sConvertConfig);
    }
}
