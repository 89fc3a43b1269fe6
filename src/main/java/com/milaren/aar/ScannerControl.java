/*
 * Runs a capture-and-scan flow. startScan records the document type and orientation, then asks
 * CameraControl to take a photo. The camera callbacks route the photo by the stored type: card
 * scans go to CreditcardControl for field recognition, document scans and plain captures go
 * straight to scannerInterfaceDelegate. Every callback from both controls is reposted through
 * parentSystemInstance.threadHandlerRQ() before it reaches the delegate. scannerInterfaceDelegate
 * must be set before any callback runs, since the posted runnables call it without a null check.
 */
package com.milaren.aar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class ScannerControl {
    /**
     * Each method here is invoked from a runnable posted to the PASystem handler, not directly
     * from the camera or card control.
     */
    public interface ScannerControlInterface {
        void didFailWithError(String message, String docType, String position);

        void didClickCancel(String docType, String position);

        void didFinishCapturingPhoto(Bitmap bitmapImage, String docType, String position);

        /**
         * The scanner always passes a new, empty JSONObject as controlInfoObj for document scans.
         */
        void didFinishScanDocument(JSONObject controlInfoObj, Bitmap bitmapImage, String docType, String position);

        void didFinishScanCard(Map<String, String> controlInfoObj, Bitmap bitmapImage, String docType, String position);
    }
    private final static String LOG_TAG = "ScannerControl";
    public ScannerControlInterface scannerInterfaceDelegate;
    private Activity parentActivity;
    private PASystem parentSystemInstance;
    private CameraControl cameraControlInstance;
    private CreditcardControl creditcardInstance;

    /**
     * Empty until the first successful startScan; the photo callback routes on this field, not on
     * the docType argument it receives.
     */
    private String documentType = "";
    private String documentPosition = "";
    private boolean isCancelled = false;

    /**
     * The callback objects are wired once here, so the same CameraControl and CreditcardControl
     * instances serve every later scan.
     */
    public ScannerControl(PASystem iPASystemInstance) {
        parentSystemInstance = iPASystemInstance;
        cameraControlInstance = new CameraControl(iPASystemInstance);
        cameraControlInstance.cameraInterfaceDelegate = onCamerControlCallback();
        creditcardInstance = new CreditcardControl();
        creditcardInstance.creditcardInterfaceDelegate = onCreditcardControlCallback();
    }

    /**
     * A null activity returns before the fields change, so a later callback would still see the
     * previous scan's type and orientation.
     */
    void startScan(String docType, String orientation, Activity iActivity) {
        try {
            this.isCancelled = false;
            if(iActivity == null) {
                Log.d(LOG_TAG, "Parent activity - not set");
                return;
            }
            // The fields are stored before capturePhoto so the photo callback can read them.
            parentActivity = iActivity;
            documentType = docType;
            documentPosition = orientation;
            cameraControlInstance.capturePhoto(docType, orientation, iActivity);
        }catch(Exception exp) {
            Log.d(LOG_TAG, "startScan - Exception: " + exp.getMessage());
        }
    }

    public CameraControl.CameraControlInterface onCamerControlCallback() {
        return new CameraControl.CameraControlInterface() {
            @Override
            public void didFailWithError(String message, String docType, String position) {
                parentSystemInstance.threadHandlerRQ().post(new Runnable() {
                    @Override
                    public void run() {
                        scannerInterfaceDelegate.didFailWithError(message, docType, position);
                    }
                });
            }

            @Override
            public void didClickCancel(String docType, String position) {
            parentSystemInstance.threadHandlerRQ().post(new Runnable() {
                    @Override
                    public void run() {
                        // The camera view is removed before the delegate hears of the cancel.
                        cameraControlInstance.removeCameraView();
                        scannerInterfaceDelegate.didClickCancel(docType, position);
                    }});
            }

            @Override
            public void didFinishTakingPhoto(Bitmap bitmapImage, String docType, String position) {
                parentSystemInstance.threadHandlerRQ().post(new Runnable() {
                    @Override
                    public void run() {
                        // The match ignores case, so any casing of PACommands.ScanCard's string
                        // takes the recognition path. The result returns later through
                        // didFinishRecognization in onCreditcardControlCallback.
                        if (documentType.equalsIgnoreCase(PACommands.ScanCard.toString())) {
                            // Passes the stored type and orientation rather than this callback's
                            // docType and position arguments.
                            creditcardInstance.getCreditcardFields(documentType, documentPosition, bitmapImage);
                        } else if (documentType.equalsIgnoreCase(PACommands.ScanDocument.toString())) {
                            scannerInterfaceDelegate.didFinishScanDocument(new JSONObject(),bitmapImage, docType, position);
                        } else {
                            // Any type that is neither a card nor a document scan, including the
                            // initial empty string, gets only the raw bitmap.
                            scannerInterfaceDelegate.didFinishCapturingPhoto(bitmapImage, docType, position);
                        }
                    }
                });
            }
        };
    }

    /**
     * Relays card recognition results and errors to the delegate, again through the PASystem
     * handler.
     */
    public CreditcardControl.CreditcardControlInterface onCreditcardControlCallback() {
        return new CreditcardControl.CreditcardControlInterface() {
            @Override
            public void didFailWithError(String message, String docType, String position) {
                parentSystemInstance.threadHandlerRQ().post(new Runnable() {
                    @Override
                    public void run() {
                        scannerInterfaceDelegate.didFailWithError(message, docType, position);
                    }
                });
            }

            @Override
            public void didFinishRecognization(Map<String, String> infoObj, Bitmap capturedImage, String docType, String position) {
                parentSystemInstance.threadHandlerRQ().post(new Runnable() {
                    @Override
                    public void run() {
                        scannerInterfaceDelegate.didFinishScanCard(infoObj, capturedImage, docType, position);
                    }
                });
            }
        };
    }

    /**
     * Both getters return the values from the latest startScan call that had a non-null activity.
     */
    public String getDocumentScanType(){
        return this.documentType;
    }
    public String getDocumentOrientation(){
        return this.documentPosition;
    }

}
