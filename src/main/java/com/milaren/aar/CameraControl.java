/*
 * Overlays a camera preview on a host activity, captures one still from the back camera about five
 * seconds later, rotates it and hands it to a delegate. capturePhoto stores the activity, document
 * type and position, then on the main looper checks the permission and runs setupCamera,
 * setupCameraSession and takePhoto in that order. setupCamera builds the view tree that the
 * session binds its preview into, and the provider arrives asynchronously, so takePhoto only
 * schedules a delayed capture. Results and errors go through cameraInterfaceDelegate, and
 * removeCameraView tears the session and overlay down. The cancel button and the delayed capture
 * share isCancelled, and all session fields are overwritten by each new capturePhoto call.
 */
package com.milaren.aar;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CameraControl {

    /**
     * Set by the caller before capturePhoto. Each callback gets back the type and position given
     * to capturePhoto. On cancel, a non-null delegate is only notified and the overlay stays until
     * something calls removeCameraView; with no delegate the overlay is removed directly.
     */
    public CameraControlInterface cameraInterfaceDelegate;

    private final static String LOG_TAG = "CameraControl";
    /**
     * Supplies threadHandlerRQ, the handler on which a successful photo is delivered.
     */
    private PASystem parentSystemInstance;
    private Activity parentActivity;
    /**
     * Starts empty so the caption and title builders fall back to "document" wording before any
     * capture. The value "scancard", compared case-insensitively, switches them to "card" wording.
     */
    private String documentType = "";
    private String documentPosition = "";

    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    private PreviewView previewView;
    private RelativeLayout customView; // Root layout
    /**
     * View ids inside the overlay; the caption's BELOW rule refers to TOOL_BAR_ID, so the toolbar
     * must keep that id.
     */
    private final int CAMERA_PREVIEW_ID = 500;
    private final int TOOL_BAR_ID = 503;
    /**
     * Request code passed to requestPermissions; the host activity's permission result callback
     * receives it back.
     */
    public static final int PERMISSION_SEND_CAMERA_RQ = 501;
    public static final int CAMERA_PREVIEW_IMAGE = 502;
    /**
     * Reset at the start of each capturePhoto, set by the cancel button, and read by the delayed
     * capture so a cancelled session takes no picture.
     */
    private boolean isCancelled = false;

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Runs the capture callback off the main thread, so the callback has to post any UI work back
     * to a looper.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private Executor imageAnalyzerExecutor = Executors.newSingleThreadExecutor();

    /**
     * Callback contract for one capture session; a session ends in exactly one of these calls on
     * the paths that reach the delegate.
     */
    public interface CameraControlInterface {
        void didFinishTakingPhoto(Bitmap image, String documentType, String documentPosition);
        void didClickCancel(String documentType, String documentPosition);
        void didFailWithError(String error, String documentType, String documentPosition);
    }

    public CameraControl(PASystem systemInstance) {

        parentSystemInstance = systemInstance;
    }

    /**
     * Returns at once; the work runs later on the activity's main looper. A null activity is only
     * logged and gets no callback. The delegate is called without a null check on the
     * permission-error path.
     */
    void capturePhoto(String docType, String docPosition, Activity parentActElement) {

        try {
            isCancelled = false;
            if (parentActElement == null) {
                Log.d(LOG_TAG, "Parent activity - not set");
                return;
            }
            parentActivity = parentActElement;
            documentType = docType;
            documentPosition = docPosition;
            // The setup touches views and CameraX, so it is posted to the main thread whichever
            // thread called this method.
            Handler cameraSessionSetupHandler = new Handler(parentActivity.getMainLooper());
            cameraSessionSetupHandler.post(new Runnable() {
                @Override
                public void run() {

                    // checkForPermissions runs only when the first check fails; in that case it
                    // starts a system request and returns false, so this attempt reports an error
                    // and the caller must retry once permission is granted.
                    if ((ActivityCompat.checkSelfPermission(parentActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) || checkForPermissions()) {
                        // Order matters: setupCamera creates previewView, and setupCameraSession
                        // returns early without it. Binding finishes asynchronously after
                        // setupCameraSession returns, which is why takePhoto waits before
                        // capturing.
                        setupCamera();
                        setupCameraSession();
                        takePhoto();
                    } else {
                        cameraInterfaceDelegate.didFailWithError("Camera permissions not granted", documentType, documentPosition);
                    }
                }
            });

        } catch (RuntimeException rex) {
            PASystem.paLog(LOG_TAG, "capturePhoto - Exception: " + rex.getMessage());
        }
    }

    // Builds the overlay layout with the preview view, toolbar and caption
    private void setupCamera() {

        // customView is the full-screen dark root. Its child layer holds, in drawing order, a
        // white rectangle, the preview on top of it, the toolbar and the caption. Sizes are raw
        // pixels, not dp.
        try {
            PASystem.paLog(LOG_TAG, "setupCamera - IN");

            customView = new RelativeLayout(parentActivity);
            customView.setBackgroundColor(Color.DKGRAY);
            RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            customView.setLayoutParams(rLayout);

            RelativeLayout customViewOnCamera = new RelativeLayout(customView.getContext());
            RelativeLayout.LayoutParams overlayLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            customViewOnCamera.setLayoutParams(overlayLayout);

            TextView topOverlay = new TextView(parentActivity);
            topOverlay.setBackgroundColor(0xFFFFFFFF);

            RelativeLayout.LayoutParams overlayLayoutRect;
            // The white rectangle is slightly larger than the preview centred on it, which leaves
            // a white frame. Example for API 33 and up: 910 minus 900 gives 10 px, so 5 px of
            // white on each side horizontally, and 590 minus 580 gives 5 px each side vertically.
            if(Build.VERSION.SDK_INT >= 33) {
                overlayLayoutRect = new RelativeLayout.LayoutParams(910, 590);
            } else {
                overlayLayoutRect = new RelativeLayout.LayoutParams(600, 360);
            }
            overlayLayoutRect.addRule(RelativeLayout.CENTER_IN_PARENT);
            topOverlay.setLayoutParams(overlayLayoutRect);

            customViewOnCamera.addView(topOverlay);

            PASystem.paLog(LOG_TAG, "PreviewView - Instantiating - Now");
            previewView = new PreviewView(parentActivity);
            previewView.setId(CAMERA_PREVIEW_ID);

            if(Build.VERSION.SDK_INT >= 33) {
                PASystem.paLog(LOG_TAG, "setupCamera - Preview rectangle set for Android 13");
                overlayLayoutRect = new RelativeLayout.LayoutParams(900, 580);
            } else {
                PASystem.paLog(LOG_TAG, "setupCamera - Preview rectangle set for Android 12");
                overlayLayoutRect = new RelativeLayout.LayoutParams(595, 355);
            }
            overlayLayoutRect.addRule(RelativeLayout.CENTER_IN_PARENT);
            previewView.setLayoutParams(overlayLayoutRect);
            previewView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            previewView.setVisibility(View.VISIBLE);

            customViewOnCamera.addView(previewView);
            PASystem.paLog(LOG_TAG, "PreviewView - Instantiation - Complete");

            // Added after the preview, so these draw above it. The caption is placed below the
            // view with TOOL_BAR_ID, which is only found because both share this RelativeLayout.
            customViewOnCamera.addView(createCustomToolbar(parentActivity));
            customViewOnCamera.addView(createCaptionMessage(parentActivity));

            customView.addView(customViewOnCamera);
            RelativeLayout.LayoutParams addContentLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // addContentView stacks the overlay over the activity's existing content.
            // removeCameraView hides it with GONE and detaches it.
            parentActivity.addContentView(customView, addContentLayout);

        } catch (RuntimeException rex) {
            // Failures are only logged; if previewView was never created, setupCameraSession then
            // returns early and takePhoto later reports that the camera is not ready.
            PASystem.paLog(LOG_TAG, "setupCamera - Exception: " + rex.getMessage());
        }
    }

    /**
     * Requests the process camera provider and binds the use cases once it resolves. The listener
     * runs on the main executor because binding and setting the surface provider touch the preview
     * view.
     */
    private void setupCameraSession() {

        try {
            PASystem.paLog(LOG_TAG, "setupCameraSession - IN");
            if (previewView == null) {
                PASystem.paLog(LOG_TAG, "setupCameraSession - Preview not set");
                return;
            }
            cameraProviderFuture = ProcessCameraProvider.getInstance(parentActivity);
            cameraProviderFuture.addListener(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The listener fires only after the future completes, so get does not
                        // block here.
                        cameraProvider = cameraProviderFuture.get();
                        bindPreview(cameraProvider);
                    } catch (ExecutionException | InterruptedException e) {
                        PASystem.paLog(LOG_TAG, "setupCameraSession - Exception: " + e.getMessage());
                    }
                }
            }, ContextCompat.getMainExecutor(parentActivity));
        } catch (RuntimeException rex) {
            PASystem.paLog(LOG_TAG, "setupCameraSession - Exception: " + rex.getMessage());
        }
    }

    /**
     * unbindAll first clears use cases left from an earlier session before this one binds. The
     * activity must be a LifecycleOwner; the camera then opens and closes with the activity's
     * lifecycle. Failures, including a failed cast, are only logged.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {

        try {

            cameraProvider.unbindAll();
            Preview preview = new Preview.Builder().build();
            CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
            // Requests a 200 by 100 output; CameraX picks a supported size close to it. This
            // object is what takePhoto later checks for null.
            imageCapture = new ImageCapture.Builder().setTargetResolution(new Size(200,100)).build();
            // The preview draws its frames into previewView.
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            cameraProvider.bindToLifecycle((LifecycleOwner)parentActivity, cameraSelector, preview, imageCapture);
        } catch (Exception e) {
            PASystem.paLog(LOG_TAG, "bindPreview - Exception: " + e.getMessage());
        }
    }

    /**
     * Black bar as tall as the action bar, holding the title and the cancel button.
     */
    private Toolbar createCustomToolbar(Activity activity) {

        Toolbar toolbar = new Toolbar(activity);
        toolbar.setId(TOOL_BAR_ID);
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight());
        rLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
        toolbar.setBackgroundColor(Color.BLACK);
        toolbar.addView(createToolbarTitle(activity));
        Button cancelButton = createCustomButton(activity);
        toolbar.addView(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // User clicked on cancel - Handle cancel
                PASystem.paLog(LOG_TAG, "Cancelled pressed by user!");
                // Set before notifying, so a capture still waiting on its delay sees the flag and
                // skips the picture.
                isCancelled = true;
                if(cameraInterfaceDelegate != null) {
                    cameraInterfaceDelegate.didClickCancel(documentType, documentPosition);
                } else {
                    removeCameraView();
                }
            }
        });
        toolbar.setLayoutParams(rLayoutParams);
        toolbar.setVisibility(View.VISIBLE);
        return toolbar;
    }

    /**
     * Example: type "ScanCard" and position "front" give "Position front of your card to scan it";
     * any other type uses "document". The caption sits under the toolbar and is as tall as the
     * action bar.
     */
    private TextView createCaptionMessage(Activity activity) {

        TextView captionMessage = new TextView(activity);
        try {
            String documentCaption = "document";
            if(documentType.compareToIgnoreCase("scancard") == 0) {
                documentCaption = "card";
            }
            String messageText = "Position " + documentPosition + " of your " + documentCaption + " to scan it";
            RelativeLayout.LayoutParams captionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight());
            captionParams.addRule(RelativeLayout.BELOW, TOOL_BAR_ID);
            captionMessage.setGravity(Gravity.CENTER);
            captionMessage.setTypeface(Typeface.SANS_SERIF);
            captionMessage.setLayoutParams(captionParams);
            captionMessage.setBackgroundColor(Color.TRANSPARENT);
            captionMessage.setTextSize(16);
            captionMessage.setText(messageText);
            captionMessage.setTextColor(Color.WHITE);
        } catch (Exception e) {
            PASystem.paLog(LOG_TAG, "createCaptionMessage - Exception: " + e.getMessage());
        }
        return captionMessage;
    }

    /**
     * Public teardown, posted to the main looper so it can be called from any thread. Each field
     * is checked for null, so a second call finds nothing left to release. Before any capturePhoto
     * the activity is null, and the call only logs the exception.
     */
    public void removeCameraView() {

        try {
            Log.d(LOG_TAG, "removeCameraView - CALLED");
            Handler handler = new Handler(parentActivity.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if(cameraProvider != null) {
                        cameraProvider.unbindAll();
                        cameraProvider = null;
                    }

                    if(imageCapture != null) {
                        imageCapture = null;
                    }

                    if(cameraProviderFuture != null) {
                        cameraProviderFuture = null;
                    }

                    if(previewView != null) {
                        previewView = null;
                    }

                    if(customView != null) {

                        customView.setVisibility(View.GONE);
                        ((ViewGroup) parentActivity.findViewById(android.R.id.content)).removeView(customView);
                        customView = null;
                    }
                }
            });
        } catch (Exception ex) {
            PASystem.paLog(LOG_TAG, "removePlaidView - Exception :" + ex.toString());
        }
    }

    /**
     * 84 by 84 px button pinned to the end of the toolbar, showing the system cancel icon. It
     * falls back to the text "X" if the drawable is missing or a NullPointerException occurs.
     */
    private Button createCustomButton(Activity activity) {

        Button button = new Button(activity);
        try {
            Toolbar.LayoutParams lparams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.width = 84;
            lparams.height = 84;
            lparams.gravity = Gravity.END;
            button.setTypeface(Typeface.SANS_SERIF);
            button.setLayoutParams(lparams);
            button.setBackgroundColor(Color.BLACK);
            Drawable cancelButtonImage = button.getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            if (cancelButtonImage != null) {

                button.setCompoundDrawablesWithIntrinsicBounds(cancelButtonImage, null, null, null);
            } else {
                button.setText("X");
                button.setTextSize(20);
                button.setBackgroundColor(Color.BLACK);
            }
        } catch (NullPointerException npe) {
            PASystem.paLog(LOG_TAG, "Exception createCustomButton" + npe.toString());
            // Fall back to a plain text button
            button.setText("X");
            button.setTextSize(18);
            button.setTextColor(Color.parseColor("#FFFFFF"));
        }
        return button;
    }

    /**
     * Title centred across the toolbar: "Scan Card" for the "scancard" type, "Scan Document"
     * otherwise.
     */
    private TextView createToolbarTitle(Activity activity) {

        TextView title = new TextView(activity);
        try {
            String textToSet = "Scan Document";
            if (documentType.compareToIgnoreCase("scancard") == 0) {
                textToSet = "Scan Card";
            }

            Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            title.setGravity(Gravity.CENTER);
            title.setTypeface(Typeface.SANS_SERIF);
            title.setLayoutParams(params);
            title.setBackgroundColor(Color.BLACK);
            title.setTextSize(18);
            title.setText(textToSet);
            title.setTextColor(Color.WHITE);
        } catch (Exception ex) {
            PASystem.paLog("createToolbarTitle", "Exception: " + ex.getMessage());
        }
        return title;
    }

    /**
     * Uses the support action bar's measured height. If it is 0, for example before layout, it
     * resolves the theme's actionBarSize into pixels, and stays 0 if the attribute is not found. A
     * missing support action bar raises a NullPointerException, and 105 px is used instead.
     */
    private int getActionBarHeight() {

        int actionBardHeight;
		try {
            actionBardHeight = ((AppCompatActivity) parentActivity).getSupportActionBar().getHeight();
            if (actionBardHeight == 0) {
                TypedValue tv = new TypedValue();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (parentActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                        actionBardHeight = TypedValue.complexToDimensionPixelSize(tv.data, parentActivity.getResources().getDisplayMetrics());
                }
            }
        } catch (NullPointerException npe) {
            PASystem.paLog(LOG_TAG, "Exception bar height" + npe.getMessage());
            actionBardHeight = 105;
        }
        return actionBardHeight;
    }

    /**
     * Schedules one capture 5000 ms later on the main looper, giving the asynchronous binding time
     * to finish. Success, failure and cancellation are only decided when the delayed runnable
     * runs.
     */
    public void takePhoto() {

        try {
            Handler handlerRQ = new Handler(Looper.getMainLooper());
            handlerRQ.postDelayed(new Runnable() {
                @Override
                public void run() {

                        // A null imageCapture means binding never completed; a set flag means the
                        // user already cancelled.
                        if((imageCapture != null) && (isCancelled == false)) {

                            imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {
                                @Override
                                public void onCaptureSuccess(ImageProxy image) {

                                    try {
                                        // Copies plane 0 in full: rewind resets the read position
                                        // to 0 and limit gives the byte count. BitmapFactory
                                        // expects encoded image bytes such as JPEG, not raw pixel
                                        // planes.
                                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                                        if(buffer == null) {
                                            return;
                                        }
                                        buffer.rewind();
                                        byte[] bytes = new byte[buffer.limit()];
                                        buffer.get(bytes, 0, bytes.length);
                                        //Convert bytes to a Bitmap
                                        Bitmap bitmapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);

                                        // The base implementation closes the ImageProxy; the bytes
                                        // were copied first, so the bitmap no longer needs the
                                        // image.
                                        super.onCaptureSuccess(image);
                                        if(bitmapImage != null) {

                                            // Rotate this bitmap
                                            Bitmap rotatedBmpImage = rotateImage(bitmapImage, 90);
                                            if(rotatedBmpImage != null) {

                                                // The delegate receives the photo on the PASystem
                                                // handler. Teardown is then posted to the main
                                                // looper, where removeCameraView posts its own work
                                                // as well.
                                                parentSystemInstance.threadHandlerRQ().post(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        PASystem.paLog(LOG_TAG, "takePhoto - FIRING didFinishTakingPhoto!");
                                                        cameraInterfaceDelegate.didFinishTakingPhoto(rotatedBmpImage, documentType, documentPosition);
                                                        Handler mHandler = new Handler(Looper.getMainLooper());
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                // Remove the preview view
                                                                removeCameraView();
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    } catch (RuntimeException rex) {
                                        PASystem.paLog(LOG_TAG, "takePhoto - Exception: " + rex.getMessage());
                                    }
                                }

                                @Override
                                public void onError(ImageCaptureException exception) {
                                    // Runs on the capture executor; the error goes to the delegate
                                    // and the overlay is removed.
                                    super.onError(exception);
                                    PASystem.paLog(LOG_TAG, "takePhoto - Exception: " + exception.getMessage());
                                    cameraInterfaceDelegate.didFailWithError(exception.getMessage(), documentType, documentPosition);
                                    removeCameraView();
                                }
                            });
                        } else {
                            // No callback here, because the cancel button already reported the
                            // cancellation.
                            if(isCancelled == true) {
                                PASystem.paLog(LOG_TAG, "Cancelled by user - ignoring image capture!");
                            } else {
                                // The provider or binding did not finish within the delay, or
                                // setup failed earlier.
                                cameraInterfaceDelegate.didFailWithError("Camera not ready", documentType, documentPosition);
                                removeCameraView();
                            }
                        }
                    }
                }, 5000);

    } catch (RuntimeException rex) {
        PASystem.paLog(LOG_TAG, "takePhoto - Exception: " + rex.getMessage());
    }
}

    /**
     * Returns a new bitmap rotated by angle degrees, clockwise for positive values, with filtering
     * enabled. The source is left as is. Returns null for a null source or when creation throws.
     */
    Bitmap rotateImage(Bitmap source, int angle) {

        if(source == null) {
            return null;
        }
        Bitmap bitmapImage = null;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmapImage = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (Exception ex) {
            Log.d(LOG_TAG, "rotateImage - Exception: " + ex.getMessage());
        }
        return bitmapImage;
    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it starts the
     * system request and returns false right away; the user's answer reaches the activity later
     * with PERMISSION_SEND_CAMERA_RQ. The rationale check only adds a log line.
     */
    public boolean checkForPermissions() {

        try {

            if (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, Manifest.permission.CAMERA)) {
                    PASystem.paLog(LOG_TAG, "Permission denied earlier - Ask again");
                }
                String[] params = {Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(parentActivity, params, PERMISSION_SEND_CAMERA_RQ);
            } else {
                return true;
            }
        } catch (Exception ex) {
            PASystem.paLog(LOG_TAG, "checkForPermissions Exception: " + ex.getMessage());
        }
        return false;
    }
}
