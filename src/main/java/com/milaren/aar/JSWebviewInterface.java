/*
 * Connects a web application running in a WebView to native Android features. The page calls
 * postMessage with JSON text whose "value" names an action, and replies go back as DOM
 * CustomEvents whose "detail" carries the result. Each message makes two 150 ms hops on a
 * single-thread request executor before processCommand routes it to a control object or helper.
 * Results return through callback objects to sendDataToAngular, which waits 50 ms on a second
 * executor and then runs evaluateJavascript on the main thread. Static state (latest instance,
 * latest activity, FCM token, logging flag) lets static notification entry points reach the page.
 * The host activity must forward intents, permission results and activity results, and
 * unInitialize runs when the tracked activity closes.
 */
package com.milaren.aar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.milaren.aar.Contacts.ContactManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Application but is built directly with an activity. Every constructor stores itself in
 * the static currentInstance, so the most recently built object is the one the static notification
 * methods send through.
 */
public class JSWebviewInterface extends Application {

    public static final String PAM_VERSION = "2.1.3";
    /**
     * Name of the SharedPreferences file that holds the "fcm_token" entry. save2SharedPreferences
     * writes it and getFcmToken reads it back.
     */
    public static final String PAM_PREFS_NAME = "com.milaren.aar.pam_prefs";

    /**
     * Alias of the contact manager's picker request code. onActivityResult matches it to hand the
     * picked contact back to cManager.
     */
    private static final int CONTACT_PICKER_RESULT = ContactManager.CONTACT_PICKER_RESULT;
    private static final String LOG_TAG = "JSWebviewInterface";
    /**
     * Static, so the isDebug flag of the most recently built instance turns paLog output on or off
     * for every instance and for all static methods.
     */
    private static boolean loggingEnabled;

    /**
     * Activity used to start intents, show toasts and build the sharing and file controls.
     * SetTargetWithWebview can replace it, but controls already built in setupData keep the
     * activity they were given.
     */
    private Activity context;
    /**
     * Static copy of the latest non-null activity, set by the constructor and by
     * DidReceiveRegistrationTokenFcmNotification. Static code reaches SharedPreferences through
     * it, and writeToFile opens its private log file with it.
     */
    private static Activity currentContext;
    /**
     * Target of evaluateJavascript in sendDataToAngular; while it is null, events are dropped with
     * a log line. The callbacks' getActivity methods fall back to context in that case.
     */
    private WebView milarenWebview;  //holds client webview object

    /**
     * Null until the delayed task in registerActivityTracker runs, about 150 ms after
     * construction.
     */
    private ActivityLifecycleTracker activityTrackerInstance;

    //FCM token related
    private boolean fcmTokenSaved = false;
     /**
      * Token kept in memory across instances. getFcmToken prefers it and reads the "fcm_token"
      * preference only when it is null or empty.
      */
     private static String fcmToken;

    /**
     * True while a GPSTracker request is pending. CheckForLocation sets it and the tracker
     * callbacks clear it, so an overlapping request gets the last known location instead of
     * starting a second tracker.
     */
    private boolean checkGPS = false;

    /**
     * Replaced on each new location request, and stopped by unInitialize.
     */
    private GPSTracker gpsInstance;
    /**
     * fileControlInstance and socialSharingInstance are built in setupData with context. The
     * plaid, camera, scanner and wallet controls are built in the constructor, and
     * browserTabInstance is rebuilt on each openBrowserTab call.
     */
    private FileControl fileControlInstance;
    private SocialSharingControl socialSharingInstance;
    private PlaidWebviewControl plaidWebviewInstance;
    private CameraControl cameraControlInstance;
    private ScannerControl scannerControlInstance;
    private PushToWalletControl push2WalletInstance;
    private BrowserTabControl browserTabInstance;

    // Contact manager used to search the user's contacts
    ContactManager cManager;

    private ScheduledExecutorService executorServiceRQ; //Used for receiving requests from the Milaren web application
    private ScheduledExecutorService executorServiceRS; //Used for notifying the Milaren web application with an event or response

    private String userID = "";
    /**
     * Set by every constructor. The static notification handlers dereference it, so an instance
     * must be built before they are called.
     */
    private static JSWebviewInterface currentInstance;
    /**
     * Guards setupData so the tracker and the sharing and file controls are created once per
     * instance.
     */
    private boolean isInitialized = false;
    /**
     * Shared helper passed to the plaid, camera, scanner and file controls. Scans, settings
     * replies, device info, location and user-info work run on the handler from its
     * threadHandlerRQ(), and unInitialize shuts it down.
     */
    private PASystem systemInstance;

    // Keys of the action and of its details in messages exchanged with the web application
    public static final String KEY_PERFORM_ACTION = "value";
    public static final String KEY_PERFORM_ACTION_DETAIL = "detail";

    public CreditcardControl creditcardInstance = new CreditcardControl();

    /**
     * Only records this object as currentInstance. systemInstance, the executors and the controls
     * stay null, so commands and events need one of the Activity constructors.
     */
    public JSWebviewInterface() {
        currentInstance = this;
    }

    /**
     * Order matters: systemInstance is built before the controls that take it, and callbacks are
     * attached before any scan or wallet request can arrive. setupData runs last because it needs
     * both context and systemInstance.threadHandlerRQ(). The request executor is created here; the
     * response executor is created on first use.
     */
    public JSWebviewInterface(Activity ctx, boolean isDebug) {
        currentInstance = this;

        context = ctx;
        // setCurrentContext is static, so this call only updates the shared field, and a null
        // activity leaves the earlier one in place.
        this.setCurrentContext(ctx);
        loggingEnabled = isDebug;

        systemInstance = new PASystem();

        //Start: New initializations

        //Initialize plaid
        plaidWebviewInstance = new PlaidWebviewControl(systemInstance);

        //Initialize camera
        cameraControlInstance = new CameraControl(systemInstance);
        cameraControlInstance.cameraInterfaceDelegate = onCamerControlCallback();

        //Initialize scanner. Scan card and document
        scannerControlInstance = new ScannerControl(systemInstance);
        scannerControlInstance.scannerInterfaceDelegate = onScannerControlCallback();

        //Push to wallet, see onPushToWalletControlCallback for usage
        push2WalletInstance = new PushToWalletControl();
        push2WalletInstance.callbackContext = onPushToWalletControlCallback();

        executorServiceRQ = Executors.newSingleThreadScheduledExecutor();
        setupData();
    }

