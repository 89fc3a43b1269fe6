package com.milaren.aar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 /**
  * This class is a plugin library class function,
  * which holds various PA specific functions/Helper functions/variables
  */
 public class PASystem {


 private HandlerThread workerThreadRQ;
 private Handler workerThreadHandlerRQ;

 private static final String LOG_TAG = "PASystem";
 public static final String MILAREN_DEEPLINK_TOKEN = "dlink";
 private ArrayList<String> certifiedNavigationActionUrls = new ArrayList<>(Arrays.asList("capitalone.com","chase.com","wellsfargo.com",
         "usaa.com","bankofamerica.com",
         "cdn.plaid.com/link/v2/stable/sandbox-oauth-login.html",
         "cdn-testing.plaid.com/link/v2/stable/sandbox-oauth-a2a-login.html"));
 private ArrayList<String> redirectAuthUrls = new ArrayList<>(Arrays.asList("portal.example","wallet.example"));

 private ArrayList<String> ignoreMilarenUrlsWithParams = new ArrayList<>(Arrays.asList("isNativeApp","token","type"));
 private ArrayList<String> outAppNavigationActionUrls = new ArrayList<>(Arrays.asList("maps.google.com","dfpi.ca.gov","greendot.com",
         "jamsadr.com","adr.org", "moneypass.com"));

 public PASystem() {
 }

 /**
  * @param startWorkerThread - starts the worker thread right away when true
  */
 public PASystem(boolean startWorkerThread) {
  this();
  if (startWorkerThread) {
   this.initializeWorkerThreadRQ();
  }
 }

 /**
  * Get worker thread handler
  *
  * @return instance of worker thread handler
  */
 public synchronized Handler threadHandlerRQ() {
  this.initializeWorkerThreadRQ();
  return workerThreadHandlerRQ;
 }

 /**
  * To initialize the worker thread handler
  * <p>
  * Message string array executed in this thread
  */
 public void initializeWorkerThreadRQ() {
  if (workerThreadRQ == null) {
   Log.d("initializeWorkerThread", "Worker thread started!");
   workerThreadRQ = new HandlerThread("PAMWorkerThread");
   workerThreadRQ.start();
   workerThreadHandlerRQ = new Handler(workerThreadRQ.getLooper());
  }
 }

 /**
  * Save certifiedNavigationActionUrls urls list
  *
  * @param certifiedNavigationUrls - list of navigation urls
  */
 void saveNavigationActionUrls(ArrayList<String> certifiedNavigationUrls) {
  for (String url : certifiedNavigationUrls) {
   if (!inNavigationActionList_ORG(url)) {
    certifiedNavigationActionUrls.add(url);
   }
  }
 }

 /**
  * To update existing redirectAuthUrls list
  *
  * @param redirectUrls - Redirect url list
  */
 void saveRedirectAuthUrls(ArrayList<String> redirectUrls) {
  for (String url : redirectUrls) {
   if (!inRedirectAuthUrlsList(url)) {
    redirectAuthUrls.add(url);
   }
  }
 }

 /**
  * Check the provided url found in existing redirect urls list
  *
  * @param urlString - webview shouldoverrideurlloading function url
  * @return boolean value true (or) false
  */
 public Boolean inRedirectAuthUrlsList(String urlString) {
  if (urlString != null && !urlString.isEmpty()) {
   for (String url : redirectAuthUrls) {
    if ((urlString.toLowerCase().indexOf(url) != -1) && (urlString.toLowerCase().contains("oauth_state_id"))) {
     PASystem.paLog("PASystem", "Final redirect url Found - Success");
     return true;
    }
   }
  }
  return false;
 }

 /**
  * Parse the provided uri and returns the query params
  *
  * @param uri - uri parameter
  * @return HashMap - Hashmap containing query params
  */
 public static HashMap<String, String> parseUriQueryParams(Uri uri) {
  HashMap<String, String> map = new HashMap<>();
  try {
   Set<String> params = uri.getQueryParameterNames();
   for (String param : params) map.put(param, uri.getQueryParameter(param));
  } catch (Exception ex) {
   PASystem.paLog(LOG_TAG, "parseUriQueryParams - Exception: " + ex.getMessage());
  }
  return map;
 }

 /**
  * To get a list of navigation action urls available in app
  *
  * @return list of navigation action urls
  */
 ArrayList<String> getCertifiedNavigationActionUrls() {
  return certifiedNavigationActionUrls;
 }

 /**
  * To convert listarray to lower case URLs
  *
  * @param list - string list
  * @return list in convertered to lower case format
  */
 public ArrayList<String> paConvertListToLowercase(ArrayList<String> list) {
  ArrayList<String> lowercaseUrlsList = new ArrayList<>();
  try {
   for (String arrayString : list) {
    lowercaseUrlsList.add(arrayString.toLowerCase());
   }
  } catch (Exception ex) {
   PASystem.paLog(LOG_TAG, "paConvertToLowercase - Exception: " + ex.getMessage());
  }
  return lowercaseUrlsList;
 }

 /**
  *To check if the webview has an app generated inappviewer URL, those URLs should be ignored from native webview navigation action
  * @param urlString - webview shouldoverrideurlloading function url
  * @return boolean value true (or) false
  */
 public Boolean hasMilarenUrlIgnoreParam(String urlString){
  try{
   if (urlString != null && !urlString.isEmpty()) {
    Uri uri = Uri.parse(urlString);
    HashMap<String, String> queryParams = parseUriQueryParams(uri);
    if (queryParams.size()>=1){
     for (String param : ignoreMilarenUrlsWithParams) {
      if (queryParams.containsKey(param)){
       return true;
      }
     }
    }
   }
  }catch (Exception ex){
   PASystem.paLog(LOG_TAG, "parseUriQueryParams - Exception: " + ex.getMessage());
  }
  return false;
 }

 /**
  * Support for plaid redirect links, which should be shown in webview itself
  * @param urlString - webview shouldoverrideurlloading function url
  * @return boolean value true (or) false
  */
 public Boolean inNavigationActionList(String urlString) {
  try {
   if (urlString != null && !urlString.isEmpty()) {
    for (String url : redirectAuthUrls) {
     if (urlString.toLowerCase().indexOf(url) != -1) {
      if (inRedirectAuthUrlsList(urlString)) {
       PASystem.paLog(LOG_TAG, "Plaid redirect url found - Ignore Navigation url");
       return false;
      } else if(this.hasMilarenUrlIgnoreParam(urlString)) {
       PASystem.paLog(LOG_TAG, "InApp url found - Ignore Navigation url");
       return false;
      } else {
       JSWebviewInterface.paLog(PASystem.LOG_TAG, "Navigation url matched: Success");
       return true;
      }
     }
    }
    if (inOutAppUrlsList(urlString)) {
     return true;
    }
   }
  } catch (Exception e) {
   PASystem.paLog(LOG_TAG, "inNavigationActionList - Exception: " + e.getMessage());
  }
  return false;
 }

 /**
  * Check whether the url matches an out-of-app url or carries an oauth state id
  *
  * @param urlString - webview shouldoverrideurlloading function url
  * @return boolean value true (or) false
  */
 public Boolean inOutAppUrlsList(String urlString) {
  if (urlString != null && !urlString.isEmpty()) {
   for (String url : outAppNavigationActionUrls) {
    if ((urlString.toLowerCase().indexOf(url) != -1) || (urlString.toLowerCase().contains("oauth_state_id"))) {
     PASystem.paLog(LOG_TAG, "Final out App url matched: Success");
     return true;
    }
   }
  }
  return false;
 }

 /**
  * Check the provided url found in existing certified urls list
  *
  * @param urlString - webview shouldoverrideurlloading function url
  * @return boolean value true (or) false
  */
 public Boolean inNavigationActionList_ORG(String urlString) {
  if (urlString != null && !urlString.isEmpty()) {
   for (String url : certifiedNavigationActionUrls) {
    if (urlString.toLowerCase().indexOf(url) != -1) {
     PASystem.paLog(PASystem.LOG_TAG, "Navigation url matched: Success");
     return true;
    }
   }
  }
  return false;
 }

 /**
  * Check the given str is a valid json or not
  *
  * @param strJson - passing string in json format
  * @return true (or) false
  */
 public boolean isValidJson(String strJson) {
  try {
   new JSONObject(strJson);
  } catch (JSONException ex1) {
   Log.d("isValidJson", "Exception: " + ex1.getMessage());
   try {
    new JSONArray(strJson);
   } catch (JSONException ex2) {
    return false;
   }
  }
  return true;
 }

 /**
  * To get the container activity reference from webview object
  *
  * @param webView - webview object
  * @return context reference about current active context
  */
 public static Activity getActivityFromWebview(WebView webView) {
  try {
   Context context = webView.getContext();
   while (context != null) {
    if (context instanceof Activity) {
     return (Activity) context;
    } else if (context instanceof ContextWrapper) {
     context = ((ContextWrapper) context).getBaseContext();
    } else {
     context = null;
    }
   }
  } catch (Exception ex) {
   Log.d("getActivityFromWebview", "Exception: " + ex.getMessage());
  }
  return null;
 }

 /**
  * To call the dial activity which will dial the provided phone number
  *
  * @param dialNumber - phone number
  * @param context    - calling activity context
  */
 public static synchronized void dialCall(final String dialNumber, final Activity context) {
  try {
   if (!TextUtils.isEmpty(dialNumber)) {
    Handler handler = new Handler(context.getMainLooper());
    handler.post(new Runnable() {
     @Override
     public void run() {
      String dialNumberString = "tel:" + dialNumber;
      Log.d(LOG_TAG, "dialCall number: " + dialNumberString);
      Intent dialIntent = new Intent(Intent.ACTION_DIAL);
      dialIntent.setData(Uri.parse(dialNumberString));
      context.startActivity(dialIntent);
     }
    });
   }
  } catch (Exception ex) {
   Log.d("dialCall", "Exception: " + ex.getMessage());
  }
 }

 /**
  * To get a value for requested key from jsonobject
  *
  * @param jsonObject - input json object data
  * @param key        - jsonKey
  * @return return value about the jsonKey
  */
 public static String getStringFromJSONObject(JSONObject jsonObject, String key) {
  String value = "";
  try {
   value = jsonObject.getString(key);
  } catch (JSONException e) {
   PASystem.paLog(LOG_TAG, "getStringFromJSONObject - Exception: " + e.getMessage());
  }
  return value;
 }

 /**
  * To get an error message in jsonobject
  *
  * @param errorMessage - plain error String
  * @return returns the jsonobject error - message
  */
 public static JSONObject getErrorMessage(String errorMessage) {
  JSONObject errorObject = new JSONObject();
  try {
   if (!TextUtils.isEmpty(errorMessage)) {
    errorObject.put("result", errorMessage);
   }
  } catch (JSONException e) {
   PASystem.paLog(LOG_TAG, "Exception: " + e.getMessage());
  }
  return errorObject;
 }


 /**
  * To get an jsonobject from another jsonobject
  *
  * @param jsonObject - mainjsonobject
  * @param key        - jsonKey
  * @return jsonvalue
  */
 public static JSONObject paGetJSONObject(JSONObject jsonObject, String key) {
  JSONObject jsonValue = new JSONObject();
  try {
   jsonValue = jsonObject.getJSONObject(key);
  } catch (JSONException e) {
   PASystem.paLog(LOG_TAG, "paGetJSONObject - Exception: " + e.getMessage());
  }
  return jsonValue;
 }

 /**
  * To set a string to plugin result format
  *
  * @param data - String
  * @return Pluginresult format
  */
 public static String formatPluginResultResponse(String data) {
  String result = "";
  try {
   JSONObject responseJSON = new JSONObject();
   responseJSON.put("detail", data);
   result = responseJSON.toString();
  } catch (JSONException e) {
   PASystem.paLog(LOG_TAG, "formatPluginResultResponse - Exception: " + e.getMessage());
  }
  return result;
 }

 /**
  * To add a key-value pair as string
  *
  * @param jsonObject - input json
  * @param key        - key
  * @param value      - string datatype
  * @return jsonobject with key value pair
  */
 public static JSONObject addKeyValueInfo(JSONObject jsonObject, String key, String value) {
  try {
   jsonObject.put(key, value);
  } catch (JSONException e) {
   PASystem.paLog(LOG_TAG, "addKeyValueInfo - Exception: " + e.getMessage());
  }
  return jsonObject;
 }

  public static JSONObject removeValueForKey(JSONObject jsonObject, String key) {
   try {
    if(jsonObject.has(key)) {
     jsonObject.remove(key);
    }
  } catch (Exception e) {
   PASystem.paLog(LOG_TAG, "removeKeyValueInfo - Exception: " + e.getMessage());
  }
  return jsonObject;
 }

 public static JSONObject addKeyValueInfo(JSONObject jsonObject, String key, Object value) {
  try {
   jsonObject.put(key, value);
  } catch (JSONException e) {
   PASystem.paLog(LOG_TAG, "addKeyValueInfo - Exception: " + e.getMessage());
  }
  return jsonObject;
 }

 public static synchronized void paLog(String TAG, String message) {
  try {
   if (JSWebviewInterface.isLoggingEnabled()) {
    Log.d((TAG.length() > 20) ? TAG.substring(0, 20) : TAG, message);
   }
  }catch (NullPointerException ex){
     Log.d("paLog", "NullPointerException: " + ex.getMessage());
  }catch (Exception ex){
   Log.d("paLog", "Exception: " + ex.getMessage());
  }
 }

 public static synchronized boolean isDebugMode() {
  return false;
 }

 void unInitialize() {
  if (workerThreadRQ != null) {
   workerThreadRQ.quit();
   workerThreadRQ = null;
   workerThreadHandlerRQ = null;
  }
 }

}
