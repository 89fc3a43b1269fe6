/*
 * Gets the device's position once, during construction, and sends it to the callback's success
 * method as a JSON object with latitude and longitude. Problems are sent to the callback's error
 * method as objects built by PASystem.getErrorMessage. When location permission is missing, the
 * constructor asks for it. Otherwise getLocation takes the network provider's last known fix, then
 * GPS, and registers this object for updates on each provider it tries. With no fix, setupDefaults
 * stores 0,0, which getLastLocation later returns.
 */
package com.milaren.aar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this class to get the Latitude and Longitude values of the user current location
 */
@SuppressWarnings("ALL")
public class GPSTracker extends Service implements LocationListener {

 /**
  * Supplies the activity used for permission checks, system services and dialogs, and receives the
  * success and error results.
  */
 private final JSWebviewInterface.MyCallbackInterface callbackContext;
 /**
  * Coordinates returned by getLastLocation. They stay 0 until the constructor gets a fix or
  * setupDefaults runs.
  */
 private double latitude;
 private double longitude;

 // flag for GPS status
 private boolean isGPSEnabled = false;

 // flag for network status
 private boolean isNetworkEnabled = false;

 // The minimum distance to change Updates in meters
 private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

 // The minimum time between updates in milliseconds
 private static final long MIN_TIME_BW_UPDATES = 1000 * 60; // 1 minute

 // Declaring a Location Manager
 private LocationManager locationManager;
 // Declaring a Location
 private Location location;

