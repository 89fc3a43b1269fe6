/*
 * Tests the device jobs the web app posts through the bridge: location, dialling, saving base64
 * files, sharing, the Plaid link, external links and the wallet launch. Each test posts a JSON
 * message whose value names the job and whose detail holds its arguments. It then checks the
 * intent the host started, a view or dialog shown, a file written under Downloads/Milaren, or the
 * event raised in the host's WebView. Permissions, providers and installed packages are set on
 * Robolectric shadows before posting, and one save test lowers SDK_INT and restores it in a
 * finally block.
 */
package com.milaren.aar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class DeviceJobsTest extends HostTestBase {
    /**
     * Base64 of a short text that begins like a PDF; NO_WRAP keeps it on one line so a test can
     * find and replace it inside the message string.
     */
    private static final String PDF = Base64.encodeToString("%PDF-1.4 test".getBytes(), Base64.NO_WRAP);

    @Test
    public void getGpsRaisesTheLastKnownLocation() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(36.17);
        location.setLongitude(-86.78);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        post("{\"value\":\"getgps\"}");
        // No event comes before the clock moves; the test expects the location only after seven
        // seconds of looper time have run.
        assertNoEvent();
        advance(Duration.ofSeconds(7));
        JSONObject detail = awaitEvent("getgps").getJSONObject("detail");
        // The tolerance allows for the location's stored value after the round trip through JSON.
        assertEquals(36.17, detail.getDouble("latitude"), 1e-9);
        assertEquals(-86.78, detail.getDouble("longitude"), 1e-9);
    }

    @Test
    public void getGpsWithLocationOffOffersTheSettingsAndNoPlace() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both the GPS and network providers off, the job shows a dialog titled GPS Settings
        // and raises no event, even after the wait.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        post("{\"value\":\"getgps\"}");
        settle();
        advance(Duration.ofSeconds(7));
        assertNoEvent();
        assertEquals("GPS Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void telCalDialsTheNumber() throws Exception {
        post("{\"value\":\"telcal\",\"detail\":{\"number\":\"6151234444\"}}");
        Intent dial = awaitStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:6151234444"), dial.getData());
    }

    private File milaren;

    @Before
    public void findDownloads() {
        // Saved files land under Downloads/Milaren; the save tests build their expected paths from
        // this folder.
        milaren = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Milaren");
    }

    @Test
    public void saveBase64FileWritesTheDecodedFile() throws Exception {
        // The space in the file name becomes a hyphen in the saved name, and the event's detail is
        // the saved path.
        post(saveMessage("my file.pdf", "statements"));
        String saved = awaitEvent("savebase64file").getString("detail");
        File pdf = new File(milaren, "statements/my-file.pdf");
        assertTrue(saved, saved.endsWith("statements/my-file.pdf"));
        assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(pdf.toPath())));
    }

    @Test
    public void fileControlSavesOnlyDecodableFilesInsideItsFolder() throws Exception {
        // Four rejected saves: a payload the test treats as not decodable, a folder leaving
        // Milaren, a file name leaving its folder, and a sibling folder whose name begins with
        // Milaren, which a plain string-prefix test on paths would let through.
        post(saveMessage("z.pdf", "statements").replace(PDF, "QQ=Q"));
        post(saveMessage("a.pdf", "../escaped"));
        post(saveMessage("../b.pdf", "statements"));
        post(saveMessage("c.pdf", "../Milaren2"));
        // None of the four may raise an event or write a file.
        assertNoEvent();
        assertFalse(new File(milaren.getParentFile(), "escaped/a.pdf").exists());
        assertFalse(new File(milaren, "b.pdf").exists());
        assertFalse(new File(milaren.getParentFile(), "Milaren2/c.pdf").exists());
        assertFalse(new File(milaren, "statements/z.pdf").exists());

        // A folder of "." resolves to Milaren itself, which still lies inside it, so this save
        // succeeds.
        post(saveMessage("d.pdf", "."));
        awaitEvent("savebase64file");
        assertTrue(new File(milaren, "d.pdf").exists());
    }

    @Test
    public void saveBase64FileWaitsForTheStorageGrantBeforeApi29() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to be API 28, where saving needs WRITE_EXTERNAL_STORAGE; the finally block
        // restores the real level so later tests run unchanged.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            post(saveMessage("later.pdf", "granted"));
            settle();
            assertEquals(FileControl.PERMISSION_FILE_STORAGE_RQ, shadowOf(host).getLastRequestedPermission().requestCode);
            // The file is held back until the grant arrives.
            assertFalse(new File(milaren, "granted/later.pdf").exists());

            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Forwarding the granted result through the host resumes the waiting save, which then
            // writes the file and raises the event.
            host.onRequestPermissionsResult(FileControl.PERMISSION_FILE_STORAGE_RQ,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            awaitEvent("savebase64file");
            assertTrue(new File(milaren, "granted/later.pdf").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void socialSharingOffersTheMessageAndSkipsAnEmptyOne() throws Exception {
        // An empty message starts no share activity.
        post("{\"value\":\"socialsharing\",\"detail\":{\"message\":\"\"}}");
        settle();
        assertNull(shadowOf(host).getNextStartedActivity());

        post("{\"value\":\"socialsharing\",\"detail\":{\"message\":\"Join me\"}}");
        Intent chooser = awaitStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a plain-text SEND intent carrying the message.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openPlaidShowsTheLinkAndReloadsItWithTheOAuthRedirect() throws Exception {
        WebView plaid = openPlaid();
        // The link page is loaded with the token from the detail appended.
        assertEquals("https://cdn.plaid.com/link/v2/stable/link.html?isWebview=true&isMobile=true&token=link-1",
                shadowOf(plaid).getLastLoadedUrl());

        String redirect = "https://wallet.example/oauth?oauth_state_id=st-9";
        // A new intent carrying the OAuth redirect makes the Plaid view reload the same link with
        // receivedRedirectUri set to the encoded redirect.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        settle();
        assertEquals("https://cdn.plaid.com/link/v2/stable/link.html?isWebview=true&isMobile=true&token=link-1&receivedRedirectUri="
                + Uri.encode(redirect), shadowOf(plaid).getLastLoadedUrl());
    }

    @Test
    public void plaidLinkResultsBecomeEvents() throws Exception {
        WebView plaid = openPlaid();
        // A true result means the Plaid view's client handles plaidlink URLs itself; the connected
        // query becomes public_token, institutionName decoded from institution_name, and metadata
        // as a JSON string holding account_id.
        assertTrue(navigate(plaid, "plaidlink://connected?public_token=public-7&institution_name=First%20Bank&account_id=acc-1"));
        JSONObject linked = awaitEvent("openplaid").getJSONObject("detail");
        assertEquals("public-7", linked.getString("public_token"));
        assertEquals("First Bank", linked.getString("institutionName"));
        assertEquals("acc-1", new JSONObject(linked.getString("metadata")).getString("account_id"));

        // An exit with error_code and error_type is reported under error and error_type.
        navigate(plaid, "plaidlink://exit?error_code=INVALID_CREDENTIALS&error_type=ITEM_ERROR");
        JSONObject failed = awaitEvent("openplaid").getJSONObject("detail");
        assertEquals("INVALID_CREDENTIALS", failed.getString("error"));
        assertEquals("ITEM_ERROR", failed.getString("error_type"));

        // An exit with only a status raises nothing.
        navigate(plaid, "plaidlink://exit?status=requires_credentials");
        assertNoEvent();
    }

    @Test
    public void plaidWithoutADelegateClosesOnAConnectWithoutData() throws Exception {
        // Built on a fresh PASystem with no bridge behind it, so no event can be raised, yet a
        // connect without data must still close the link view.
        PlaidWebviewControl plaidControl = new PlaidWebviewControl(new PASystem());
        plaidControl.openInAppExternalLink(host, host.webView, new JSONObject().put("token", "link-2").put("redirectURL", "https://wallet.example/oauth"));
        WebView plaid = (WebView) awaitView(v -> v instanceof WebView && v != host.webView);
        assertTrue(navigate(plaid, "plaidlink://connected"));
        // The lookup returns the view only once it is no longer shown, so the wait ends when the
        // link closes.
        await(() -> plaid.isShown() ? null : plaid, "the link closed");
    }

    @Test
    public void openExternalSendsMailLinksToMailAndWebLinksToTheTab() throws Exception {
        // A mailto link opens a VIEW intent and raises no event.
        post("{\"value\":\"openexternal\",\"detail\":\"mailto:help@example.com\"}");
        Intent mail = awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:help@example.com"), mail.getData());
        assertNoEvent();

        // A web link opens as a custom tab, recognised by its session extra, and raises an
        // openexternal event with the result text.
        post("{\"value\":\"openexternal\",\"detail\":\"https://example.com/terms\"}");
        Intent tab = awaitStartedActivity();
        assertEquals(Uri.parse("https://example.com/terms"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals("navigationLink dispatched - success", awaitEvent("openexternal").getJSONObject("detail").getString("result"));
    }

    @Test
    public void pushWalletLaunchesTheInstalledWalletOnly() throws Exception {
        // With the wallet package not installed, nothing is started and no event is raised.
        post("{\"value\":\"pushwalletgetstatus\"}");
        assertNoEvent();
        assertNull(shadowOf(host).getNextStartedActivity());

        String wallet = "com.google.android.apps.walletnfcrel";
        PackageInfo walletPackage = new PackageInfo();
        walletPackage.packageName = wallet;
        // Installs the package and a launcher activity for it, so a launch intent for that package
        // resolves.
        shadowOf(host.getPackageManager()).installPackage(walletPackage);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = wallet;
        launcher.activityInfo.name = wallet + ".Main";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(wallet), launcher);

        post("{\"value\":\"pushwalletgetstatus\"}");
        assertEquals(wallet, awaitStartedActivity().getComponent().getPackageName());
        assertEquals("true", awaitEvent("pushwalletgetstatus").getJSONObject("detail").getString("onGetStatus"));
    }

    /**
     * Builds a savebase64file message; one test swaps the PDF payload afterwards by text
     * replacement.
     */
    private static String saveMessage(String fileName, String folderName) throws Exception {
        JSONObject detail = new JSONObject().put("fileName", fileName).put("folderName", folderName).put("pdf", PDF);
        return new JSONObject().put("value", "savebase64file").put("detail", detail).toString();
    }

    private WebView openPlaid() throws Exception {
        post("{\"value\":\"openplaid\",\"detail\":{\"token\":\"link-1\",\"redirectURL\":\"https://wallet.example/oauth\"}}");
        // The Plaid view is any WebView in the host's window other than the host's own.
        return (WebView) awaitView(v -> v instanceof WebView && v != host.webView);
    }
}
