/*
 * Opens an installed wallet app from the given activity, trying the Google package first and
 * falling back to the Samsung package, and reports the outcome through callbackContext.
 * launchWalletApp uses isAppInstalled to probe each package with the PackageManager, then starts
 * that package's launch intent and sends a success object. callbackContext must be set before
 * launchWalletApp runs, because the not-found and success paths both call it; an unset callback
 * throws and is only logged.
 */
package com.milaren.aar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONObject;

public class PushToWalletControl {
    private final static String LOG_TAG = "PushToWalletControl";
    public JSWebviewInterface.MyCallbackInterface callbackContext;

    final String googlePayPackageName = "com.google.android.apps.walletnfcrel";
    final String samsungPayPackageName = "com.samsung.android.spayfw";

    void launchWalletApp(Activity appActivity) {
        try {
            if (appActivity == null) {
                PASystem.paLog(LOG_TAG, "Invalid app context");
                return;
            }

            // Stays on the Google package unless that is missing and the Samsung package is found;
            // the error callback fires only when neither is installed.
            String walletPackage = googlePayPackageName;
            if (!isAppInstalled(appActivity, googlePayPackageName) ){
                //Fall back to Samsung Pay
                if (!isAppInstalled(appActivity, samsungPayPackageName)){
                    PASystem.paLog(LOG_TAG, "Both Google Pay and Samsung Pay not found");
                    JSONObject errorObj = PASystem.getErrorMessage("Both Google Pay and Samsung Pay not found");
                    this.callbackContext.error(errorObj);
                    return;
                }
                walletPackage = samsungPayPackageName;
            }
            PASystem.paLog(LOG_TAG, "launchWalletApp - Google pay installed");
            PackageManager packageManager = appActivity.getPackageManager();
            if(packageManager != null) {
                Intent googlePayIntent = packageManager.getLaunchIntentForPackage(walletPackage);
                // getLaunchIntentForPackage yields null for a package without a launchable
                // activity; that case only writes a debug log and sends no callback.
                if (googlePayIntent != null) {
                    appActivity.startActivity(googlePayIntent);

                    JSONObject returnObj =  new JSONObject();
                    // Both values are the strings "true" and "walletViaMilarenSDK", not JSON
                    // booleans.
                    returnObj = PASystem.addKeyValueInfo(returnObj, "onGetStatus", "true");
                    returnObj = PASystem.addKeyValueInfo(returnObj, "WalletPassStatus", "walletViaMilarenSDK");
                    this.callbackContext.success(returnObj);
                } else {
                    Log.d(LOG_TAG, "Couldn't launch wallet");
                }
            }
        }catch (Exception exp){
            // Any failure, including a null callbackContext, ends here with a log line and no
            // error callback.
            PASystem.paLog(LOG_TAG, "launchWalletApp Exception: " + exp.getMessage());
        }
    }

    /**
     * Installed means getPackageInfo found the package; only NameNotFoundException maps to false,
     * and other exceptions reach the caller.
     */
    boolean isAppInstalled(Activity appActivity, String walletPackageName){
        PackageManager packageManager = appActivity.getPackageManager();
        try {
            packageManager.getPackageInfo(walletPackageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            PASystem.paLog(LOG_TAG, "Please install wallet app: "+e.toString());
            return false;
        }
        return true;
    }
}
