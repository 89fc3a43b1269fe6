/*
 * Watches activity lifecycles so a listener learns when the activity hosting the parent's webview
 * starts or closes. The constructor stores the parent and listener, reads the listener's activity,
 * and registers one set of lifecycle callbacks on that activity's Application. On each start, the
 * callbacks compare the started activity's simple class name with that of the webview's host and
 * notify the listener on a match. Each resume refreshes a public foreground flag the same way. A
 * stop sets a shared flag that the next destroy consumes to report closed, and the callbacks
 * unregister themselves when the listener's own activity is destroyed.
 */
package com.milaren.aar;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

/**
 * Registers lifecycle callbacks on the host application when constructed, and reports through the
 * given listener when the activity holding the Milaren webview starts or closes.
 */
public class ActivityLifecycleTracker extends Application {
    /**
     * Listener the tracker reports to; getActivity is read once, in the constructor, and that
     * activity's application receives the callbacks.
     */
    public interface ActivityLifecycleTrackerInterface {

        /***
         * Invoked when an activity hosting the Milaren webview is started.
         */
        public void onAppMilarenActivityStarted();

        /***
         * Invoked when an activity is destroyed after a stop has been seen.
         * */
        public void onAppMilarenActivityClosed();

        /***
         * Activity whose application receives the lifecycle callbacks.
         */
        public Activity getActivity();

    }
    ActivityLifecycleTrackerInterface activityTrackerContext;
    /**
     * Shared across all activities: the stop of any activity sets it, and the next destroy of any
     * activity consumes it.
     */
    private boolean stoppedCalled = false;
    private JSWebviewInterface parent;


    /**
     * Activity taken from the listener at construction; its application gets the callbacks, and
     * its own destroy unregisters them.
     */
    private Activity context;
    /**
     * Rewritten on every resume with whether the resumed activity matches the webview's host;
     * pauses and stops leave it at its last value.
     */
    public boolean isPAMActivityInForeground=false;

    /**
     * Matches by simple class name rather than by instance, so any instance of the host's class
     * counts. Returns false when the parent has no webview, no host activity is found or either
     * name is empty.
     */
    public boolean isMilarenActivityInForeground(Activity currentActivity){
        try {
            WebView rwv = parent.getMilarenWebview();
             if(rwv!=null){
                 // Activity that hosts the Milaren webview
                 Activity milarenActivity=PASystem.getActivityFromWebview(rwv);
                 if(milarenActivity!=null) {
                     String milarenActivityName=milarenActivity.getClass().getSimpleName();
                      String currentActivityName = currentActivity.getClass().getSimpleName();

                     if (TextUtils.isEmpty(milarenActivityName) || (TextUtils.isEmpty(currentActivityName))) return false;
                     // Only the current name is trimmed, and case is ignored, so "MainActivity "
                     // matches a host named "MainActivity".
                     if (!currentActivityName.toLowerCase().trim().equalsIgnoreCase(milarenActivityName)) return false;
                     return  true;
                 }
             }
        }
        catch (NullPointerException e){
            Log.d("ActivityInForeground", "Exception: "+e.getMessage());
        }
        return  false;
    }

    /***
     * Returns the activity that contains the Milaren webview, or null if none is found.
     */
    public Activity  getContainerActivity(){
        // Stays null when the webview or its host activity isn't found, or when the lookup throws,
        // since every exception is logged and swallowed.
        Activity milarenCallerActivity=null;
        try {
            WebView rwv = parent.getMilarenWebview();
            if(rwv!=null) {
                milarenCallerActivity = PASystem.getActivityFromWebview(rwv);
                if(milarenCallerActivity!=null) {
                    Log.d("getContainerActivity", "Found Container Activity: " + milarenCallerActivity.getClass().getName());
                }
            }
        }
        catch (Exception e) {
            Log.d("ActivityInForeground", "Exception: "+e.getMessage());
        }
        return milarenCallerActivity;
    }

    public  ActivityLifecycleTracker(JSWebviewInterface parent, ActivityLifecycleTrackerInterface activityTrackerContext){
        Log.d("ActivityTracker","ActivityLifecycleTracker - IN!");
        this.parent=parent;
        this.activityTrackerContext=activityTrackerContext;
        // The listener must already return its activity here, because a null one ends
        // monitorClientActivity in its catch with no callbacks registered.
        this.context=activityTrackerContext.getActivity();

        // Registered callbacks only see later lifecycle events, so an activity that already
        // started is reported only when it starts again.
        this.monitorClientActivity();
    }

    public void monitorClientActivity() {
        try {
            Log.d("ActivityTracker","monitorClientActivity - CALLED: "+context.getClass().getSimpleName());
            if(context==null) return;
            Log.d("ActivityTracker","monitorClientActivity - CALLED - In");

            // Only an Application can register lifecycle callbacks; a context that isn't one fails
            // the cast, lands in the catch below and registers nothing.
            Application appContext= (Application) context.getApplicationContext();
            if(appContext==null) return;

            Log.d("ActivityTracker","getApplicationContext - FOUND!");
            appContext.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    Log.d("trackActivity", "onActivityCreated");
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    Log.d("onActivityStarted", "Activity Name: "+activity.getClass().getSimpleName());

                    // Only a start whose class name matches the webview's host reaches the
                    // listener; other activities are just logged.
                    if( isMilarenActivityInForeground(activity)) {
                        Log.d("trackActivity", "isMilarenActivityInForeground - YES");
                        activityTrackerContext.onAppMilarenActivityStarted();
                    } else {
                        Log.d("trackActivity", "isMilarenActivityInForeground - NO!");
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Log.d("trackActivity", "onActivityResumed: "+activity.getClass().getSimpleName());
                    isPAMActivityInForeground=isMilarenActivityInForeground(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) { }

                @Override
                public void onActivityStopped(Activity activity) {
                    Log.d("trackActivity", "onActivityStopped");
                    // A stop followed by a destroy marks a closed activity
                    stoppedCalled=true;
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    Log.d("trackActivity", "onActivitySaveInstanceState");

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    Log.d("trackActivity", "onActivityDestroyed: "+activity.getClass().getSimpleName());
                   // Closed is reported for the first destroy after any stop, not only the host's,
                   // and clearing the flag keeps one stop from reporting twice.
                   if (stoppedCalled) {
                        stoppedCalled = false;
                        activityTrackerContext.onAppMilarenActivityClosed();
                   }
                   // The tracked activity is gone, so these callbacks no longer hold it.
                   if (activity == context) {
                        appContext.unregisterActivityLifecycleCallbacks(this);
                   }
                }
            });
        }
        catch (Exception e){
            Log.d("trackActivity", "Exception: "+e.getMessage());
        }

    }


}
