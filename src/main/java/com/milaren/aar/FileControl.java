/*
 * Saves a PDF, received as a Base64 string in a JSON message, by doing the work on the thread
 * behind PASystem's threadHandlerRQ; success is reported through FileControlInterface.
 * checkForPermissions is asked first. When write permission still has to be requested, the message
 * is kept in fileDetailsMessageObj so the no-argument SaveBase64File can replay it later. Folder
 * and file names from the message are compared as canonical paths, so the written file stays
 * inside its target folder.
 */
package com.milaren.aar;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a Base64-encoded PDF from a JSON message into Downloads/Milaren/<folder> on external
 * storage.
 */
public class FileControl {
    private final static String LOG_TAG = "FileControl";
    /**
     * Request code given to ActivityCompat.requestPermissions, so the grant result reaches the
     * activity's onRequestPermissionsResult under this code.
     */
    public final static int PERMISSION_FILE_STORAGE_RQ = 600;

    private Activity parentActivity = null;
    private PASystem parentSystemInstance = null;
    /**
     * Holds the message deferred while permission was pending. A later save does not clear it, so
     * calling SaveBase64File() again writes the same file again.
     */
    private JSONObject fileDetailsMessageObj;

    public interface FileControlInterface {
        void didFinishSavingFile(String msg);
        void didFailWithError(String errMsg);
    }
    /**
     * Must be set before saving, since the success path and the no-argument overload call it
     * without a null check.
     */
    public FileControlInterface delegate;

    public FileControl(Activity activity, PASystem paSystemInstance) {
        parentActivity = activity;
        parentSystemInstance = paSystemInstance;
    }

    /**
     * Replays the stored message; if none is stored, it reports failure through the delegate at
     * once.
     */
    public void SaveBase64File(){
        if(fileDetailsMessageObj != null){
            SaveBase64File(fileDetailsMessageObj);
        }else{
            Log.d(LOG_TAG, "File details message is empty");
            delegate.didFailWithError("File details message is empty");
        }
    }

    /**
     * Expects a "detail" object with string fields fileName, folderName and pdf. A missing field,
     * a pdf that is not Base64 or a write error is only logged, and an empty pdf writes nothing;
     * no delegate method is called in those cases.
     */
    public void SaveBase64File(JSONObject messageObj) {
        try{
            // The outer try covers only the posting; errors during the file work are handled
            // inside run.
            parentSystemInstance.threadHandlerRQ().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject message = messageObj.getJSONObject("detail");

                        String fileName = message.getString("fileName");
                        if(fileName.isEmpty()){
                            fileName = "pam";
                        }
                        // Spaces become hyphens, so "my report.pdf" is saved as "my-report.pdf";
                        // no extension is added.
                        fileName = fileName.replaceAll(" ", "-");

                        String folderName = message.getString("folderName");
                        if(folderName.isEmpty()){
                            folderName = "pam_sdk";
                        }

                        String txtPDFContent = message.getString("pdf");
                        if(!txtPDFContent.isEmpty()){
                            // Returns without any delegate call while permission is being
                            // requested.
                            if(!checkForPermissions()){
                                fileDetailsMessageObj = messageObj;
                                return;
                            }

                            byte[] contentBytes  = Base64.decode(txtPDFContent, Base64.DEFAULT);

                            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            // The leading "/" in these child paths still resolves under
                            // downloadDirectory, because File appends the child to the parent.
                            File baseDirectory = new File(downloadDirectory, "/Milaren");
                            File file = new File(downloadDirectory, "/Milaren/"+ folderName);
                            // folderName may contain separators, and the canonical check keeps
                            // "../x" from leaving Milaren. A name that resolves to Milaren
                            // itself is allowed.
                            if(!isWithinDirectory(baseDirectory, file, true)){
                                throw new IOException("Invalid folder name: " + folderName);
                            }

                            if(!file.exists()){
                                file.mkdirs();
                            }

                            File newPDF = new File(file, fileName);
                            // allowSame is false here, so a name that resolves to the folder
                            // itself, such as ".", is rejected, as is one that leaves it.
                            if(!isWithinDirectory(file, newPDF, false)){
                                throw new IOException("Invalid file name: " + fileName);
                            }
                            // An existing file with the same name is replaced.
                            if(newPDF.exists ()) {
                                newPDF.delete();
                            }

                            newPDF.createNewFile();

                            // The stream is closed even if write throws, and that IOException is
                            // then handled below.
                            try (FileOutputStream fos = new FileOutputStream(newPDF)) {
                                fos.write(contentBytes);
                            }
                            String msg = "File saved successfully in Folder: "+file.toString()+"/"+fileName;
                            // Runs on the handler thread, not the main thread.
                            delegate.didFinishSavingFile(msg);
                            PASystem.paLog(LOG_TAG, msg);
                        }
                    }catch (IOException fileWriterException) {
                        PASystem.paLog(LOG_TAG, "FileWriter Exception: " + fileWriterException.getMessage());
                    } catch (JSONException e) {
                        PASystem.paLog(LOG_TAG, "Json parsing Exception: " + e.getMessage());
                    } catch (IllegalArgumentException e) {
                        PASystem.paLog(LOG_TAG, "Base64 decoding Exception: " + e.getMessage());
                    }
                }
            });
        }
        catch (Exception e)
        {
            PASystem.paLog(LOG_TAG,"Exception: " + e.getMessage());
        }
    }

    /**
     * The separator is appended before the prefix test so that a sibling such as "Milaren2" does
     * not count as inside "Milaren".
     */
    private static boolean isWithinDirectory(File directory, File candidate, boolean allowSame) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison.
        String directoryPath = directory.getCanonicalPath();
        String candidatePath = candidate.getCanonicalPath();
        if (allowSame && candidatePath.equals(directoryPath)) {
            return true;
        }
        return candidatePath.startsWith(directoryPath + File.separator);
    }

    /**
     * Returns true without asking on API 29 and above and below 23. On 23 to 28, when
     * WRITE_EXTERNAL_STORAGE is not granted, it posts the request to the main looper and returns
     * false at once, before the user answers.
     */
    public boolean checkForPermissions() {
        if (Build.VERSION.SDK_INT >= 29) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(parentActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // The rationale case is only logged; the request is made either way.
                if (ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.d(LOG_TAG, "Permission denied earlier - Ask again");
                }

                Handler aHandler = new Handler(parentActivity.getMainLooper());
                aHandler.post(new Runnable() {
                    public void run() {
                        ActivityCompat.requestPermissions(parentActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_FILE_STORAGE_RQ);
                    }
                });

                return false;
            } else {
                PASystem.paLog("Storage Permission", "Permission is granted");
                return true;
            }
        } else { // permission is automatically granted on sdk<23 upon installation
            PASystem.paLog("Storage Permission", "Permission is granted");
            return true;
        }
    }
}