 public GPSTracker(JSWebviewInterface.MyCallbackInterface contextCallback) {
  this.callbackContext = contextCallback;
  boolean showPermissionsDialog = false;
  // This branch runs only when both fine and coarse location are denied. With coarse alone
  // granted, the code goes straight to getLocation.
  if (ActivityCompat.checkSelfPermission(contextCallback.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
          ActivityCompat.checkSelfPermission(callbackContext.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
   // checkForPermissions returns false here because fine location is not granted. The caller gets
   // a PERMISSION_DIALOG_SHOWN error instead of a position.
   showPermissionsDialog = !checkForPermissions();
   if (showPermissionsDialog) {
    JSONObject errorMessage = PASystem.getErrorMessage("PERMISSION_DIALOG_SHOWN");
    Log.d("GPSTracker", "Fire Event1");
    contextCallback.error(errorMessage);
   }
  }
  if (!showPermissionsDialog) {
   try {
    // This local shadows the location field. A null result means getLocation has already sent its
    // own error or permission request, so no success is sent. A missing fix comes back as the 0,0
    // default and is reported as success.
    Location location = getLocation();
    if (location != null) {
     latitude = location.getLatitude();
     longitude = location.getLongitude();
     JSONObject obj = new JSONObject();
     obj.put("latitude", latitude);
     obj.put("longitude", longitude);
     contextCallback.success(obj);
    }
   } catch (NullPointerException ex) {
    Log.d("GPSTracker", "Exception: " + ex.getMessage());
   } catch (Throwable tr) {
    Log.d("GPSTracker", "Runtime Exception: " + tr.getMessage());
   }
  }
 }

 /**
  * If no location was ever set, the 0,0 default is filled in first, so the returned object still
  * holds both keys.
  */
 synchronized public JSONObject getLastLocation() {
  JSONObject obj = new JSONObject();
  try {
   if(location==null){
    setupDefaults();
   }
   obj.put("latitude", latitude);
   obj.put("longitude", longitude);
  } catch (JSONException e) {
   Log.d("getLastLocation", "Exception: " + e.getMessage());
  }
  return obj;
 }

 /**
  * Stores a Location with an empty provider name at 0,0 and copies those values into latitude and
  * longitude.
  */
 void setupDefaults(){
  try {
   location = new Location("");
   location.setLatitude(0);
   location.setLongitude(0);
   latitude = location.getLatitude();
   longitude = location.getLongitude();
  } catch (Exception ex) {
   Log.d("setupDefaults", "Exception: " + ex.getMessage());
  }
 }

 /**
  * Only fine location is checked and requested, with request code 1. The request is posted to the
  * main looper, so this method returns false before any answer arrives. It returns true only when
  * fine location is already granted.
  */
 public boolean checkForPermissions() {
  try {
   boolean permitted = false;
   if (ContextCompat.checkSelfPermission(callbackContext.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
           PackageManager.PERMISSION_GRANTED) {
    if (ActivityCompat.shouldShowRequestPermissionRationale(callbackContext.getActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION)) {
     Log.d("checkForPermissions", "Permission denied earlier - Ask again");
    }

    Handler handler = new Handler(callbackContext.getActivity().getMainLooper());
    handler.post(new Runnable() {
     public void run() {
      ActivityCompat.requestPermissions(callbackContext.getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
              1);
     }
    });
    return permitted;
   } else {
    permitted = true;
   }
   return permitted;
  } catch (Exception ex) {
   Log.d("checkForPermissions", "Exception: " + ex.getMessage());
  }
  return false;
 }

 /**
  * Each provider tried gets this object registered for updates every 60 seconds or 10 meters. The
  * registrations stay until stopUsingGPS removes them.
  */
 @SuppressLint("MissingPermission")
 public Location getLocation() {
  try {
   locationManager = (LocationManager) callbackContext.getActivity()
           .getSystemService(LOCATION_SERVICE);

   // getting GPS status
   isGPSEnabled = locationManager
           .isProviderEnabled(LocationManager.GPS_PROVIDER);

   // getting network status
   isNetworkEnabled = locationManager
           .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

   // With both providers off, the caller gets SETTINGS_DIALOG_SHOWN, and the dialog is posted to
   // the main looper so it is built on the UI thread.
   if (!isGPSEnabled && !isNetworkEnabled) {
    Log.d("getLocation", "isGPSEnabled: not enabled - Show Settings Dialog");
    JSONObject errorMessage = PASystem.getErrorMessage("SETTINGS_DIALOG_SHOWN");
    callbackContext.error(errorMessage);
    Handler handler = new Handler(callbackContext.getActivity().getMainLooper());
    handler.post(new Runnable() {
     @Override
     public void run() {
      showSettingsAlert();
     }
    });
    return null;

   } else {
    // First get location from Network Provider
    if ((ActivityCompat.checkSelfPermission(callbackContext.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )&&
            ( ActivityCompat.checkSelfPermission(callbackContext.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
     // Requests fine location and returns null without sending an error to the callback.
     this.checkForPermissions();
     return null;
    }
    // GPS is queried below only when the network provider had no last known location. When both
    // providers are enabled and the network has a fix, no GPS listener is registered.
    if (isNetworkEnabled) {
     locationManager.requestLocationUpdates(
             LocationManager.NETWORK_PROVIDER,
             MIN_TIME_BW_UPDATES,
             MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
     Log.d("Network", "Network Enabled");
     if (locationManager != null) {
      location = locationManager
              .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

     }
    }
    // if GPS Enabled get lat/long using GPS Services
    if (isGPSEnabled) {
     if (location == null) {
      locationManager.requestLocationUpdates(
              LocationManager.GPS_PROVIDER,
              MIN_TIME_BW_UPDATES,
              MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
      Log.d("GPS Enabled", "GPS Enabled");
      if (locationManager != null) {
       location = locationManager
               .getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }
     }
    }
   }

  } catch (Exception e) {
   Log.d("getLocation", "Exception in getting user location: " + e);
   JSONObject errorMessage = PASystem.getErrorMessage("Exception in getting user location");
   callbackContext.error(errorMessage);
   return null;
  }
  // With no last known fix from either provider, the result falls back to the 0,0 default.
  if (location == null) {
   setupDefaults();
  }
  return location;
 }

 /**
  * Stop using GPS listener
  * Calling this function will stop using GPS in your app
  */
 public void stopUsingGPS() {
  // Does nothing if getLocation never set locationManager.
  try {
   if (locationManager != null) {
    locationManager.removeUpdates(GPSTracker.this);
   }
  } catch (NullPointerException ex) {
   Log.d("stopUsingGPS", "Exception: " + ex);
  }
 }

 /**
  * Function to show settings alert dialog
  * On pressing Settings button will lauch Settings Options
  */
 public void showSettingsAlert() {
  // The Settings button opens the system location source settings, and Cancel only closes the
  // dialog.
  try {
   AlertDialog.Builder alertDialog = new AlertDialog.Builder(callbackContext.getActivity());

   // Setting Dialog Title
   alertDialog.setTitle("GPS Settings");

   // Setting Dialog Message
   alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

   // On pressing Settings button
   alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
     Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
     callbackContext.getActivity().startActivity(intent);
    }
   });

   // On pressing cancel button
   alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
     dialog.cancel();
    }
   });

   // Showing Alert Message
   alertDialog.show();
  } catch (Exception ex) {
   Log.d("showSettingsAlert", "Exception: " + ex);
  }
 }

 @Override
 public IBinder onBind(Intent arg0) {
  return null;
 }

 /**
  * Empty, so provider updates never change the stored location or coordinates.
  */
 @Override
 public void onLocationChanged(Location location) {
 }

 @Override
 public void onProviderDisabled(String provider) {
 }

 @Override
 public void onProviderEnabled(String provider) {
 }

 @Override
 public void onStatusChanged(String provider, int status, Bundle extras) {
 }
}
