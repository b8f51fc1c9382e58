/*
 * Stand-in for the QuickSDK host's configuration: a key is read from the application's manifest
 * meta-data.
 */
package com.quicksdk.utility;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** The meta-data value as text, or null when the key or the application is missing. */
    public String getConfigValue(String key) {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            Bundle metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }
}
