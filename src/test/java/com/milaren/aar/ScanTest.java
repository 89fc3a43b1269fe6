/*
 * Runs the document and card scan commands end to end: a test writes the JPEG that the camera
 * capture will return, grants or withholds the camera permission, posts the scan command, waits
 * for the caption of the camera view, advances the clock and reads the raised event. The picture's
 * path travels in a system property, which clearPicture removes after each test. Native graphics
 * mode gives real pixels, so the turned picture's colours and the card text can be checked.
 */
package com.milaren.aar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.camera.core.ImageCapture;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The scan jobs, with the stand-in camera's picture set; NATIVE graphics give real bitmap pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest extends HostTestBase {
    /**
     * Clock time advanced after the caption appears; in these tests the timed capture has run by
     * then.
     */
    private static final Duration CAPTURE_DELAY = Duration.ofSeconds(5);

    @After
    public void clearPicture() {
        // Left set, the property would feed a later test's capture, and the failed-capture test
        // relies on there being none.
        System.clearProperty(ImageCapture.PICTURE_PROPERTY);
    }

    @Test
    public void scanDocumentRaisesThePictureTurned() throws Exception {
        // Left half red, right half blue: turned 90 degrees clockwise, the top is red.
        BufferedImage picture = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 40, 40);
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(40, 0, 40, 40);
        // Setting the picture and granting the camera before posting lets the scan start at once.
        setPicture(picture);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        post("{\"value\":\"scandocument\",\"detail\":\"back\"}");
        View caption = awaitCaption("Position back of your document to scan it");
        advance(CAPTURE_DELAY);
        JSONObject detail = awaitEvent("scandocument").getJSONObject("detail");
        assertEquals("true", detail.getString("success"));
        byte[] jpeg = Base64.decode(detail.getString("documentImage"), Base64.DEFAULT);
        Bitmap turned = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Turned a quarter, the 80 by 40 picture becomes 40 by 80.
        assertEquals(40, turned.getWidth());
        assertEquals(80, turned.getHeight());
        // Pixel (20, 20) lies in the red top half, (20, 60) in the blue bottom half; the loose
        // thresholds allow for JPEG colour loss.
        assertTrue(Color.red(turned.getPixel(20, 20)) > 200 && Color.blue(turned.getPixel(20, 20)) < 60);
        assertTrue(Color.blue(turned.getPixel(20, 60)) > 200 && Color.red(turned.getPixel(20, 60)) < 60);
        // Once the event is out and the looper settles, the camera view with its caption is gone.
        settle();
        assertFalse(caption.isShown());
    }

    @Test
    public void cancelBeforeTheCaptureRaisesAnEmptyDocument() throws Exception {
        setPicture(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        post("{\"value\":\"scandocument\",\"detail\":\"front\"}");
        // The only button on screen cancels; the reply still reports success, with an empty image.
        awaitView(v -> v instanceof Button).performClick();
        JSONObject detail = awaitEvent("scandocument").getJSONObject("detail");
        assertEquals("", detail.getString("documentImage"));
        assertEquals("true", detail.getString("success"));
        // Advancing past the capture time afterwards raises no second event.
        advance(CAPTURE_DELAY);
        assertNoEvent();
    }

    @Test
    public void scanDocumentStartsOnceTheCameraIsGranted() throws Exception {
        setPicture(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
        // The detail can also be an object with a back flag; it still picks the back caption.
        post("{\"value\":\"scandocument\",\"detail\":{\"back\":true}}");
        settle();
        // Without the permission, the command asks for it under PERMISSION_SEND_CAMERA_RQ and
        // nothing is raised, even after the delay.
        assertEquals(CameraControl.PERMISSION_SEND_CAMERA_RQ, shadowOf(host).getLastRequestedPermission().requestCode);
        advance(CAPTURE_DELAY);
        assertNoEvent();

        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The granted result is delivered by hand, after which the scan starts as if it had been
        // granted before.
        host.onRequestPermissionsResult(CameraControl.PERMISSION_SEND_CAMERA_RQ,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitCaption("Position back of your document to scan it");
        advance(CAPTURE_DELAY);
        assertFalse(awaitEvent("scandocument").getJSONObject("detail").getString("documentImage").isEmpty());
    }

    @Test
    public void aFailedCaptureTakesTheCameraAway() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // No picture is set, so the capture fails.
        post("{\"value\":\"scandocument\",\"detail\":\"back\"}");
        View caption = awaitCaption("Position back of your document to scan it");
        advance(CAPTURE_DELAY);
        // The lambda yields the caption only once it is no longer shown, so this waits for the
        // view to be removed.
        await(() -> caption.isShown() ? null : caption, "the camera taken away");
    }

    @Test
    public void scanCardReadsNumberAndExpiry() throws Exception {
        // The expiry line is split into month and year, and the card's picture comes back as well.
        JSONObject detail = scanCard("4111 1111 1111 1111", "VALID THRU 12/25");
        assertEquals("4111 1111 1111 1111", detail.getString("cardNumber"));
        assertEquals("12", detail.getString("expiryMonth"));
        assertEquals("25", detail.getString("expiryYear"));
        assertEquals("true", detail.getString("success"));
        assertFalse(detail.getString("cardImage").isEmpty());
    }

    @Test
    public void scanCardWithoutANumberRaisesNoCardNumber() throws Exception {
        JSONObject detail = scanCard("MILAREN MEMBER", "VALID THRU 12/25");
        // With no number found, the cardNumber key is left out rather than sent empty, while the
        // expiry is still read.
        assertFalse(detail.has("cardNumber"));
        assertEquals("12", detail.getString("expiryMonth"));
        assertEquals("true", detail.getString("success"));
    }

    /** Shows the camera a card, turned so that CameraControl's 90 degree turn sets it upright. */
    private JSONObject scanCard(String... lines) throws Exception {
        // A 1000 by 420 white card with 72-point monospaced black lines whose baselines are 150
        // pixels apart, the first at y = 150.
        BufferedImage card = new BufferedImage(1000, 420, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, card.getWidth(), card.getHeight());
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 72));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 40, 150 + 150 * i);
        }
        BufferedImage turned = new BufferedImage(card.getHeight(), card.getWidth(), BufferedImage.TYPE_INT_RGB);
        Graphics2D t = turned.createGraphics();
        // Maps (x, y) to (y, 1000 - x): the card's top-right corner (1000, 0) lands at (0, 0), so
        // the top edge becomes the left edge, a quarter turn counterclockwise.
        t.setTransform(new AffineTransform(0, -1, 1, 0, 0, card.getWidth()));
        t.drawImage(card, 0, 0, null);
        setPicture(turned);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        post("{\"value\":\"scancard\"}");
        awaitCaption("Position front of your card to scan it");
        advance(CAPTURE_DELAY);
        return awaitEvent("scancard").getJSONObject("detail");
    }

    private static void setPicture(BufferedImage picture) throws Exception {
        // A fresh temporary file per picture, removed when the JVM exits.
        File jpeg = File.createTempFile("picture", ".jpg");
        jpeg.deleteOnExit();
        ImageIO.write(picture, "jpg", jpeg);
        System.setProperty(ImageCapture.PICTURE_PROPERTY, jpeg.getPath());
    }

    private View awaitCaption(String caption) throws Exception {
        // Matches the whole caption text exactly, not a part of it.
        return awaitView(v -> v instanceof TextView && caption.equals(((TextView) v).getText().toString()));
    }
}
