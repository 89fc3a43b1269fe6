/*
 * Tests the getcontacts message under Robolectric. A fake contacts provider is registered for the
 * contacts authority before each test. Each test posts a message through the bridge and checks the
 * picker intent, the permission request, or the getcontacts event built from the picked contact.
 * The permission test shows that without READ_CONTACTS the picker starts only after the granted
 * result is forwarded through the host.
 */
package com.milaren.aar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ContactsTest extends HostTestBase {

    /** Stands in for the device's contacts database: contact 7 with two phone numbers and one e-mail. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Columns follow the projection the code under test asks for, so row values are given
            // in that order: id then name for the contact query, one value for each data query.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Data rows come back only when the first selection argument is contact id 7, matching
            // the CONTACT_ID = ? query in readContactData.
            boolean seven = selectionArgs != null && "7".equals(selectionArgs[0]);
            // These are the paths of Contacts.CONTENT_URI plus an id and of the phone and e-mail
            // CONTENT_URIs; any other URI, such as contact 99, gets an empty cursor.
            if (uri.getPath().equals("/contacts/7")) {
                cursor.addRow(new Object[]{"7", "Ada Lovelace"});
            } else if (seven && uri.getPath().equals("/data/phones")) {
                cursor.addRow(new Object[]{"+44 7911123456"});
                // A number with no plus sign, which the test expects to come back with dialing
                // code +1.
                cursor.addRow(new Object[]{"6151234444"});
            } else if (seven && uri.getPath().equals("/data/emails")) {
                cursor.addRow(new Object[]{"ada@example.com"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void registerContacts() {
        // Registering under ContactsContract.AUTHORITY makes the ContentResolver queries made by
        // ContactManager reach DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void getContactsRaisesThePickedContact() throws Exception {
        // Granting first makes execute open the picker straight away instead of requesting the
        // permission.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        post("{\"value\":\"getcontacts\"}");
        ShadowActivity.IntentForResult picker = awaitPicker();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());

        // A result for contact 99 sent straight to the bridge finds no row and takes the error
        // path, which must raise no event in the WebView.
        bridge.onActivityResult(1000, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "99")));
        assertNoEvent();

        // receiveResult goes through the host's onActivityResult, the path a real picker result
        // takes.
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        JSONObject contact = awaitEvent("getcontacts").getJSONObject("detail");
        assertEquals("Ada Lovelace", contact.getString("name"));
        JSONArray phones = contact.getJSONArray("phoneNumbers");
        assertEquals(2, phones.length());
        assertEquals("+44", phones.getJSONObject(0).getString("dialingCode"));
        assertEquals("7911123456", phones.getJSONObject(0).getString("phoneNumber"));
        assertEquals("+1", phones.getJSONObject(1).getString("dialingCode"));
        assertEquals("6151234444", phones.getJSONObject(1).getString("phoneNumber"));
        // The data query returns one e-mail row, so the array holds exactly one address.
        assertEquals("[\"ada@example.com\"]", contact.getJSONArray("emails").toString());
    }

    @Test
    public void getContactsAsksForThePermissionFirst() throws Exception {
        post("{\"value\":\"getcontacts\"}");
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action; the
        // null that follows shows the picker was not started as well.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(host).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Calling the host's method forwards the result to the library, which the next line
        // expects to open the picker.
        host.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, awaitPicker().intent.getAction());
    }

    private ShadowActivity.IntentForResult awaitPicker() throws Exception {
        // Polls until an activity is started for a result, then checks it carries ContactManager's
        // picker request code.
        ShadowActivity.IntentForResult started = await(() -> shadowOf(host).getNextStartedActivityForResult(), "contact picker");
        assertEquals(1000, started.requestCode);
        return started;
    }
}
