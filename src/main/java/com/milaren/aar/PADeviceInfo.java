package com.milaren.aar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the host app, this library and the device for the SendNativeAppVersion event.
 */
public class PADeviceInfo {
    private final static String LOG_TAG = "PADeviceInfo";

    /**
     * Returns appVersion, appBuild, pamVersion, osVersion and model, or an empty JSONObject when the
     * host app's package info can't be read.
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject deviceInfo = new JSONObject();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            deviceInfo.put("appVersion", packageInfo.versionName);
            deviceInfo.put("appBuild", String.valueOf(PackageInfoCompat.getLongVersionCode(packageInfo)));
            deviceInfo.put("pamVersion", JSWebviewInterface.PAM_VERSION);
            deviceInfo.put("osVersion", Build.VERSION.RELEASE);
            deviceInfo.put("model", Build.MODEL);
        } catch (PackageManager.NameNotFoundException | JSONException ex) {
            PASystem.paLog(LOG_TAG, "getDeviceInfo - Exception: " + ex.getMessage());
            return new JSONObject();
        }
        return deviceInfo;
    }
}
