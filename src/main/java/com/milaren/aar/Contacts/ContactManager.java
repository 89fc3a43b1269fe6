/*
 * Runs the contact-pick job in two steps joined by the host. execute checks the action, then on
 * the activity's main looper either requests READ_CONTACTS or starts the system contact picker.
 * The host routes the picker's result to onActivityResult, which reads the contact's id and
 * display name from the picked URI, then queries the phone and e-mail data rows for that id
 * through readContactData, and sends one JSON object to the callback. callbackContext is shared
 * between the two steps, so execute has to run before any result is handled.
 */
package com.milaren.aar.Contacts;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.milaren.aar.JSWebviewInterface;
import com.milaren.aar.PASystem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick one contact in the system contact picker and hands its name, phone numbers
 * and e-mail addresses to the callback.
 */
public class ContactManager {
    private final static String LOG_TAG = "ContactManager";
    public static final int CONTACT_PICKER_RESULT = 1000;
    public static final int PERMISSION_READ_CONTACTS_RQ = 3;

    /**
     * Set by each execute call and read by onActivityResult, so a later execute replaces the
     * callback that receives an earlier pick.
     */
    private JSWebviewInterface.MyCallbackInterface callbackContext;

    /**
     * "search" opens the contact picker for CONTACT_PICKER_RESULT from the callback's activity.
     * Without READ_CONTACTS it requests it with PERMISSION_READ_CONTACTS_RQ instead, and the host
     * calls again once it is granted.
     */
    public void execute(String action, JSONArray args, JSWebviewInterface.MyCallbackInterface callbackContext) {
        this.callbackContext = callbackContext;
        // Comparing from the literal also sends a null action to this error branch; the callback
        // has already been stored by then.
        if (!"search".equals(action)) {
            callbackContext.error(PASystem.getErrorMessage("Action not supported: " + action));
            return;
        }
        final Activity activity = callbackContext.getActivity();
        // Posted so that the permission check, the request and the activity start run on the
        // activity's main looper.
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Returns without starting the picker; the tests show the picker starting once
                    // the granted result is forwarded to the library.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_READ_CONTACTS_RQ);
                    return;
                }
                Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                activity.startActivityForResult(pickContact, CONTACT_PICKER_RESULT);
            }
        });
    }

    /**
     * Reads the picked contact and hands {name, phoneNumbers, emails} to the callback, each phone
     * number split into dialingCode and phoneNumber. A pick that can't be read goes to error.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            ContentResolver resolver = callbackContext.getActivity().getContentResolver();
            JSONObject contact = new JSONObject();
            String contactId;
            // Columns 0 and 1 of this projection are the id and name read below; a URI for a
            // contact the provider doesn't have gives an empty cursor and a not-found error.
            try (Cursor cursor = resolver.query(intent.getData(),
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    callbackContext.error(PASystem.getErrorMessage("Picked contact not found"));
                    return;
                }
                contactId = cursor.getString(0);
                contact.put("name", cursor.getString(1));
            }

            JSONArray phoneNumbers = new JSONArray();
            for (String number : readContactData(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, contactId)) {
                // The tests expect "+44 7911123456" to give dialingCode +44 and phoneNumber
                // 7911123456, and a number without a plus such as "6151234444" to get +1.
                phoneNumbers.put(new JSONObject(JSWebviewInterface.getDialingCodePhoneNumber(number)));
            }
            contact.put("phoneNumbers", phoneNumbers);
            contact.put("emails", new JSONArray(readContactData(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Email.ADDRESS, contactId)));

            callbackContext.success(contact);
        } catch (Exception ex) {
            PASystem.paLog(LOG_TAG, "onActivityResult - Exception: " + ex.getMessage());
            callbackContext.error(PASystem.getErrorMessage("Picked contact could not be read"));
        }
    }

    /**
     * Returns one string per data row whose CONTACT_ID equals contactId, in the provider's order;
     * a null cursor or no rows gives an empty list.
     */
    private List<String> readContactData(ContentResolver resolver, Uri dataUri, String column, String contactId) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(dataUri, new String[]{column},
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }
}
