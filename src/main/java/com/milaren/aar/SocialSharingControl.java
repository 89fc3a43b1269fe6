/*
 * Shares text from a host activity. SMS goes through an ACTION_SEND intent aimed at the default
 * messaging app, email through ACTION_VIEW on a URL, and other sharing through a system chooser.
 * The JSON entry points shareViaSMS(JSONObject) and showShareSheet read detail.message and post
 * their work to the activity's main looper, so they return before anything launches.
 * checkForPermissions requests SEND_SMS under PERMISSION_SEND_SMS_RQ. Most failures are only
 * logged; iDelegate hears of a failure only when shareViaSMS() runs with no stored message.
 */
package com.milaren.aar;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialSharingControl {
    private final static String LOG_TAG = "SocialSharingControl";
    /**
     * Request code handed to requestPermissions, so a permission result carrying 401 belongs to
     * the SEND_SMS request.
     */
    public final static int PERMISSION_SEND_SMS_RQ = 401;
    public interface SocialSharingControlInterface {
        void didFinishWithResult(String message);
        void didFailWithError(String errorMessage);
    }
    private Activity parentActivity;
    public SocialSharingControlInterface iDelegate;

    /**
     * Null until shareViaSMS(JSONObject) is first called, then holds the last object passed.
     */
    private JSONObject smsMessageObj;

    public SocialSharingControl(Activity iActivity) {
        parentActivity = iActivity;
    }

    /**
     * With nothing stored, iDelegate is called without a null check, so it must be set before this
     * runs.
     */
    public void shareViaSMS() {
        if (this.smsMessageObj != null) {
            shareViaSMS(this.smsMessageObj);
        }
        else {
            Log.d(LOG_TAG, "SMS message is empty");
            this.iDelegate.didFailWithError("SMS message is empty");
        }
    }
    public void shareViaSMS(JSONObject messageObj) {
        // Kept so the no-argument overload can send it again once SMS permission is granted.
        smsMessageObj = messageObj;
        // The handler is built on the activity's main looper, so parsing and launching happen
        // later on the main thread.
        Handler handler = new Handler(parentActivity.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Expects {"detail":{"message":"..."}}; a missing key throws JSONException,
                    // which is logged, and an empty message sends nothing.
                    JSONObject msgDetailObj = messageObj.getJSONObject("detail");
                    String smsText = msgDetailObj.getString("message");
                    PASystem.paLog(LOG_TAG, "shareViaSMS - sms Text: "+smsText);
                    if (!TextUtils.isEmpty(smsText)) {
                        sendSMS(smsText);
                    }
                } catch (JSONException exp) {
                    PASystem.paLog(LOG_TAG, "shareViaSMS - Exception: "+exp.getMessage());
                }
            }
        });
    }

    /**
     * The intent carries plain text. When a default SMS package exists it is targeted directly;
     * otherwise the system picks a handler for ACTION_SEND.
     */
    public void sendSMS(String message) {
        try {
            PASystem.paLog(LOG_TAG, "shareViaSMS IN");
            Intent smsIntent = new Intent(Intent.ACTION_SEND);
            smsIntent.setType("text/plain");
            smsIntent.putExtra(Intent.EXTRA_TEXT, message);

            //Check default sms app
            String defSMSapp = Telephony.Sms.getDefaultSmsPackage(parentActivity);
            // getDefaultSmsPackage can give no package, such as on devices without a messaging
            // app, and then the intent stays untargeted.
            if (TextUtils.isEmpty(defSMSapp) == false) {
                smsIntent.setPackage(defSMSapp);
            }
            parentActivity.startActivity(smsIntent);
            PASystem.paLog(LOG_TAG, "SMS Launched");
        } catch (ActivityNotFoundException exp) {
            PASystem.paLog(LOG_TAG, "sendSMS - Exception: " + exp.getMessage());
        }
    }

    public void sendEmail(String emailUrl) {
        try {
            // A null activity or empty URL is skipped silently. The URL is parsed as is, so its
            // scheme decides which app opens it.
            if (parentActivity != null && TextUtils.isEmpty(emailUrl) == false) {
                PASystem.paLog(LOG_TAG, "sendEmail IN");

                Intent emailSender = new Intent(Intent.ACTION_VIEW);
                emailSender.setData(Uri.parse(emailUrl));

                parentActivity.startActivity(emailSender);
            }
        } catch (ActivityNotFoundException exp) {
            PASystem.paLog(LOG_TAG, "sendEmail - Exception: " + exp.getMessage());
        }
    }
    /**
     * Runs synchronously on the caller's thread, unlike showShareSheet, and always shows the
     * chooser titled "Share" even when one app could handle the text.
     */
    public void showShareSheetEX(String message) {
        try {
            Intent shareVia = new Intent(Intent.ACTION_SEND);

            shareVia.setType("text/plain");
            shareVia.putExtra(Intent.EXTRA_TEXT, message);

            parentActivity.startActivity(Intent.createChooser(shareVia, "Share"));
            PASystem.paLog(LOG_TAG, "shareViaSMS startActivity - Launched!");
        }
        catch(ActivityNotFoundException exp){
            PASystem.paLog(LOG_TAG, "sendSMS - Exception: "+exp.getMessage());
        }
    }
    /**
     * Same detail.message parsing as shareViaSMS(JSONObject), but opens the chooser and does not
     * store the object for reuse.
     */
    public void showShareSheet(JSONObject messageObj) {
        Handler handler = new Handler(parentActivity.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PASystem.paLog(LOG_TAG, "showShareSheet - IN");
                    JSONObject msgDetailObj = messageObj.getJSONObject("detail");
                    String smsText = msgDetailObj.getString("message");
                    PASystem.paLog(LOG_TAG, "shareViaSMS - sms Text: "+smsText);
                    if (!TextUtils.isEmpty(smsText)) {
                        Intent shareVia = new Intent(Intent.ACTION_SEND);

                        shareVia.setType("text/plain");
                        shareVia.putExtra(Intent.EXTRA_TEXT, smsText);

                        parentActivity.startActivity(Intent.createChooser(shareVia, "Share"));
                        PASystem.paLog(LOG_TAG, "shareViaSMS startActivity - Launched!");
                    }
                } catch (JSONException | ActivityNotFoundException exp) {
                    PASystem.paLog(LOG_TAG, "showShareSheet - Exception: "+exp.getMessage());
                }
            }
        });
    }

    /**
     * Returns true only when SEND_SMS is already granted. Otherwise it starts the request and
     * returns false at once, and the user's answer arrives later through the activity's permission
     * callback. The rationale check only logs, and the request is made in both cases. Any
     * exception also yields false.
     */
    public boolean checkForPermissions() {
        try {
            if (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, Manifest.permission.SEND_SMS)) {
                    Log.d(LOG_TAG, "Permission denied earlier - Ask again");
                }
                ActivityCompat.requestPermissions(parentActivity, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_SEND_SMS_RQ);
                return false;
            }
        } catch(Exception exp) {
            Log.d("setupData","Exception: "+exp.getMessage());
            return false;
        }
        //Permission already granted
        return true;
    }
}