    /**
     * Returns the most recently constructed instance, or null when none has been built.
     */
    public static JSWebviewInterface getJSWebviewInterfaceInstance() {
        return currentInstance;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * The webview is stored only after the delegated constructor finishes, so setupData runs with
     * milarenWebview still null.
     */
    public JSWebviewInterface(Activity ctx, WebView clientWebview) {
        this(ctx, PASystem.isDebugMode());
        milarenWebview = clientWebview;
    }

    /*
    * This function returns a reference to the client webview.
    * */
    public WebView getMilarenWebview() {
        return milarenWebview;
    }

    /*
    * Use this method to set the context & clientwebview at any point
    * */
    public void SetTargetWithWebview(Activity ctx, WebView clientWebview) {
        // Only the two instance fields change. currentContext keeps its earlier value, and the
        // sharing and file controls keep the activity they were created with.
        context = ctx;
        milarenWebview = clientWebview;
    }

    /*
     * Use this method to set the clientwebview at any point
     * */
    public void SetClientWebview(WebView clientWebview) {
        milarenWebview = clientWebview;
    }

    /*
     * Returns the executor used to queue commands sent from the javascript portion of the main application project.
     * */
    private synchronized ScheduledExecutorService executorServiceRQ() {
        // Synchronized lazy creation, so callers racing after unInitialize share one new executor
        // instead of each building their own.
        if (executorServiceRQ == null) {
            executorServiceRQ = Executors.newSingleThreadScheduledExecutor();
        }

        return executorServiceRQ;
    }

    /*
     * Returns the executor used to send events and responses to the web application.
     * */
    private synchronized ScheduledExecutorService executorServiceRS() {
        // Created on the first send rather than in the constructor. unInitialize nulls it, so the
        // next send builds a fresh one.
        if (executorServiceRS == null) {
            executorServiceRS = Executors.newSingleThreadScheduledExecutor();
        }

        return executorServiceRS;
    }

    /*
     * Use this method to queue a command sent from the javascript portion of the main application project.
     * */
    @JavascriptInterface
    public void postMessage(final String actionData) {
        // JavascriptInterface methods are called on a WebView background thread, not the main
        // thread, so the work moves to the single request thread. After 150 ms it hands off to
        // ProcessWebviewMessage, which queues another 150 ms hop. A command reaches processCommand
        // about 300 ms after the call, and commands run one at a time in the order they were
        // posted.
        try {
            executorServiceRQ().schedule(new Runnable() {
                                             @Override
                                             public void run() {
                                                 paLog(LOG_TAG, "POST! Message: " + actionData);
                                                 ProcessWebviewMessage(actionData);
                                             }
                                         },
                    150L, TimeUnit.MILLISECONDS);
        }catch(Exception ex) {
            // Scheduling can be rejected, for example by an executor shut down in unInitialize but
            // not yet nulled; the message is then only logged and dropped.
            paLog("postMessage", "Exception: " + ex.getMessage());
        }
    }

    /*
    * Use this method to queue a command sent from the javascript portion of the main application project.
    * */
    public void ProcessWebviewMessage(final String data) {
        // Public entry for native callers too. It uses the same request executor, so commands from
        // here and from postMessage keep their scheduling order.
        try {
            executorServiceRQ().schedule(new Runnable() {
                                             @Override
                                             public void run() {
                                                 processCommand(data);
                                             }
                                         },
                    150L, TimeUnit.MILLISECONDS);
        }catch(Exception ex) {
            paLog("postMessage", "Exception: " + ex.getMessage());
        }
    }

    /*
    * Process commands from the Milaren web application.
    * */
    private void processCommand(String data) {
        // Expects a JSON object whose "value" equals one PACommands constant's toString(). For
        // example, a TelCal message whose "detail" is {"number":"5551234"} dials that number. A
        // missing "value" or a missing required field makes a JSON getter throw; the catch logs it
        // and the command is dropped. Unknown actions are only logged.
        try {
            // Empty text, or text that systemInstance.isValidJson rejects, is logged and skipped
            // without parsing.
            if (!TextUtils.isEmpty(data) && systemInstance.isValidJson(data)) {
                JSONObject payloadData = new JSONObject(data);
                String perform = payloadData.getString(KEY_PERFORM_ACTION);
                paLog(LOG_TAG, "ProcessWebviewMessage: message received from web app: " + perform);

                if (!TextUtils.isEmpty(perform) && PACommands.GetGPS.toString().equals(perform)) {
                    GetGPSCoordinates();
                } else if (PACommands.GetContacts.toString().equals(perform)) {
                    GetContacts();
                } else if ( PACommands.ScanDocument.toString().equals(perform) || PACommands.ScanCard.toString().equals(perform)) {
                    paLog(LOG_TAG, "Scan details: " + payloadData);
                    // Card scans always use "front". For a document scan, a non-empty detail
                    // object gives "back" only when it has a "back" key. An empty or absent detail
                    // falls through to reading "detail" as a string, so {"detail":"back"} passes
                    // "back" straight through.
                    String orientation = "front";
                    if (PACommands.ScanDocument.toString().equals(perform)) {
                        JSONObject details = (payloadData.has("detail")) ? PASystem.paGetJSONObject(payloadData,"detail") : new JSONObject();
                        if(details.length() > 0) {
                            if(details.has("back")) {
                                orientation = "back";
                            }
                        }else {
                            String side = PASystem.getStringFromJSONObject(payloadData, "detail");
                            orientation = side;
                        }
                    }

                    // The action name travels with the request, so the scanner callback answers
                    // under the same event name it came from.
                    startDocumentScan(perform, orientation);

                } else if (PACommands.GetAPPSetting.toString().equals(perform)) {
                    getAppSettings(payloadData);
                } else if (PACommands.SendCurrentUserInfoToApp.toString().equals(perform)) {
                    SaveCurrentUserInfo(payloadData);
                } else if (PACommands.GetFCMNotificationData.toString().equals(perform)) {
                    GetFCMNotificationData();
                } else if (PACommands.SendNativeAppVersion.toString().equals(perform)) {
                    paLog(LOG_TAG, "SendNativeAppVersion - Called");
                    SendNativeAppVersion();
                } else if (PACommands.TelCal.toString().equals(perform)) {
                    // getJSONObject and getString throw when "detail" or "number" is missing,
                    // which ends the command in the JSONException catch.
                    JSONObject telephoneDetail = payloadData.getJSONObject("detail");
                    String phone = telephoneDetail.getString("number");
                    paLog(LOG_TAG, "dialCall phoneNumber: " + phone);
                    PASystem.dialCall(phone, context);
                } else if (PACommands.SaveBase64File.toString().equals(perform)) {
                    paLog(LOG_TAG, "SaveBase64File - Called");
                    // fileControlInstance and socialSharingInstance come from setupData during
                    // construction; if setupData failed, these calls meet a null field.
                    fileControlInstance.SaveBase64File(payloadData);
                } else if (PACommands.SocialSharing.toString().equals(perform)) {
                    paLog(LOG_TAG, "SocialSharing - Called");
                    socialSharingInstance.showShareSheet(payloadData);
                } else if (PACommands.OpenPlaid.toString().equals(perform)) {
                    paLog(LOG_TAG, "launchPlaid - Called");
                    launchPlaid(payloadData);
                } else if (PACommands.OpenExternalLink.toString().equals(perform)) {
                    // Here "detail" is a plain URL string rather than an object.
                    String externalLinkUrl = PASystem.getStringFromJSONObject(payloadData, "detail");
                    openExternal(externalLinkUrl);
                } else if (PACommands.PushWalletGetStatus.toString().equals(perform)) {
                    paLog(LOG_TAG, "pushwalletgetstatus - Called");
                    // Only launches the wallet app. The status reply comes later through the
                    // callback built in onPushToWalletControlCallback.
                    openWalletApp();
                } else {
                    paLog(LOG_TAG, "Action - Not Supported: " + perform);
                }
            } else {
                paLog(LOG_TAG, "ProcessWebviewMessage - No data received from client!");
            }
        }catch(JSONException ex) {
            paLog("ProcessWebviewMessage", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Runs on the main thread. mailto links go to the sharing control's email composer, http and
     * https links go to an in-app browser tab, and any other scheme or an empty url is ignored.
     * Uri.getScheme keeps the case it was given, so a link written with an upper-case "HTTPS"
     * scheme matches neither test and nothing opens.
     */
    private void openExternal(final String externalLinkUrl) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(externalLinkUrl)) {
                        paLog(LOG_TAG, "OpenExternalLink - url: " + externalLinkUrl);

                        Uri uri = Uri.parse(externalLinkUrl);
                        if (uri != null) {
                            if ("mailto".equals(uri.getScheme())) {
                                socialSharingInstance.sendEmail(externalLinkUrl);
                                return;
                            }

                            if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
                                openBrowserTab(externalLinkUrl);
                            }
                        }
                    }
                }
            };
            mainHandler.post(myRunnable);
        }catch (Exception e) {
            paLog(LOG_TAG, "openExternal Exception: " + e.getMessage());
        }
    }

    /* GetNativeAppUrlWithBaseURL(<String>URIWithBaseURl) : <String>URIWithNativeAppFlag
     * This method adds the isNativeApp=true flag to the query of the URL to indicate that this is a native app. This method will return the updated URI
     * <String>URIWithBaseURl: URI update by the developers.
     * <String>URIWithNativeAppFlag: URI updated by the method, with the flag added when the URI has a query
     * */
    public String GetNativeAppUrlWithBaseURL(String urlPath) {
        // A URL with a query gets the flag placed first: a path such as "/p?a=1" becomes
        // "/p?isNativeApp=true&a=1". A URL without a query comes back unchanged. So does one
        // ending in a bare "?", because String.split drops the trailing empty part.
        try {
            String[] strNativeURL = urlPath.split("\\?");

            if (strNativeURL.length > 1) {
                urlPath = strNativeURL[0] + "?isNativeApp=true&" + strNativeURL[1];
            }

            return urlPath;

        }catch(Exception ex) {
            paLog(LOG_TAG, "GetNativeAppUrlWithBaseURL Exception: " + ex.getMessage());
            return urlPath;
        }
    }

    /**
     * Returns true when the link was consumed. A redirect that plaidWebviewInstance recognizes is
     * handed to it on the main thread; otherwise handleApplink decides. A null uri, an
     * unrecognized link or any exception gives false.
     */
    public boolean ProcessOnNewIntent(final Uri linkUri ) {
        boolean xProcessedFlag = false;
        try {
            paLog(LOG_TAG, "ProcessOnNewIntent Called!");
            if(linkUri != null) {
                paLog(LOG_TAG, "ProcessOnNewIntent Called - linkUri: " + linkUri.toString());

                if(plaidWebviewInstance.isPlaidRedirectUri(linkUri.toString()) == true) { //Check for plaid
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            plaidWebviewInstance.handleRedirectUri (linkUri);   //Update the client webview with the new redirect uri
                        }
                    };
                    mainHandler.post(myRunnable);
                    xProcessedFlag = true;
                } else if (handleApplink(linkUri)) {
                    xProcessedFlag = true;
                }
            }else {
                paLog(LOG_TAG, "ProcessOnNewIntent - linkUri : Empty");
            }
        }catch(Exception ex) {
            paLog(LOG_TAG,"processOnNewIntent - Exception: " + ex.getMessage());
        }
        return  xProcessedFlag;
    };

    /**
     * Forwards a deep link only when its query has a "type" parameter equal, ignoring case, to
     * PASystem.MILAREN_DEEPLINK_TOKEN. The forwarded URI is rebuilt from scheme, host and path
     * alone, so the query is dropped. For example, host h, path "/a/b" and query
     * "type=<token>&x=1" are sent as {"detail":"<scheme>://h/a/b"} under the DeepLinkCall event. A
     * link without a host returns false.
     */
    public boolean handleApplink(Uri linkUri) {
        try {
            paLog(LOG_TAG, "handleApplink uri: " + linkUri.toString());
            String parsedValue = linkUri.toString();
            if (!TextUtils.isEmpty(parsedValue)) {
                Uri uri = Uri.parse(parsedValue);
                if (uri != null) {
                    String paramType = "";
                    String scheme = uri.getScheme();
                    // A missing scheme is filled in with https so the rebuilt URI is absolute.
                    if (TextUtils.isEmpty(scheme)) {
                        scheme = "https";
                    }

                    String authority = uri.getHost();
                    if (TextUtils.isEmpty(authority)) {
                        return false; // invalid deeplink
                    }

                    String pathSegment = uri.getPath();
                    if (TextUtils.isEmpty(pathSegment)) {
                        pathSegment = "";
                    }

                    // replace the first slash to remove empty element when splitting the path
                    pathSegment = pathSegment.replaceFirst("/", "");

                    // An absent "type" becomes "", so the comparison below works on a string
                    // instead of a null.
                    HashMap<String, String> paramMap = PASystem.parseUriQueryParams(uri);
                    paramType = (paramMap.containsKey("type")) ? paramMap.get("type") : "";

                    // deeplink to process and send to client side
                    if (paramType.compareToIgnoreCase(PASystem.MILAREN_DEEPLINK_TOKEN) == 0) {
                        String deeplinkToPass = "";
                        Uri.Builder builder = new Uri.Builder();
                        // appendEncodedPath puts its own "/" before the segment. The leading slash
                        // was removed above, which keeps the rebuilt path from starting with "//".
                        builder.scheme(scheme).encodedAuthority(authority).appendEncodedPath(pathSegment);

                        Uri deeplinkUri = builder.build();
                        // Wrapped as {"detail": uri} so it becomes event.detail on the JavaScript
                        // side.
                        deeplinkToPass = PASystem.addKeyValueInfo(new JSONObject(), KEY_PERFORM_ACTION_DETAIL, deeplinkUri.toString()).toString();
                        paLog(LOG_TAG, "final deeplink URI to send: " + deeplinkToPass);
                        if (!TextUtils.isEmpty(deeplinkToPass)) {
                            sendDataToAngular(PACommands.DeepLinkCall.toString(), deeplinkToPass);
                        }

                        return true;
                    } else {
                        paLog(LOG_TAG, "Not valid deeplink, missing token: " + linkUri);
                    }
                }
            }
        }catch(Exception ex) {
            paLog(LOG_TAG,"handleFirebaseDynamicLinks - Exception: " + ex.getMessage());
        }

        return false;
    }

    /***
     * Add for DeepLink processing.
     * Keeps only the first two path segments of the deeplink.
     * @param tokenToCheck
     * @return the token processed
     */
    public String getPathFromDeepLink(String tokenToCheck) {
        // Keeps the first two "/"-separated pieces: "a/b/c" gives "a/b" and "a" is returned as is.
        // A leading slash counts as an empty first piece, so "/a/b" gives "/a". Null or empty
        // input is returned unchanged.
        try {
            paLog(LOG_TAG, "getPathFromDeepLink path: " + tokenToCheck);
            if (TextUtils.isEmpty(tokenToCheck)) { // uri does not contain deeplink or token
                return tokenToCheck;
            }

            String[] dlDeeplinkArr = tokenToCheck.split("/");

            if (dlDeeplinkArr.length >= 2) { // deeplink is formatted in /token/token form
                tokenToCheck = String.format("%s/%s", dlDeeplinkArr[0], dlDeeplinkArr[1]);
            }
        }catch(Exception ex) {
            paLog(LOG_TAG,"getPathFromDeepLink - Exception: " + ex.getMessage());
        }

        return tokenToCheck;
    }

    /*
     * Returns the activity hosting the plugins, as tracked by the activity lifecycle tracker.
     * */
    public Activity PluginsActivity() {
        // activityTrackerInstance is created 150 ms after construction by registerActivityTracker,
        // so this must not be called before that task has run.
        return activityTrackerInstance.getContainerActivity();
    }


    /*
     * Send data to the client application (Angular side).
     * */
    private void sendDataToAngular(final String key, final String value) {
        // Builds one JavaScript statement that dispatches a CustomEvent named by key on window,
        // with value as the event's init dictionary. value must therefore be JSON object text, and
        // its "detail" member becomes event.detail. For example, key "K" with value
        // {"detail":{"ok":1}} runs: var evt = new
        // CustomEvent('K',{"detail":{"ok":1}});window.dispatchEvent(evt).
        try {
            // The 50 ms wait happens on the single response thread, so events leave in the order
            // they were sent. WebView methods must run on the main thread, which is why the script
            // takes a second hop through the main looper.
            executorServiceRS().schedule(new Runnable() {
                                             @Override
                                             public void run() {
                                                 Handler mainHandler = new Handler(Looper.getMainLooper());

                                                 Runnable myRunnable = new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         try {
                                                             String javascriptEvent = "var evt = new CustomEvent('" + key + "'," + value + ");window.dispatchEvent(evt)";
                                                             paLog("sendDataToAngular:", javascriptEvent);

                                                             // Checked when the script runs, not when it is sent,
                                                             // so a webview set after an event was queued still
                                                             // receives it.
                                                             if (milarenWebview !=  null) {
                                                                 //Use ValueCallback to get a string return from the JS side
                                                                 milarenWebview.evaluateJavascript(javascriptEvent, new ValueCallback<String>() {
                                                                     @Override
                                                                     public void onReceiveValue(String s) {
                                                                         paLog("status received:", s);
                                                                     }
                                                                 });
                                                             } else {
                                                                 Log.d("sendDataToAngular", "evaluateJavascript - milaren webview not set");
                                                             }

                                                         }catch (NullPointerException npex) {
                                                             Log.d("sendDataToAngular", "Exception: " + npex.getMessage());
                                                         }
                                                     }
                                                 };

                                                 mainHandler.post(myRunnable);
                                             }
                                         },
                    50L, TimeUnit.MILLISECONDS);
        }catch(Exception ex) {
            paLog("sendDataToAngular", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Posts the launch to the main thread because processCommand runs on the request executor.
     */
    private void openWalletApp() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                push2WalletInstance.launchWalletApp(context);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Callback given to push2WalletInstance in the constructor. success wraps the detail and emits
     * PushWalletGetStatus. error only logs the "result" field and casts the detail to JSONObject,
     * so an error detail of any other type throws ClassCastException.
     */
    private MyCallbackInterface onPushToWalletControlCallback() {
        MyCallbackInterface xCallbackInterface = new MyCallbackInterface() {
            @Override
            public void success(Object detail) {
                String response = formatPluginResultResponse(detail);
                if (!TextUtils.isEmpty(response)) {
                    paLog(LOG_TAG, "onPushToWalletControlCallback Success - Response sent!");
                    sendDataToAngular(PACommands.PushWalletGetStatus.toString(), response);
                }
            }

            @Override
            public void error(Object detail) {
                paLog(LOG_TAG, "onError: " + PASystem.getStringFromJSONObject((JSONObject)detail, "result"));
            }

            // Prefers the activity that owns the webview, and falls back to context when there is
            // no webview or no activity can be found from it. The GPS and contacts callbacks
            // repeat the same rule.
            @Override
            public Activity getActivity() {
                if(milarenWebview == null) {
                    return context;
                }
                return (PASystem.getActivityFromWebview(milarenWebview) == null) ? context : PASystem.getActivityFromWebview(milarenWebview);
            }
        };
        return  xCallbackInterface;
    }

    /**
     * Opening the in-app view is posted to the main thread with the request's "detail" object, and
     * the delegate is replaced on every call. Every outcome removes the view first and runs
     * cleanup 500 ms later on the main looper. Success and failure also emit OpenPlaid with the
     * wrapped detail; cancel sends nothing.
     */
    private void launchPlaid(final JSONObject detail) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                JSONObject plaidDetail = PASystem.paGetJSONObject(detail,"detail");
                plaidWebviewInstance.openInAppExternalLink(context, milarenWebview, plaidDetail);
            }
        };
        mainHandler.post(myRunnable);

        plaidWebviewInstance.plaidInterfaceDelegate = new PlaidWebviewControl.PlaidWebviewControlInterface() {
            @Override
            public void didLinkAccount(JSONObject detail) {  // Handle success case
                plaidWebviewInstance.removePlaidView();
                String responseString = formatPluginResultResponse(detail);
                // Removes the platform line separator from the JSON text before it is spliced into
                // the script in sendDataToAngular.
                responseString = responseString.replaceAll(System.lineSeparator(), "");


                Log.d("JSWebviewInterface", "didLinkAccount - Account Details: " + responseString);

                getJsonObjectFromString(responseString); //Check if the string is valid json

                if (!TextUtils.isEmpty(responseString)) {
                    sendDataToAngular(PACommands.OpenPlaid.toString(), responseString);
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        plaidWebviewInstance.cleanup();
                    }
                }, 500);

                Log.d("JSWebviewInterface", "Redirect url - LOADED!");
            }

            @Override
            public void didFailWithError(JSONObject detail) {  //Handle error case
                plaidWebviewInstance.removePlaidView();
                String responseString = formatPluginResultResponse(detail);

                Log.d("JSWebviewInterface", "didLinkAccount - errorDetails Details: " + responseString);

                if (!TextUtils.isEmpty(responseString)) {
                    sendDataToAngular(PACommands.OpenPlaid.toString(), responseString);
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        plaidWebviewInstance.cleanup();
                    }
                }, 500);
            }

            @Override
            public void didClickCancel() {
                plaidWebviewInstance.removePlaidView();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        plaidWebviewInstance.cleanup();
                    }
                }, 500);
            }
        };
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object, and logs the parse
     * error.
     */
    public JSONObject getJsonObjectFromString(String jsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            paLog("JSWebviewInterface", "isValidJson - Exception: " + e.getMessage());
        }

        return jsonObject;
    }

    /***
     * Get webview Navigation changes
     * @param navigationUrl
     * @return - Return true if we process the navigation, otherwise return false.
     */
    public Boolean processWebviewNavigationAction(String navigationUrl) {
        // Returns true when systemInstance lists the URL as one to handle natively; openExternal
        // then takes it. A null systemInstance, as after the no-argument constructor, gives false.
        paLog(LOG_TAG, "processWebviewNavigationAction url: " + navigationUrl);

        if (systemInstance != null && systemInstance.inNavigationActionList(navigationUrl)) {
            openExternal(navigationUrl);
            return true;
        }

        paLog("processNavigationAction", "Out");
        return false;
    }

    /**
     * Appends data exactly as given, with no separator added, to pamLog.txt in the app's private
     * files, opened through currentContext. With no activity recorded, nothing is written. Each
     * call gets its own one-thread executor, so the file I/O stays off the calling thread.
     */
    public void writeToFile(final String data) {
        // Append the data to the app's private log file.
        if (currentContext != null) {
            ExecutorService logWriter = Executors.newSingleThreadExecutor();
            logWriter.execute(new Runnable() {
                @Override
                public void run() {
                    // try-with-resources closes the writer, and with it the file stream, even when
                    // the write fails.
                    try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(currentContext.openFileOutput("pamLog.txt", Context.MODE_APPEND))) {
                        outputStreamWriter.write(data);
                    }
                    catch (IOException e) {
                        Log.d("Exception", "File write failed: " + e.toString());
                    }
                }
            });
            // The worker ends once the write is done.
            logWriter.shutdown();
        }
    }

    /***
     *
     * @param ctxActivity - Activity to list message
     * @param tokenFcmMessage - FCM registration token received
     */
    public static void DidReceiveRegistrationTokenFcmNotification(Activity ctxActivity, String tokenFcmMessage ) {
        // Records the activity first so save2SharedPreferences has a context when the token is
        // stored.
        paLog("TokenFcmNotification", "DeviceInfo FCM Token received");
        JSWebviewInterface.setCurrentContext(ctxActivity);
        DidReceiveRegistrationTokenFcmNotificationEX(tokenFcmMessage);
    };

    /***
     *
     * @param tokenFcmMessage - FCM registration token received
     */
    public static void DidReceiveRegistrationTokenFcmNotificationEX(String tokenFcmMessage ) {
        // An empty token changes nothing, and a null one throws on isEmpty, so callers must pass
        // the token text. The token is kept in the static field even when currentContext is null
        // and nothing is persisted.
        paLog("FCMNotificationEX", "DeviceInfo FCM Token received");
        if (!tokenFcmMessage.isEmpty()) {
            fcmToken = tokenFcmMessage;
            save2SharedPreferences(currentContext, "fcm_token", tokenFcmMessage);
        }
    };

    /**
     * Static entry for a notification shown while the app is in the foreground. On the main thread
     * it keeps title and body from the JSON message, adds wasTapped as the string "false", and
     * emits GetFCMNotificationData. For instance {"title":"T","body":"B","extra":1} is sent as
     * {"detail":{"title":"T","body":"B","wasTapped":"false"}}. Empty text is ignored, a null one
     * throws on isEmpty, and currentInstance must exist.
     */
    public static void WillPresentForegroundNotification(String userMessage ) {
        paLog("WillPresentForegroundNotification", "Notification message: " + userMessage);
        if (!userMessage.isEmpty()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    JSONObject updatedJsonObject = currentInstance.extractNotificationData(userMessage);
                    updatedJsonObject = PASystem.addKeyValueInfo(updatedJsonObject, "wasTapped", "false");

                    String responseString = PASystem.addKeyValueInfo(new JSONObject(), KEY_PERFORM_ACTION_DETAIL, updatedJsonObject).toString();

                    currentInstance.sendDataToAngular(PACommands.GetFCMNotificationData.toString(), responseString);
                }
            };
            mainHandler.post(myRunnable);
        }
    };

    /***
     *
     * @param userMessage - Notification message tapped
     */
    public static void DidReceiveNotificationResponse(String userMessage ) {
        // Same payload as WillPresentForegroundNotification, but wasTapped is the string "true".
        // Extraction and the flag are done on the calling thread, and only the send is posted to
        // the main thread. The catch is there because JSONObject.put declares JSONException.
        paLog("DidReceiveNotificationResponse", "Notification message: " + userMessage);
        if (!userMessage.isEmpty()) {
            try {
                JSONObject updatedMessage = currentInstance.extractNotificationData(userMessage);

                //Update wasTapped when the notification is tapped
                updatedMessage.put("wasTapped","true");

                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String responseString = PASystem.addKeyValueInfo(new JSONObject(), KEY_PERFORM_ACTION_DETAIL, updatedMessage ).toString();

                        currentInstance.sendDataToAngular(PACommands.GetFCMNotificationData.toString(), responseString);
                    }
                };
                mainHandler.post(myRunnable);
            } catch (JSONException ex) {
                paLog("JSWebviewInterface","DidReceiveNotificationResponse - Exception: " + ex.getMessage());
            }
        }
    };

    /**
     * Copies only "title" and "body", and stops at the first missing key. A message with a title
     * but no body gives {"title":...} alone, and invalid JSON gives an empty object. A non-null
     * object is returned in every case.
     */
    private JSONObject extractNotificationData(String userMessage) {
        JSONObject notificationData = new JSONObject();

        try {
            JSONObject jsonMessage = new JSONObject(userMessage);

            notificationData = PASystem.addKeyValueInfo(notificationData, "title", jsonMessage.getString("title"));
            notificationData =  PASystem.addKeyValueInfo(notificationData, "body", jsonMessage.getString("body"));

            return notificationData;
        } catch (JSONException ex) {
            paLog("JSWebviewInterface", "extractNotificationData - Exception: " + ex.getMessage());
        }

        return notificationData;
    }


    /**
     * Writes through the application context into the PAM_PREFS_NAME file. apply() updates the
     * in-memory copy at once and writes to disk in the background. A null activity skips the
     * write.
     */
    private static void save2SharedPreferences(Activity ctxActivity, String key, String dataValue) {
        if (ctxActivity != null) {
            Context applicationContext = ctxActivity.getApplicationContext();
            SharedPreferences sharedPref = applicationContext.getSharedPreferences(PAM_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor milarenPrefEditor = sharedPref.edit();
            milarenPrefEditor.putString(key, dataValue);
            milarenPrefEditor.apply();
        }
    }

    /***
     *
     * @param ctxActivity - caller context
     */
    private static void setCurrentContext(Activity ctxActivity) {
        // Ignores null so a later call without an activity cannot erase the one already recorded.
        if (  ctxActivity  !=  null)
            JSWebviewInterface.currentContext = ctxActivity;
    };


    /**
     * Returns the in-memory token when set, otherwise the "fcm_token" preference, and null when
     * neither exists. The preference is read through the instance's context. If that fails, the
     * exception is logged and the in-memory value (null or empty) is returned.
     */
    private String getFcmToken() {
        String fcmTokenInSM = fcmToken;
        String xResultText = "FCM Token - Not Set";
        try {
            if (fcmToken != null && !fcmToken.isEmpty()) {
                xResultText = "FCM Token - Set";
                fcmTokenInSM = fcmToken;
            } else {
                Context ctxAppplication =   context.getApplicationContext();
                SharedPreferences sharedPref = ctxAppplication.getSharedPreferences(PAM_PREFS_NAME, Context.MODE_PRIVATE);
                fcmTokenInSM = sharedPref.getString("fcm_token", null);
                xResultText = "SharedPreferences FCM Token: " + (TextUtils.isEmpty(fcmTokenInSM) ? "Not Set" : "Set");
            }

        }catch (Exception ex) {
            paLog("JSWebviewInterface","getFcmToken - Exception: " + ex.getMessage());
        }

        paLog("JSWebviewInterface","getFcmToken - " + xResultText);
        return fcmTokenInSM;
    }

    private JSONObject getFCMEmptyNotificationData() {
        JSONObject jsonObject = new JSONObject();
        jsonObject = PASystem.addKeyValueInfo(jsonObject, "body", "");
        jsonObject = PASystem.addKeyValueInfo(jsonObject, "title", "");
        jsonObject = PASystem.addKeyValueInfo(jsonObject, "gcm.message_id", "");
        jsonObject = PASystem.addKeyValueInfo(jsonObject, "google.c.sender.id", "");

        return  jsonObject;
    }

    /**
     * Sends the token at most once per instance: fcmTokenSaved is set before the event goes out.
     * An empty token leaves the flag false, so a later user-info message can try again. The
     * SaveGCMToken event carries
     * {"detail":{"GCMToken":token,"userID":id,"deviceType":"1","appState":"1","updatedBy":id}},
     * with the id as a number.
     */
    private void SaveUserGCMToken(final int userID) {
        paLog(LOG_TAG, "saveUserGCMToken - In");
        try {
            String fcmToken = getFcmToken();
            if (!TextUtils.isEmpty(fcmToken) && !fcmTokenSaved) {   //Send fcm_token to app
                fcmTokenSaved = true;
                JSONObject fcmData = new JSONObject();
                fcmData = PASystem.addKeyValueInfo(fcmData, "GCMToken", fcmToken);
                fcmData = PASystem.addKeyValueInfo(fcmData, "userID", userID);
                fcmData = PASystem.addKeyValueInfo(fcmData, "deviceType", "1");
                fcmData = PASystem.addKeyValueInfo(fcmData, "appState", "1");
                fcmData = PASystem.addKeyValueInfo(fcmData, "updatedBy", userID);

                String responseString = PASystem.addKeyValueInfo(new JSONObject(), KEY_PERFORM_ACTION_DETAIL, fcmData).toString();
                paLog(LOG_TAG, "Sending saveUserGCMToken Response");
                sendDataToAngular(PACommands.SaveGCMToken.toString(), responseString);
                return;
            }
        } catch (Exception ex) {
            paLog(LOG_TAG, "saveUserGCMToken - Exception: " + ex.getMessage());
        }
        paLog(LOG_TAG, "saveUserGCMToken - No response sent to App");
    }

    private String getUserGCMTokenTest() {
        String fcmToken = getFcmToken();

        JSONObject fcmData = new JSONObject();
        fcmData = PASystem.addKeyValueInfo(fcmData, "GCMToken", fcmToken);
        fcmData = PASystem.addKeyValueInfo(fcmData, "userId", userID);
        fcmData = PASystem.addKeyValueInfo(fcmData, "deviceType", "2");
        fcmData = PASystem.addKeyValueInfo(fcmData, "appState", "1");
        fcmData = PASystem.addKeyValueInfo(fcmData, "updatedBy", userID);

        String responseString = PASystem.addKeyValueInfo(new JSONObject(), KEY_PERFORM_ACTION_DETAIL, fcmData).toString();

        return responseString;
    }

    /**
     * Public so onRequestPermissionsResult can restart a scan after camera permission is granted,
     * using the type and orientation the scanner kept. The scan is started from the handler
     * returned by systemInstance.threadHandlerRQ(), with context as the host activity.
     */
    public void startDocumentScan(final String action, final String orientation) {
        try {
            paLog(LOG_TAG, "StartDocumentScan - In");
            systemInstance.threadHandlerRQ().post(new Runnable() {
                @Override
                public void run() {
                    scannerControlInstance.startScan(action, orientation, context);
                }
            });
        } catch (Exception ex) {
            paLog(LOG_TAG, "StartDocumentScan - Exception: " + ex.getMessage());
        }
    }

    /**
     * The location lookup starts 7000 ms after the request, on that same handler. Only a
     * NullPointerException, such as one from a missing handler, is caught here.
     */
    public void GetGPSCoordinates() {
        try {
            paLog("GetGPSCoordinates", "GetGPS: IN");

            systemInstance.threadHandlerRQ().postDelayed(new Runnable() {
                @Override
                public void run() {
                    paLog("GetGPSCoordinates", "Called after Delay: 7 sec");
                    CheckForLocation();
                }
            }, 7000);
        } catch (NullPointerException npex) {
            paLog(LOG_TAG, "GetGPSCoordinates - Exception: " + npex.getMessage());
        }
    }

    /**
     * Gathers PADeviceInfo for context on the handler thread and emits it wrapped under "detail".
     * An empty info object sends nothing.
     */
    public void SendNativeAppVersion() {
        try {
            paLog("SendNativeAppVersion","In");
            systemInstance.threadHandlerRQ().post(new Runnable() {
                @Override
                public void run() {
                    JSONObject response = PADeviceInfo.getDeviceInfo(context);
                    if (response.length() > 0) {
                        String responseString = formatPluginResultResponse(response);
                        paLog("SendNativeAppVersion", "DeviceInfo Info: " + responseString);
                        if (!TextUtils.isEmpty(responseString)) {
                            sendDataToAngular(PACommands.SendNativeAppVersion.toString(), responseString);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            paLog(LOG_TAG, "SendNativeAppVersion - Exception: " + ex.getMessage());
        }
    }


    /**
     * Synchronized so two requests cannot both see checkGPS false and start two trackers. The
     * first request builds a GPSTracker whose callbacks clear checkGPS and emit GetGPS with the
     * wrapped location. Requests arriving while it is pending get gpsInstance.getLastLocation() at
     * once. If checkGPS is set while gpsInstance is null, the request does nothing.
     */
    private synchronized void CheckForLocation() {
        try {
            if (!checkGPS) {
                paLog("CheckForLocation", "Check for location!");
                checkGPS = true;

                //Create new instance and activate it
                gpsInstance = new GPSTracker(new MyCallbackInterface() {
                    @Override
                    public void success(Object obj) {
                        checkGPS = false;
                        if (obj != null) {
                            JSONObject locationObject = (JSONObject) obj;
                            String responseString = formatPluginResultResponse(locationObject);

                            if (!TextUtils.isEmpty(responseString)) {
                                sendDataToAngular(PACommands.GetGPS.toString(), responseString);
                            }
                        }
                    }

                    @Override
                    public void error(Object obj) {
                        checkGPS = false;
                        try {
                            String errorMessage = ((JSONObject) obj).getString("result");
                            // Results equal to PERMISSION_DIALOG_SHOWN or SETTINGS_DIALOG_SHOWN,
                            // in any letter case, are not logged. checkGPS is already cleared in
                            // every error case, so the next request builds a new tracker.
                            if (!TextUtils.isEmpty(errorMessage) && (!errorMessage.equalsIgnoreCase("PERMISSION_DIALOG_SHOWN") && !errorMessage.equalsIgnoreCase("SETTINGS_DIALOG_SHOWN"))) {
                                paLog("CheckForLocation", "Error: " + errorMessage);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public Activity getActivity() {
                        if(milarenWebview == null) {
                            return context;
                        }
                        return (PASystem.getActivityFromWebview(milarenWebview) == null) ? context : PASystem.getActivityFromWebview(milarenWebview);
                    }
                });
            } else if (gpsInstance != null) {
                paLog("CheckForLocation", "Already checking for location!");  //Send default location details.
                JSONObject defaultLocation = gpsInstance.getLastLocation();

                String responseString = formatPluginResultResponse(defaultLocation);
                if (!TextUtils.isEmpty(responseString)) {
                    sendDataToAngular(PACommands.GetGPS.toString(), responseString);
                }

                paLog("CheckForLocation", "GPS Default Location Sent: " + responseString);
            }
        } catch (NullPointerException npex) {
            paLog(LOG_TAG, "CheckForLocation - Exception: " + npex.getMessage());
        }
    }

    /**
     * Echoes the request's "detail" object back to the web app under GetAPPSetting, wrapped as
     * {"detail":...}. A missing detail is logged and nothing is sent.
     */
    public void getAppSettings(final JSONObject detail) {
        paLog("getAppSettings", "Called");
        systemInstance.threadHandlerRQ().post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject appSettingsObj = detail.getJSONObject("detail");
                    String responseString = formatPluginResultResponse(appSettingsObj);
                    sendDataToAngular(PACommands.GetAPPSetting.toString(), responseString);

                    if (!TextUtils.isEmpty(responseString)) {
                        sendDataToAngular(PACommands.GetAPPSetting.toString(), responseString);
                    }
                } catch (JSONException e) {
                    paLog(LOG_TAG, "getAppSettings - Exception: " + e.getMessage());
                }
            }
        });
    }


    /**
     * Reads detail.userID as a string and converts it. For example, "42" leads to
     * SaveUserGCMToken(42) on the handler thread, while "" stays 0 and sends nothing. No post
     * happens once the token has been sent, or when systemInstance has no handler.
     */
    public void SaveCurrentUserInfo(final JSONObject detail) {
        paLog("SaveCurrentUserInfo", "Called from - Show browser");
        try {
            JSONObject userInfo = detail.getJSONObject("detail");
            String uID = userInfo.getString("userID");

            paLog("SaveCurrentUserInfo", "User Id: " + uID);

            int usrID = 0;
            if (uID.isEmpty() == false) {
                usrID = Integer.parseInt(uID);
            }

            if (usrID > 0 && !fcmTokenSaved && systemInstance.threadHandlerRQ() != null) {
                final int finalUsrID = usrID;
                systemInstance.threadHandlerRQ().post(new Runnable() {
                    @Override
                    public void run() {
                        SaveUserGCMToken(finalUsrID);
                    }
                });
            }
        } catch (JSONException e) {
            paLog(LOG_TAG, "SaveCurrentUserInfo - Exception: " + e.getMessage());
        }
    }

    /**
     * Unlike openExternal, the "detail" url goes to openBrowserTab without any scheme check. It
     * runs on the main thread.
     */
    public void OpenExternalLink(final JSONObject actionObj) {
        paLog(LOG_TAG, "OpenExternalLink - Called - IN");
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = actionObj.getString("detail");
                    if (!TextUtils.isEmpty(url)) {
                        paLog("OpenExternalLink", "OpenExternalLink - url: " + url);
                        openBrowserTab(url);
                    }
                } catch (JSONException e) {
                    paLog("OpenExternalLink", "OpenExternalLink - Exception: " + e.getMessage());
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Answers at once with {"detail":""}. Notification content reaches the web app only through
     * the static notification handlers.
     */
    public void GetFCMNotificationData() {
        try {
            paLog("ProcessWebviewMessage", "sending RQ - GetFCMNotificationData");
              String responseString = PASystem.addKeyValueInfo(new JSONObject(), KEY_PERFORM_ACTION_DETAIL, "" ).toString();

            sendDataToAngular(PACommands.GetFCMNotificationData.toString(), responseString);

        } catch (NullPointerException npex) {
            paLog("ProcessWebviewMessage", "GetFCMNotificationData - Exception: " + npex.getMessage());
        }
    }

    private synchronized void onNewIntent(Intent intent) {
        try {
            //Pass intent to the web view
            plaidWebviewInstance.handleRedirectUri(intent.getData());

        } catch (Exception ex) {
            paLog("onNewIntent", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Each call stores a new ContactManager in cManager, so onActivityResult passes the picker
     * result to the manager that started it. Found contacts arrive through success and go out as
     * GetContacts wrapped under "detail"; errors are only logged.
     */
    private synchronized void GetContacts() {
        try {
            paLog("GetContacts", "Get user contacts!");
            // Argument array handed to ContactManager.execute together with the "search" action.
            String args = "[\"search\",\"true\"]";
            JSONArray arg = new JSONArray(args);
            cManager = new ContactManager();

            cManager.execute("search", arg, new MyCallbackInterface() {
                @Override
                public void success(Object currentContact) {
                    String responseString = formatPluginResultResponse(currentContact);
                    if (!TextUtils.isEmpty(responseString)) {
                        sendDataToAngular(PACommands.GetContacts.toString(), responseString);
                    }
                }

                @Override
                public void error(Object _error) {
                    paLog("GetContacts", "Error retrieving user contacts list");
                }

                @Override
                public Activity getActivity() {
                    if(milarenWebview == null) {
                        return context;
                    }
                    return (PASystem.getActivityFromWebview(milarenWebview) == null) ? context : PASystem.getActivityFromWebview(milarenWebview);
                }
            });
        } catch (Exception ex) {
            paLog("GetContacts", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Creates the lifecycle tracker 150 ms later on the handler thread. It does so only when no
     * tracker exists yet and systemInstance provides a handler; until then PluginsActivity cannot
     * be used.
     */
    private void registerActivityTracker() {
        if (activityTrackerInstance ==  null && systemInstance.threadHandlerRQ() != null) {
            final JSWebviewInterface thisInstance = this;

            systemInstance.threadHandlerRQ().postDelayed(new Runnable() {
                @Override
                public void run() {
                    paLog("setupData", "activityTrackerInstance - CALLED");
                    activityTrackerInstance = new ActivityLifecycleTracker(thisInstance, onActivityTrackerCallback());
                }
                            },
                            150);
        }
    }

    /**
     * Runs its body once per instance: it registers the tracker and builds the sharing and file
     * controls with their callbacks, skipping any that already exist. An exception is logged, but
     * isInitialized is already true, so setup is not tried again.
     */
    private void setupData() {
        paLog("setupData","setupData - Called");
        try {
            if (isInitialized == false) {
                paLog("setupData","isInitialized - IN");
                isInitialized = true;
                registerActivityTracker();

                //Update Social Sharing Control Instance
                if (socialSharingInstance == null) {
                    socialSharingInstance = new SocialSharingControl(context);
                    socialSharingInstance.iDelegate = onSocialSharingCallback();
                }

                //Update FileControl Instance
                if (fileControlInstance == null) {
                    fileControlInstance =  new FileControl(context, systemInstance);
                    fileControlInstance.delegate = onFileControlCallback();
                }
            }

        } catch (Exception ex) {
            paLog("setupData", "Exception: " + ex.getMessage());
        }
    }

    //This is for methods that require user permissions "dangerous" level
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The host activity must forward its permission results here. Each case retries the
        // blocked action only when the first result is granted and a fresh permission check
        // agrees: contacts, location, SMS sharing, the pending scan or the pending file save. Java
        // forbids duplicate case labels, so the component constants differ from 0, from 1 and from
        // each other.
        switch (requestCode) {
            case 0:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        paLog("onRequestPermissionsResult", "Contacts Permission Granted");
                        GetContacts();
                    }
                } else {
                    paLog("onRequestPermissionsResult", "Contacts Permission Denied");
                }
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        paLog("onRequestPermissionsResult", "Location Permission Granted");
                        CheckForLocation();
                    }
                } else {
                    paLog("onRequestPermissionsResult", "Location Permission Denied");
                }
                break;
            case ContactManager.PERMISSION_READ_CONTACTS_RQ: // GetContacts
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        paLog("onRequestPermissionsResult", "Contacts Permission Granted");
                        GetContacts();
                    }
                } else {
                    paLog("onRequestPermissionsResult", "Contacts Permission Denied");
                }
                break;
            case SocialSharingControl.PERMISSION_SEND_SMS_RQ:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                        paLog("onRequestPermissionsResult", "SMS Permission Granted");
                        socialSharingInstance.shareViaSMS();
                    }
                } else {
                    paLog("onRequestPermissionsResult", "SMS Permission Denied");
                }
                break;
           case CameraControl.PERMISSION_SEND_CAMERA_RQ:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        paLog("onRequestPermissionsResult", "Camera Permission Granted");
                        startDocumentScan(scannerControlInstance.getDocumentScanType(), scannerControlInstance.getDocumentOrientation());
                    }
                } else {
                    paLog("onRequestPermissionsResult", "Camera Permission Denied");
                }
                break;
            case FileControl.PERMISSION_FILE_STORAGE_RQ:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        paLog("onRequestPermissionsResult", "File Storage Permission Granted");
                        fileControlInstance.SaveBase64File();
                    }
                } else {
                    paLog("onRequestPermissionsResult", "File Storage  Permission Denied");
                }
                break;
            default:
                break;
        }
    }

    // This is for dealing with the processing of the return of the intent
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the contact picker's result is handled, and only RESULT_OK reaches cManager, which
        // GetContacts set. Other request codes are ignored.
        if(requestCode == CONTACT_PICKER_RESULT){
            if (resultCode == Activity.RESULT_OK) {
                cManager.onActivityResult(requestCode, resultCode, intent);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                paLog("onActivityResult", "Contacts canceled");
            }
        }
    }

    // Load the License and assets
    public byte[] getLicense(Activity context) {
        // Reads the whole license asset into a buffer sized by available(). Returns null if the
        // asset cannot be opened or read.
        try {
            // Load license
            InputStream in_license = context.getAssets().open("regula.license");
            byte[] license = new byte[in_license.available()];
            in_license.read(license);
            in_license.close();
            return license;
        } catch (IOException e) {
            paLog("getLicense", "Exception: " + e.getMessage());
        }
        return null;
    }

    public byte[] getDatabaseFile(Activity context) {
        // Same read for the "db.dat" asset; any exception is printed and gives null.
        try {
            // Load additional database
            InputStream in_database = context.getAssets().open("db.dat");
            byte[] database = new byte[in_database.available()];
            in_database.read(database);
            in_database.close();
            return database;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /*
        Reformat dialing code and phone number
        Example (123) 123 1234 ==> dialingCode:+1, phoneNumber:(123) 123 1234
        Example (123) (123) 1234 ==> dialingCode:+1, phoneNumber:(123) (123) 1234
        Example 1231231234 ==> dialingCode:+1, phoneNumber:1231231234
        Example +123 1231231234 ==> dialingCode:+123, phoneNumber:1231231234
    */
    public static Map<String, String> getDialingCodePhoneNumber(String sphoneNumber) {
        // Initialize to +1 to fullfill the condition where the length of phone number <= 10
        String dialingCode = "+1";
        // Numbers of 10 characters or fewer come back unchanged with "+1". The unchanged value is
        // the original text, before non-breaking spaces are replaced. A null number makes
        // replaceAll throw; the outer catch logs it, and the result is "+1" with a null
        // phoneNumber.
        String phoneNumberValue = sphoneNumber;

        try {
            // Replace unicode non-breaking space with actual space
            String fullPhoneNumber =  sphoneNumber.replaceAll("\u00A0", " ");

            // Longer numbers fall into one of four cases, chosen by a leading "+" and by where the
            // first space falls. Without "+" and with the first space after index 2, as in "(123)
            // 123 1234", no case matches and the "+1" default stays.
            if (fullPhoneNumber.length() > 10) {
                if (fullPhoneNumber.startsWith("+")) {
                    // Space support, 1, 2 or 3 digits
                    if (fullPhoneNumber.indexOf(" ") > 0 && fullPhoneNumber.indexOf(" ") <= 3) {
                        //match for one, two or three digits
                        int spaceIndex = fullPhoneNumber.indexOf(" ");
                        // With a space at index 1 to 3, everything before it is the code: "+12
                        // 3456789012" gives "+12" and "3456789012".
                        dialingCode = fullPhoneNumber.substring(0, spaceIndex).trim();
                        phoneNumberValue = fullPhoneNumber.substring(spaceIndex).trim();
                    } else {
                        //+16151234444
                        int numberOfChars = fullPhoneNumber.length() - 10;
                        // With no early space, the last ten characters are the number:
                        // "+16151234444" has 2 extra characters, giving "+1" and "6151234444".
                        dialingCode = fullPhoneNumber.substring(0, numberOfChars).trim();
                        phoneNumberValue = fullPhoneNumber.substring(numberOfChars);
                    }
                } else {
                    if (fullPhoneNumber.indexOf(" ") > 0 && fullPhoneNumber.indexOf(" ") <= 2) {
                        //Required support for one or two digits + 123 123123
                        int spaceIndex = fullPhoneNumber.indexOf(" ");
                        // Without "+", a space at index 1 or 2 marks the code: "12 3456789012"
                        // gives "+12" and "3456789012".
                        dialingCode = "+" + fullPhoneNumber.substring(0, spaceIndex).trim();
                        phoneNumberValue = fullPhoneNumber.substring(spaceIndex).trim();
                    } else if (!fullPhoneNumber.contains(" ")) {
                        //correct the case 6251234444, 06151234444
                        int numberOfChars = fullPhoneNumber.length() - 10;
                        // when phone starts with '0', only that first character is removed from the number
                        int startIndex = (fullPhoneNumber.charAt(0) == '0') ? 1 : numberOfChars;
                        // a leading '0' followed by ten digits gives the +92 dialing code
                        if (fullPhoneNumber.charAt(0) == '0' && numberOfChars == 1) {
                            // Only an 11-character number starting with "0" sets dialingCode to
                            // "0". In that case, "06151234444" loses just its leading "0" and
                            // becomes "6151234444".
                            dialingCode = String.format("%c", fullPhoneNumber.charAt(0));
                        }

                        // if number contains (, keep it as it is
                        // 061514 (123)123 3333
                        try {
                            // With a "(" present, the number is returned whole and dialingCode
                            // keeps whatever was set above.
                            if (fullPhoneNumber.contains("(")) {
                                phoneNumberValue = fullPhoneNumber;
                            } else {
                                // Traces: "16151234444" gives the number "6151234444" and the code
                                // "+1". "006151234444" has only its first "0" removed, giving
                                // "06151234444", and the code "+00", because the "0" code is set
                                // only for 11-character input.
                                phoneNumberValue = fullPhoneNumber.substring(startIndex);

                                if (dialingCode.charAt(0) == '0')
                                    dialingCode = "+92";
                                else
                                    dialingCode = "+" + fullPhoneNumber.substring(0, numberOfChars).trim();
                            }
                        }catch(Exception ex) { // occur when the number is badly formatted ex. ((123) (123))
                            phoneNumberValue = fullPhoneNumber;
                            paLog("getDialingCode", "Exception: " + ex.getMessage());
                        }
                    }
                }
            }
        }catch(Exception ex) {
            paLog("getDialingCode", "Exception: " + ex.getMessage());
        }

        Map<String, String> returnedPhoneNumber = new HashMap<String, String>();
        returnedPhoneNumber.put("dialingCode", dialingCode);
        returnedPhoneNumber.put("phoneNumber", phoneNumberValue);

        return returnedPhoneNumber;
    }

    /**
     * Builds a new BrowserTabControl for each url, replacing browserTabInstance, with context as
     * its activity. Both success and error are reported under the same OpenExternalLink event,
     * wrapped under "detail". Callers in this class post it to the main thread first.
     */
    public void openBrowserTab(String browserTabUrl) {
        browserTabInstance = new BrowserTabControl(new MyCallbackInterface() {
            @Override
            public void success(Object obj) {
                String responseString = formatPluginResultResponse(obj);
                if (!TextUtils.isEmpty(responseString)) {
                    sendDataToAngular(PACommands.OpenExternalLink.toString(), responseString);
                }
            }

            @Override
            public void error(Object obj) {
                String responseString = formatPluginResultResponse(obj);
                if (!TextUtils.isEmpty(responseString)) {
                    sendDataToAngular(PACommands.OpenExternalLink.toString(), responseString);
                }
            }

            @Override
            public Activity getActivity() {
                return context;
            }
        });

        browserTabInstance.openExternalLink(context, browserTabUrl);
    }

    /**
     * Wraps any result as {"detail": result} text, the shape sendDataToAngular needs. A JSONObject
     * {"lat":1} becomes {"detail":{"lat":1}}, and a string "x" becomes {"detail":"x"}. A null
     * result gives "", which most callers check for before sending.
     */
    private String formatPluginResultResponse(Object objData) {
        String responseString = "";
        try {
            if (objData != null) {
                JSONObject responseInfo = new JSONObject();
                responseInfo.put(KEY_PERFORM_ACTION_DETAIL ,objData);

                responseString = responseInfo.toString();
            }
        }catch(JSONException ex) {
            paLog("formatPluginResultResponse","Exception: " + ex.getMessage());
        }
        return responseString;
    }

    /**
     *  Developers should use this method to debug. Messages are logged only when logging is enabled; tags are cut to 20 characters.
     */
    public static synchronized void paLog(String tag, String msg) {
        // Synchronized on the class, so log calls from the executors and the main thread are
        // serialized. Tags over 20 characters are cut: "processNavigationAction" is logged as
        // "processNavigationAct". With logging on, a null tag throws and is reported under the
        // "paLog" tag instead.
        try {
            if (loggingEnabled) {
                if (tag.length() > 20)
                    tag = tag.substring(0,20);

                Log.d(tag, msg);
            }
        }catch(NullPointerException npex) {
            Log.d("paLog", "NullPointerException: " + npex.getMessage());
        }catch(Exception ex) {
            Log.d("paLog", "Exception: " + ex.getMessage());
        }
    }

    //Callback used by the native controls to return their results
    public interface MyCallbackInterface {
        /**
         * Contract the native controls report through: success and error receive the result
         * object, and getActivity supplies the activity the control should run against. The
         * implementations here wrap the result as it is or cast it to JSONObject.
         */
        void success(Object obj);

        void error(Object obj);

        Activity getActivity();
    }


    /**
     * Scanner results are answered under the action name that started the scan, so ScanCard and
     * ScanDocument requests each get their own event. Images are JPEG at quality 100,
     * Base64-encoded with NO_WRAP so the text has no line breaks inside the script.
     */
    public ScannerControl.ScannerControlInterface onScannerControlCallback() {
        ScannerControl.ScannerControlInterface callbackDelegate = new ScannerControl.ScannerControlInterface() {
            @Override
            public void didFinishScanCard(Map<String, String> cardInformation, Bitmap frontImage, String action, String orientation) {
                JSONObject mainResponse = new JSONObject();
                // Copied into a new HashMap so the image and success flag can be added without
                // changing the scanner's own map.
                HashMap<String, String> cardInfo = new HashMap<String, String>(cardInformation);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                frontImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                if(encoded != null) {
                    paLog(LOG_TAG, "didFinishScanCard INSIDE - base64 created successfully!");
                    cardInfo.put("cardImage", encoded);
                }

                // success is the string "true", not a boolean. The payload is {"detail":{...card
                // fields,"cardImage":...,"success":"true"}}.
                cardInfo.put("success", "true");
                mainResponse = PASystem.addKeyValueInfo(mainResponse, JSWebviewInterface.KEY_PERFORM_ACTION_DETAIL, new JSONObject(cardInfo));

                sendDataToAngular(action, mainResponse.toString());
            }

            @Override
            public void didFinishScanDocument(JSONObject documentInfo, Bitmap frontImage, String action, String orientation) {
                JSONObject mainResponse = new JSONObject();
                // The response holds only documentImage and success.
                HashMap<String, String> cardInfo = new HashMap<String, String>();

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                frontImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                if(encoded != null) {
                    paLog(LOG_TAG, "didFinishScanDocument INSIDE - base64 created successfully!");
                    cardInfo.put("documentImage", encoded);
                }

                cardInfo.put("success", "true");
                mainResponse = PASystem.addKeyValueInfo(mainResponse, JSWebviewInterface.KEY_PERFORM_ACTION_DETAIL, new JSONObject(cardInfo));

                sendDataToAngular(action, mainResponse.toString());
            }

            @Override
            public void didFinishCapturingPhoto(Bitmap frontImage, String action, String orientation) {
                paLog(LOG_TAG, "didFinishCapturingPhoto - INSIDE");
            }

            // A cancelled scan still reports success "true". The image is empty, under cardImage
            // for ScanCard and under documentImage for any other action.
            @Override
            public void didClickCancel(String action, String orientation) {
                paLog(LOG_TAG, "didClickCancel - INSIDE");
                JSONObject mainResponse = new JSONObject();
                Map<String, String> responseInformation = new HashMap<String, String>();

                responseInformation.put("success", "true");
                String actionText = (PACommands.ScanCard.toString().equals(action)) ? "cardImage" : "documentImage";
                responseInformation.put(actionText, "");

                // Send response back to the application
                mainResponse = PASystem.addKeyValueInfo(mainResponse, JSWebviewInterface.KEY_PERFORM_ACTION_DETAIL, new JSONObject(responseInformation));

                sendDataToAngular(action, mainResponse.toString());
            }

            @Override
            public void didFailWithError(String action,String orientation, String errorMessage) {
                paLog(LOG_TAG, "didFailWithError: " + action);
            }
        };

        return callbackDelegate;
    }


    /**
     * Camera photos are answered like scans: the image goes under cardImage for ScanCard and under
     * documentImage otherwise, with success "true", under the action's event name. Cancel only
     * removes the camera view and errors are only logged, so neither sends an event.
     */
    public CameraControl.CameraControlInterface onCamerControlCallback() {
        CameraControl.CameraControlInterface callbackDelegate = new CameraControl.CameraControlInterface() {


            @Override
            public void didFinishTakingPhoto(Bitmap capturedPicture, String action, String orientation) {
                JSONObject mainResponse = new JSONObject();
                HashMap<String, String> capturedPictureData = new HashMap<String, String>();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                capturedPicture.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                String encodedData = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                if(encodedData != null) {
                    paLog(LOG_TAG, "didFinishTakingPhoto INSIDE - base64 created successfully!");
                    String actionText = (PACommands.ScanCard.toString().equals(action)) ? "cardImage" : "documentImage";

                    capturedPictureData.put(actionText, encodedData);
                    capturedPictureData.put("success", "true");

                    mainResponse = PASystem.addKeyValueInfo(mainResponse, JSWebviewInterface.KEY_PERFORM_ACTION_DETAIL, new JSONObject(capturedPictureData));

                    sendDataToAngular(action, mainResponse.toString());
                }
            }

            @Override
            public void didClickCancel(String action, String orientation) {
                cameraControlInstance.removeCameraView();
                paLog(LOG_TAG,"CameraControl - didClickCancel - event received");
            }

            @Override
            public void didFailWithError(String action, String orientation,String errorMessage) {
                paLog(LOG_TAG, "CameraControl - didFailWithError: " + action);
            }
        };

        return callbackDelegate;
    }


    /**
     * Sharing outcomes are only logged; nothing is sent to the web app.
     */
    public SocialSharingControl.SocialSharingControlInterface onSocialSharingCallback() { //Receive callback response
        SocialSharingControl.SocialSharingControlInterface callbackInterface = new SocialSharingControl.SocialSharingControlInterface() {
            @Override
            public void didFinishWithResult(String resultValue) {
                paLog(LOG_TAG,"SocialSharingControlInterface - didFinishWithResult: " + resultValue);
            }

            @Override
            public void didFailWithError(String error) {
                paLog(LOG_TAG,"SocialSharingControlInterface - didFailWithError: " + error);
            }
        };

        return callbackInterface;
    }

    /**
     * A saved file is reported as {"detail": filePath} under SaveBase64File; a failure sends
     * nothing.
     */
    public FileControl.FileControlInterface onFileControlCallback() {
        FileControl.FileControlInterface callbackDelegate = new FileControl.FileControlInterface() {
            @Override
            public void didFinishSavingFile(final String filePath) {
                paLog("FileControlCallback","didFinishSavingFile - Success");
                JSONObject responseInfo = PASystem.addKeyValueInfo(new JSONObject(), KEY_PERFORM_ACTION_DETAIL, filePath);
                String rsResponse = responseInfo.toString();

                sendDataToAngular(PACommands.SaveBase64File.toString(), rsResponse);
            }

            @Override
            public void didFailWithError(String errorMessage) { }
        };

        return callbackDelegate;
    }

    /* Receives the start and close events of the hosting activity */
    public ActivityLifecycleTracker.ActivityLifecycleTrackerInterface onActivityTrackerCallback() {
        // A start of the tracked activity restarts systemInstance's worker thread through
        // updateData, and a close tears everything down through unInitialize. The handler thread
        // is therefore renewed each time the activity starts again.
        ActivityLifecycleTracker.ActivityLifecycleTrackerInterface callbackDelegate = new ActivityLifecycleTracker.ActivityLifecycleTrackerInterface() {
            @Override
            public void onAppMilarenActivityStarted() {
                Log.d("onAppStarted", "onAppMilarenActivityStarted - Called!");
                updateData();
            }

            @Override
            public void onAppMilarenActivityClosed() {
                Log.d("onAppClosed", "Called!");
                unInitialize();
            }

            @Override
            public Activity getActivity() {
                return context;
            }
        };

        return callbackDelegate;
    }

    /**
     * Only the worker thread is restarted here. The executors are rebuilt by their lazy getters on
     * the next message.
     */
    public void updateData() {
        Log.d(LOG_TAG, "updateData - CALLED");
        systemInstance.initializeWorkerThreadRQ();
    }

    /**
     * Shown on the UI thread of context. A null context or an empty message shows nothing.
     */
    public void showToastMessage(final String message) {
        if (context != null && !TextUtils.isEmpty(message)) {
            this.context.runOnUiThread(new Runnable() {
                @SuppressLint("ShowToast")
                public void run() {
                    paLog("showToastMessage", message);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * shutdownNow drops queued commands and events, so a message posted within about 300 ms of
     * closing never runs. The executor fields are nulled so the lazy getters build new ones;
     * gpsInstance and the controls are kept.
     */
    public void unInitialize() {
        if (gpsInstance != null) {
            gpsInstance.stopUsingGPS();
        }

        if (executorServiceRQ != null) {
            executorServiceRQ.shutdownNow();
            executorServiceRQ = null;
        }

        if (executorServiceRS != null) {
            executorServiceRS.shutdownNow();
            executorServiceRS = null;
        }

        if (systemInstance != null) {
            systemInstance.unInitialize();
        }

        paLog(LOG_TAG, "unInitialize - CALLED");
    }


    // Test helper: sends a sample notification payload to the web application
    private void testSendfcmnotification() {
        JSONObject notificationData = new JSONObject();
        notificationData = PASystem.addKeyValueInfo(notificationData, "title", "Android Message");
        notificationData = PASystem.addKeyValueInfo(notificationData, "body", "notification test");
        notificationData = PASystem.addKeyValueInfo(notificationData, "wasTapped", "false");

        JSONObject fcmMessageData = new JSONObject();
        fcmMessageData = PASystem.addKeyValueInfo(fcmMessageData, "status", "1");
        fcmMessageData = PASystem.addKeyValueInfo(fcmMessageData, KEY_PERFORM_ACTION_DETAIL, notificationData);

        String responseString = fcmMessageData.toString();
        currentInstance.sendDataToAngular(PACommands.GetFCMNotificationData.toString(), responseString);
    }


    // Adds the isNativeApp=true flag to the query of the given url, when it has one.
    public static String GetNativeAppUrl(String urlPath) {
        // Static twin of GetNativeAppUrlWithBaseURL. A null url throws inside split; the
        // NullPointerException is caught and null is returned.
        try {
            String[] strNativeURL = urlPath.split("\\?");

            if (strNativeURL.length > 1) {
                urlPath = strNativeURL[0] + "?isNativeApp=true&" + strNativeURL[1];
            }

            return urlPath;

        }catch(NullPointerException npex) {
            paLog("GetNativeAppUrl", "Exception: " + npex.getMessage());
            return urlPath;
        }
    }
}
