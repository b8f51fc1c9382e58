/*
 * Stub extension adapter: it reports function type 0 as the only supported type, and each call
 * method just logs the function type. callFunction returns an empty string, and none of the
 * methods acts on the activity, params or callback.
 */
package com.quicksdk.apiadapter.yimoxingchen;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.BaseCallBack;
import com.quicksdk.apiadapter.IExtendAdapter;

public class ExtendAdapter implements IExtendAdapter {
    /**
     * Copied once, when the singleton is created on the first getInstance call. If that happens
     * before ActivityAdapter.onApplicationInit, the tag stays empty.
     */
    private final String tag = ActivityAdapter.tag;
    
    private static class AdapterHolder {
        private static final ExtendAdapter adapter = new ExtendAdapter();
        
        private AdapterHolder() {
        }
    }
    
    public String callFunction(Activity activity, int funcType) {
        Log.d(this.tag, "callFunction: " + funcType);
        return "";
    }

    public boolean isFunctionSupported(int funcType) {
        // Only 0 returns true. Every other value, including negative ones, falls through to false.
        switch (funcType) {
            case 0: {
                return true;
            }
        }
       
        return false;
    }

    public void callFunctionWithParams(Activity activity, int funcType, Object... params) {
        Log.d(this.tag, "callFunctionWithParams funcType=" + funcType);
    }

    public static ExtendAdapter getInstance() {
        return AdapterHolder.adapter;
    }

    @Override
    public void callFunctionWithParamsCallBack(Activity activity, int funcType, BaseCallBack callBack,
                                               Object... params) {
        // The callback is not invoked, so a caller waiting on it gets no result.
        Log.d(this.tag, "callFunctionWithParamsCallBack funcType=" + funcType);
    }
}
