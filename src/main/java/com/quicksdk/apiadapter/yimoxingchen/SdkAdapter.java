/*
 * Starts the channel SDK and handles game exit, turning each outcome into a QuickSDK init or exit
 * notifier call. init builds the YMGameAPP singleton with debug off and a floating window;
 * PayAdapter and ActivityAdapter later fetch that singleton through getInstance. exit always ends
 * in exitSuccessed, whether the SDK reports success or failure, is missing, or throws.
 * printThrowableInfo is static and also used by PayAdapter.
 */
package com.quicksdk.apiadapter.yimoxingchen;

import android.app.Activity;
import android.util.Log;

import com.velsator.gamesdk.YMGameAPP;
import com.velsator.gamesdk.YMGameSdkCallback;
import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.ISdkAdapter;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SdkAdapter implements ISdkAdapter {
    /**
     * Static so printThrowableInfo can use it. It is set again in init because ActivityAdapter.tag
     * may have been empty when this class loaded.
     */
    private static String TAG = ActivityAdapter.tag;

    /**
     * No method here assigns it, so isShowExitDialog returns false.
     */
    private boolean channelHasExitDialog = false;

    private static class AdapterHolder {
        private static final SdkAdapter adapter = new SdkAdapter();
    }

    @Override
    public void init(Activity activity) {
        TAG = ActivityAdapter.tag;
        Log.d(TAG, "init");
        
        try {
            // An exception anywhere in the builder chain skips the success report. It is sent to
            // ExCollector under the INIT node and then to initFailed.
            YMGameAPP.with(activity)
                    .debug(false)
                    .init(activity)
                    .createFloatingWindow(activity) // 创建悬浮窗
                    .build();
            
            Log.d(TAG, "init YMGameAPP build success");
            // Success is reported as soon as build returns, without waiting for any callback from
            // the channel SDK.
            initSuccessed();
        } catch (Exception e) {
            ExCollector.reportError(e, ExNode.INIT);
            initFailed(e);
        }
    }

    @Override
    public void exit(Activity activity) {
        Log.d(TAG, "exit");
        
        try {
            YMGameAPP sdk = YMGameAPP.getInstance();
            if (sdk != null) {
                sdk.exit(new YMGameSdkCallback() {
                    @Override
                    public void onSuccess(String message) {
                        Log.d(TAG, "exit onSuccess");
                        exitSuccessed();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        Log.d(TAG, "exit onFailure code=" + errorCode);
                        // A failed channel exit is treated the same as a successful one. The error
                        // code is only logged.
                        exitSuccessed();
                    }
                });
            } else {
                // With no SDK instance there is nothing to shut down, so the exit is reported as
                // successful straight away.
                exitSuccessed();
            }
        } catch (Exception e) {
            ExCollector.reportError(e, ExNode.EXIT);
            exitSuccessed();
        }
    }

    @Override
    public void checkUpdate(Activity activity) {
    }

    @Override
    public boolean isShowExitDialog() {
        return channelHasExitDialog;
    }

    @Override
    public String getSdkSubVersion() {
        // Fixed version strings reported to the framework; they are not read from the channel SDK.
        return "1";
    }

    @Override
    public String getChannelSdkVersion() {
        return "1.3.0";
    }

    public void initSuccessed() {
        Log.d(TAG, "init successed");
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            QuickSDK.getInstance().getInitNotifier().onSuccess();
        }
    }

    public void initFailed(Throwable exception) {
        Log.e(TAG, "init failed");
        printThrowableInfo(exception);
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            // A null exception is reported with an empty message.
            QuickSDK.getInstance().getInitNotifier().onFailed(exception == null ? "" : exception.getMessage(), "");
        }
    }

    public void initFailed(String error) {
        Log.e(TAG, "init failed: " + error);
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            QuickSDK.getInstance().getInitNotifier().onFailed(error == null ? "" : error, "");
        }
    }

    /**
     * Notifies QuickSDK's exit notifier if one is registered. All three outcomes of exit end here.
     */
    public void exitSuccessed() {
        Log.d(TAG, "exit successed");
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            QuickSDK.getInstance().getExitNotifier().onSuccess();
        }
    }

    public void exitFailed(Throwable exception) {
        Log.e(TAG, "exit failed");
        printThrowableInfo(exception);
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            // As with initFailed, a null exception gives an empty message and nothing is printed.
            QuickSDK.getInstance().getExitNotifier().onFailed(exception == null ? "" : exception.getMessage(), "");
        }
    }

    public void exitFailed(String error) {
        Log.e(TAG, "exit failed: " + error);
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            QuickSDK.getInstance().getExitNotifier().onFailed(error == null ? "" : error, "");
        }
    }

    /**
     * Writes the full stack trace into a string first, so the whole trace goes out as one Log.e
     * entry. A null throwable logs nothing.
     */
    public static void printThrowableInfo(final Throwable exception) {
        if (exception == null) {
            return;
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        exception.printStackTrace(printWriter);
        Log.e(TAG, writer.toString());
    }

    /**
     * Returns the holder's lazily created singleton.
     */
    public static SdkAdapter getInstance() {
        return AdapterHolder.adapter;
    }
}
