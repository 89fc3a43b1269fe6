/*
 * Drives the bridge between the hosted web app and the Android host end to end, posting JSON
 * messages the way the web app would and checking the script the WebView is given or the event
 * raised in reply. The host activity, its controller and the bridge are inherited fields shared by
 * every test; post sends a message in, awaitEvent yields the raised event as a JSONObject holding
 * its detail, and assertNoEvent checks that no reply came. Besides messaging, the tests cover deep
 * links, out-of-app navigation, the native-app URL flag, phone-number splitting, small host
 * helpers and how the bridge's worker follows the host's lifecycle.
 */
package com.milaren.aar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.milaren.example.ExampleActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MessagingTest extends HostTestBase {

    @Test
    public void getAppSettingComesBackAsItsEvent() throws Exception {
        // "value" names the command and "detail" is the payload that comes back inside the event.
        String message = "{\"value\":\"getappsetting\",\"detail\":{\"theme\":\"dark\"}}";
        System.out.println("web app posts: " + message);
        post(message);
        awaitEvent("getappsetting");
        System.out.println("WebView is given: " + lastScript());
        // The detail object is passed through as written and wrapped in a CustomEvent named after
        // the command, so key order and spacing matter to this exact string match.
        assertEquals("var evt = new CustomEvent('getappsetting',{\"detail\":{\"theme\":\"dark\"}});window.dispatchEvent(evt)", lastScript());
    }

    @Test
    public void messagesThatAreNotJsonOrNameNoCommandRaiseNothing() throws Exception {
        // Plain text that is not JSON, then JSON that names an unknown command: neither may
        // produce any script.
        post("getappsetting");
        post("{\"value\":\"nosuchcommand\",\"detail\":{}}");
        assertNoEvent();
    }

    @Test
    public void sendNativeAppVersionDescribesHostAndDevice() throws Exception {
        // Robolectric's package info for the host can be changed in place, so the version set here
        // is what the bridge reads.
        PackageInfo hostPackage = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName());
        hostPackage.versionName = "3.4.5";
        // The long version code 345 comes back as the string "345" in appBuild.
        hostPackage.setLongVersionCode(345);
        post("{\"value\":\"SendNativeAppVersion\"}");
        JSONObject detail = awaitEvent("SendNativeAppVersion").getJSONObject("detail");
        assertEquals("3.4.5", detail.getString("appVersion"));
        assertEquals("345", detail.getString("appBuild"));
        assertEquals(JSWebviewInterface.PAM_VERSION, detail.getString("pamVersion"));
        assertEquals(Build.VERSION.RELEASE, detail.getString("osVersion"));
        assertEquals(Build.MODEL, detail.getString("model"));
    }

    @Test
    public void currentUserInfoSendsTheFcmTokenForARealUser() throws Exception {
        // The token is registered first; a userID of "0" raises nothing, while a real ID such as
        // "42" raises savegcm with the token and the ID as a number.
        JSWebviewInterface.DidReceiveRegistrationTokenFcmNotification(host, "fcm-token-1");
        post("{\"value\":\"sendcurrentuserinfotoapp\",\"detail\":{\"userID\":\"0\"}}");
        assertNoEvent();

        post("{\"value\":\"sendcurrentuserinfotoapp\",\"detail\":{\"userID\":\"42\"}}");
        JSONObject detail = awaitEvent("savegcm").getJSONObject("detail");
        assertEquals("fcm-token-1", detail.getString("GCMToken"));
        assertEquals(42, detail.getInt("userID"));
    }

    @Test
    public void notificationDataReachesTheWebApp() throws Exception {
        post("{\"value\":\"getfcmnotificationdata\"}");
        // Before any notification arrives, the detail is the empty string.
        assertEquals("", awaitEvent("getfcmnotificationdata").getString("detail"));

        // A notification shown in the foreground reports wasTapped as the string "false"; a tapped
        // one, below, reports "true".
        JSWebviewInterface.WillPresentForegroundNotification("{\"title\":\"Payment\",\"body\":\"Received\"}");
        JSONObject shown = awaitEvent("getfcmnotificationdata").getJSONObject("detail");
        assertEquals("Payment", shown.getString("title"));
        assertEquals("Received", shown.getString("body"));
        assertEquals("false", shown.getString("wasTapped"));

        JSWebviewInterface.DidReceiveNotificationResponse("{\"title\":\"Alert\",\"body\":\"Tapped\"}");
        JSONObject tapped = awaitEvent("getfcmnotificationdata").getJSONObject("detail");
        assertEquals("Alert", tapped.getString("title"));
        assertEquals("Tapped", tapped.getString("body"));
        assertEquals("true", tapped.getString("wasTapped"));
    }

    @Test
    public void deepLinksRaiseTheirPath() throws Exception {
        // A URL whose type parameter is dlink raises deeplinkcall with the URL stripped of its
        // query.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/a/b?type=dlink")));
        assertEquals("https://host/a/b", awaitEvent("deeplinkcall").getString("detail"));
        // The type value matches without regard to case; any other type, or a null URI, returns
        // false.
        assertTrue(bridge.ProcessOnNewIntent(Uri.parse("https://host/a/b?type=DLINK")));
        assertFalse(bridge.ProcessOnNewIntent(Uri.parse("https://host/a/b?type=other")));
        assertFalse(bridge.ProcessOnNewIntent(null));
    }

    @Test
    public void outOfAppNavigationOpensInTheTab() throws Exception {
        // The app's own address stays in the WebView (false); a matched outside URL returns true
        // and starts an activity whose data is that URL.
        assertFalse(navigate(host.webView, "https://app.example/home"));
        assertTrue(navigate(host.webView, "https://maps.google.com/?q=nashville"));
        assertEquals(Uri.parse("https://maps.google.com/?q=nashville"), awaitStartedActivity().getData());
    }

    @Test
    public void hostLoadsTheWebAppAsANativeApp() {
        Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/start?lang=en"));
        ExampleActivity started = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
        // isNativeApp=true is put first in the query, ahead of the launch URL's own lang=en.
        assertEquals("https://app.example/start?isNativeApp=true&lang=en", shadowOf(started.webView).getLastLoadedUrl());
        // With no query, both helpers return the URL unchanged; with one, the flag goes in front
        // of the existing parameters.
        assertEquals("https://app.example/start", JSWebviewInterface.GetNativeAppUrl("https://app.example/start"));
        assertEquals("https://a.example/p?isNativeApp=true&x=1", bridge.GetNativeAppUrlWithBaseURL("https://a.example/p?x=1"));
        assertEquals("https://a.example/p", bridge.GetNativeAppUrlWithBaseURL("https://a.example/p"));
    }

    @Test
    public void phoneNumbersSplitIntoDialingCodeAndNumber() {
        // Without a plus sign the code defaults to +1 and the number is kept as given; a leading 1
        // on eleven digits becomes +1, and a code before a space gains a plus.
        assertPhone("+1", "(123) 123 1234", "(123) 123 1234");
        assertPhone("+123", "1231231234", "+123 1231231234");
        assertPhone("+1", "6151234444", "+16151234444");
        assertPhone("+44", "7911123456", "44 7911123456");
        assertPhone("+92", "6151234444", "06151234444");
        assertPhone("+1", "6151234444", "16151234444");
        assertPhone("+1", "6151234444", "6151234444");
    }

    /**
     * The input is the assertion message, so a failure names the case that broke.
     */
    private static void assertPhone(String dialingCode, String phoneNumber, String input) {
        Map<String, String> split = JSWebviewInterface.getDialingCodePhoneNumber(input);
        assertEquals(input, dialingCode, split.get("dialingCode"));
        assertEquals(input, phoneNumber, split.get("phoneNumber"));
    }

    @Test
    public void hostHelpers() throws Exception {
        // The last path segment is dropped; a single segment comes back as it is.
        assertEquals("a/b", bridge.getPathFromDeepLink("a/b/c"));
        assertEquals("a", bridge.getPathFromDeepLink("a"));

        bridge.writeToFile("one;");
        Thread.sleep(200);
        bridge.writeToFile("two;");
        File log = host.getFileStreamPath("pamLog.txt");
        // Polls up to 100 times at 20 ms, about two seconds, until the log holds the 8 bytes of
        // "one;two;", so the read does not see a partly written file.
        for (int i = 0; i < 100 && (!log.exists() || log.length() < 8); i++) {
            Thread.sleep(20);
        }
        assertEquals("one;two;", new String(Files.readAllBytes(log.toPath())));

        bridge.showToastMessage("Saved");
        // The toast is posted to the main looper, which must run before its text can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // With no license or database file present, both helpers return null.
        assertNull(bridge.getLicense(host));
        assertNull(bridge.getDatabaseFile(host));
    }

    @Test
    public void lifecycleTrackerFollowsTheHostActivity() throws Exception {
        advance(Duration.ofMillis(150));
        // After 150 ms of advanced clock, the bridge names the host as its activity and holds a
        // worker.
        assertSame(host, bridge.PluginsActivity());
        assertNotNull(worker());

        // A stop followed by any destroy reads as a close; the host's next start sets the bridge up again.
        controller.pause().stop();
        // A different activity is destroyed while the host is stopped.
        Robolectric.buildActivity(Activity.class).create().destroy();
        assertNull(worker());
        // Restarting the host gives the bridge a worker again.
        controller.restart().resume();
        assertNotNull(worker());

        // A real destroy of the host clears the worker.
        controller.pause().stop().destroy();
        assertNull(worker());

        // The destroyed host's bridge hears nothing of a new host.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        assertNull(worker());
    }

    /**
     * Reads private fields by reflection, systemInstance on the bridge and then workerThreadRQ on
     * it, so renaming either breaks this only at run time; null means the worker is gone.
     */
    private Object worker() {
        Object system = ReflectionHelpers.getField(bridge, "systemInstance");
        return ReflectionHelpers.getField(system, "workerThreadRQ");
    }
}
