/*
 * Opens a URL in a Custom Tab, preferring a browser package that can serve Custom Tabs, then
 * reports success as JSON through the callback. The browser is found once by asking the package
 * manager for every app that handles a web VIEW intent. The first app that is a full browser and
 * also exports the Custom Tabs service is chosen. The choice, including finding none, is cached in
 * two fields that later opens reuse. Errors are only logged, and the callback is never told of a
 * failure.
 */
package com.milaren.aar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class BrowserTabControl {

            private static final String LOG_TAG = "BrowserTab";
            private static final String ACTION_CUSTOM_TABS_CONNECTION =
            "android.support.customtabs.action.CustomTabsService";
            public   static final  int  RC_OPEN_URL=101;
            /**
             * Stays null when no app qualifies; setPackage(null) then leaves the choice of app to
             * the system.
             */
            private String mCustomTabsBrowser;
            /**
             * Set after the first search, so later calls return the cached package, a cached null
             * included, without querying again.
             */
            private boolean mFindCalled = false;
            private JSWebviewInterface.MyCallbackInterface  callbackContext;

            public BrowserTabControl(JSWebviewInterface.MyCallbackInterface callbackContext){
                this.callbackContext=callbackContext;
            }
            /**
             * An empty url does nothing and reports nothing; a null url or a failed start throws
             * into the catch, which only logs, so success is sent only after startActivity
             * returns.
             */
            public void  openExternalLink(Activity activity, String url) {
                try {
                     if (!url.isEmpty())
                     {
                         // Called for its side effect: it fills mCustomTabsBrowser, which
                         // setPackage reads below; the return value only picks this log line.
                         if (findCustomTabBrowser(activity) == null) {
                             Log.d(LOG_TAG, "openExternalLink: using default tab browser");
                         }
                         CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                         builder.setShowTitle(true);
                         final CustomTabsIntent customTabsIntent = builder.build();
                         final Intent intent = customTabsIntent.intent;
                         intent.setData(Uri.parse(url));
                         intent.setPackage(mCustomTabsBrowser);
                         activity.startActivity(intent);
                         Log.d(LOG_TAG, "navigationLink dispatched in custom browser tab: " + url);
                         JSONObject message = new JSONObject();
                         message.put("result", "navigationLink dispatched - success");
                         callbackContext.success(message);
                     }

                }
                catch (Exception e){
                    JSWebviewInterface.paLog(LOG_TAG,  "openExternalLink - Exception: "+e.getMessage());

                }
            }

            private String findCustomTabBrowser(Activity activity) {
                if (mFindCalled) {
                    return mCustomTabsBrowser;
                }
                PackageManager pm = activity.getPackageManager();
                // A generic http URL is enough to list every app that can open web links.
                Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
                // Get all apps that can handle VIEW intents, with their intent filters.
                List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, PackageManager.GET_RESOLVED_FILTER);
                // The first qualifying app in the list the package manager returns wins; no other
                // ranking is applied.
                for (ResolveInfo info : resolvedActivityList) {
                    if (isFullBrowser(info) && hasCustomTabWarmupService(pm, info.activityInfo.packageName)) {
                        mCustomTabsBrowser = info.activityInfo.packageName;
                        break;
                    }
                }
                // Marked even when nothing matched, so a missing browser isn't searched for again.
                mFindCalled = true;
                return mCustomTabsBrowser;
            }


    /**
     * Reads resolveInfo.filter, which the GET_RESOLVED_FILTER flag in the query fills in. Example:
     * VIEW, BROWSABLE, schemes http and https and no authorities returns true; a filter listing
     * only https, or one bound to a host, returns false.
     */
    private boolean isFullBrowser(ResolveInfo resolveInfo) {
        // A full browser handles browsable VIEW intents for both http and https without a specific authority.
        if (!(resolveInfo.filter.hasAction(Intent.ACTION_VIEW)
                && resolveInfo.filter.hasCategory(Intent.CATEGORY_BROWSABLE)
                && resolveInfo.filter.schemesIterator() != null)) {
            return false;
        }

        if (resolveInfo.filter.authoritiesIterator() != null) {
            return false;
        }

        boolean hasHttp = false;
        boolean hasHttps = false;
        final Iterator<String> schemeIter =
                resolveInfo.filter.schemesIterator();

        while (schemeIter.hasNext()) {
            final String scheme = schemeIter.next();
            hasHttp |= "http".equals(scheme);
            hasHttps |= "https".equals(scheme);
            // Returns as soon as both schemes have been seen, in either order.
            if (hasHttp && hasHttps) {
                return true;
            }
        }
        return false;
    }


            /**
             * Because the service intent is pinned to the package, a non-null resolve means that
             * package itself exports a service for the Custom Tabs action.
             */
            private boolean hasCustomTabWarmupService(PackageManager pm, String packageName) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
                serviceIntent.setPackage(packageName);
                return (pm.resolveService(serviceIntent, 0) != null);
            }
}
