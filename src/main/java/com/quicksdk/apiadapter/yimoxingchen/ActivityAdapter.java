/*
 * Routes the Android application and activity lifecycle events for this channel adapter; most
 * callbacks only log under a shared tag. onApplicationInit has to run first, because it stores the
 * context that getResId reads and builds the tag that the other adapters copy. onDestroy closes
 * the channel SDK's floating window when the activity is really finishing, then clears the stored
 * context. After that, getResId has no context to use.
 */
package com.quicksdk.apiadapter.yimoxingchen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.velsator.gamesdk.YMGameAPP;
import com.quicksdk.apiadapter.IActivityAdapter;
import com.quicksdk.utility.AppConfig;

public class ActivityAdapter implements IActivityAdapter {
    /**
     * Static, so getResId can use it without an instance. It is set in onApplicationInit and set
     * back to null in onDestroy.
     */
    private static Context mContext;
    /**
     * Public so the other adapters can copy it. It stays an empty string until onApplicationInit
     * runs.
     */
    public static String tag = "";

    /**
     * Holder idiom: the JVM creates the singleton on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class AdapterHolder {
        private static final ActivityAdapter adapter = new ActivityAdapter();

        private AdapterHolder() {
        }
    }

    /**
     * Looks up a resource id by name and type in the app's own package. Resources.getIdentifier
     * returns 0 when no such resource exists.
     */
    public static int getResId(String name, String resType) {
        return mContext.getResources().getIdentifier(name, resType, mContext.getPackageName());
    }

    public void attachBaseContext(Context newBase) {
    }

    public void onApplicationInit(Context context) {
        mContext = context;
        String channelName = AppConfig.getInstance().getConfigValue("quicksdk_channel_name");
        // For example, a channel name of "abc" gives the tag "channel.abc". A missing value is
        // concatenated as "channel.null".
        tag = "channel." + channelName;
        Log.i(tag, "onApplicationInit");
    }

    public void onCreate(Activity activity) {
        Log.i(tag, "onCreate");
    }

    public void onStart(Activity activity) {
        Log.i(tag, "onStart");
    }

    public void onResume(Activity activity) {
        Log.i(tag, "onResume");
    }

    public void onPause(Activity activity) {
        Log.i(tag, "onPause");
    }

    public void onStop(Activity activity) {
        Log.i(tag, "onStop");
    }

    public void onRestart(Activity activity) {
        Log.i(tag, "onRestart");
    }

    public void onDestroy(Activity activity) {
        Log.i(tag, "onDestroy");
        
        // isFinishing is false when the activity is only being recreated, for example after a
        // configuration change, so the floating window is kept in that case.
        if (activity.isFinishing()) {
            try {
                YMGameAPP sdk = YMGameAPP.getInstance();
                if (sdk != null) {
                    sdk.destroyFloatingWindow();
                }
            } catch (Exception e) {
                // The error is only logged, so onDestroy still goes on to clear the context.
                Log.e(tag, "onDestroy destroyFloatingWindow: " + e.getMessage());
            }
        }
        
        // The context is cleared whether or not the activity is finishing.
        mContext = null;
    }

    public void onNewIntent(Intent intent) {
        Log.i(tag, "onNewIntent");
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(tag, "onConfigurationChanged");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(tag, "onRequestPermissionsResult");
    }

    public void startActivity(Intent intent) {
    }

    public void startActivityForResult(Intent intent, int requestCode) {
    }

    public ClassLoader getClassLoader() {
        return null;
    }

    public Resources getResources() {
        return null;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public static ActivityAdapter getInstance() {
        return AdapterHolder.adapter;
    }

}
