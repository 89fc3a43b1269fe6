/*
 * Shows a full-screen web view over a host activity to run a bank account link flow, then reports
 * the outcome to a delegate. A caller starts it through one of the openInAppExternalLink
 * overloads, which store the activity, token and redirect URL in fields and call launchCustomView
 * to stack a toolbar, the web view and a progress overlay and load the start URL. The web view
 * client checks each navigation in order: URLs in the parent system's redirect list are passed to
 * handleRedirectUri, plaidlink: URLs are parsed into a key/value map and become didLinkAccount,
 * didFailWithError or didClickCancel calls, and http(s) links open in an external app. With no
 * delegate set, outcomes fall back to removePlaidView, which tears the overlay down on the main
 * thread; cleanup destroys the web view separately.
 */
package com.milaren.aar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaidWebviewControl {

    final private static String LOG_TAG = "PlaidWebviewControl";

    /**
     * Used when the module data has no plaidURL; generateLink and generateLinkInitializationURL
     * both add their query parameters to plaidBaseUrl.
     */
    private static final String PLAID_DEFAULT_LINK_BASE_URL = "https://cdn.plaid.com/link/v2/stable/link.html";
    /**
     * Query key that, together with the stored redirect URI, marks a final OAuth redirect in
     * isPlaidRedirectUri.
     */
    private static final String PLAID_OUATH_TOKEN = "oauth_state_id";
    /**
     * Consulted by the web view client to decide whether a navigated URL is a redirect to hand to
     * handleRedirectUri.
     */
    private PASystem parentSystemInstance;

    /**
     * Set by both openInAppExternalLink overloads and read later by addContentView, the progress
     * bar and the action bar height lookup, so launchCustomView relies on it being set first.
     */
    private Activity parentActivity;
    private WebView parentWebview;

    /**
     * The web view of the current session; handleRedirectUri loads into it and cleanup destroys it
     * and sets it to null.
     */
    private WebView customWebview;
    private RelativeLayout customView;
    private RelativeLayout progressbarView;
    private Toolbar customToolbar;
    private OnBackPressedCallback onBackPressedCallback;

    /**
     * When null, every outcome and the close button fall back to removePlaidView instead of a
     * callback.
     */
    public PlaidWebviewControlInterface plaidInterfaceDelegate;

	/**
	 * Fixed id given to the toolbar so the web view can be laid out BELOW it by id.
	 */
	private int TOOL_BAR_ID = 111;

	private String linkToken = "";

	/**
	 * Lets handleRedirectUri process one redirect at a time; it is set there and cleared on abort,
	 * on a non-matching redirect, on any plaidlink callback and in cleanup.
	 */
	private boolean isProscessing = false;

    /**
     * Matched case-insensitively as a substring of incoming URLs in isPlaidRedirectUri.
     */
    private String plaidRedirectUri         = "";
	/**
	 * Assigned only by the JSON overload, either from plaidURL or the default base URL.
	 */
	String plaidBaseUrl = "";

    public PlaidWebviewControl(PASystem parentSystemInstance) {
    	this.parentSystemInstance = parentSystemInstance;
	}

    /**
     * Loads url exactly as given, with no token or base URL added; it does nothing when activity
     * or parentWebview is null or url is empty, and url must not be null because isEmpty is called
     * on it.
     */
    public void openInAppExternalLink(Activity activity, WebView parentWebview, String url) {

    	if(activity != null && parentWebview != null && !url.isEmpty()) {
			this.parentActivity = activity;
			this.parentWebview = parentWebview;

			launchCustomView(activity, url);
		}

	}

    /**
     * Needs non-empty token and redirectURL to launch; plaidRedirectUri is stored before these
     * checks, so it changes even when the launch is skipped.
     */
    public void openInAppExternalLink(Activity activity, WebView parentWebview, JSONObject paModuleData) {

    	try {
            String token            = PASystem.getStringFromJSONObject(paModuleData, "token");
            String redirectUrl      = PASystem.getStringFromJSONObject(paModuleData, "redirectURL");
            String plaidUrl = PASystem.getStringFromJSONObject(paModuleData, "plaidURL");
            plaidRedirectUri = redirectUrl;

            PASystem.paLog(LOG_TAG, " openInAppExternalLink redirect url: " + redirectUrl);

            if(activity != null && parentWebview != null && !TextUtils.isEmpty(redirectUrl) && !TextUtils.isEmpty(token)) {
                plaidBaseUrl = TextUtils.isEmpty(plaidUrl) ? PLAID_DEFAULT_LINK_BASE_URL : plaidUrl;
                this.parentActivity = activity;
                this.parentWebview = parentWebview;
                this.linkToken = token;

                String linkUrl = generateLink();
                PASystem.paLog(LOG_TAG, "linkUrl: " + linkUrl);
                launchCustomView(parentActivity, linkUrl);
            }
        } catch (Exception e) {
            PASystem.paLog(LOG_TAG, " openInAppExternalLink Exception: " + e.getMessage());
        }
	}


	/**
	 * Builds the URL by plain string concatenation, so the token is inserted unencoded; the empty
	 * default is returned only if the concatenation throws, which handleRedirectUri treats as an
	 * abort.
	 */
	public String generateLink()
	{
		String linkUrl = "";

		try {

			linkUrl = plaidBaseUrl + "?isWebview=true&isMobile=true&token=" + linkToken;

		} catch(Exception e) {
			PASystem.paLog(LOG_TAG, "Exception: " + e.getMessage());
		}

		return linkUrl;
	}

	public Uri generateLinkInitializationURL() {

    	Uri tempTlsBaseUrl = Uri.parse(plaidBaseUrl);

    	Uri.Builder builder = tempTlsBaseUrl.buildUpon();

    	builder.appendQueryParameter("token", linkToken)
    			.appendQueryParameter("isWebview", "true")
				.appendQueryParameter("isMobile", "true");

    	return builder.build();
	 }

	public RelativeLayout createPrograssbar(Activity activity) {
		try {
			// Created once and reused on later calls until removePlaidView sets progressbarView
			// back to null.
			if(progressbarView == null) {
				progressbarView = new RelativeLayout(activity);

				RelativeLayout.LayoutParams progressbarLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

				progressbarView.setLayoutParams(progressbarLayoutParams);

				// Uses the stored parentActivity as context rather than the activity argument.
				ProgressBar progressBar = new ProgressBar(parentActivity,null,android.R.attr.progressBarStyleSmall);
				progressBar.setIndeterminate(true);
				progressBar.setVisibility(View.VISIBLE);

				// Fixed 100 by 100 pixel spinner centred in a full-size overlay.
				RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(100,100);
				progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

				// Multiplies the spinner drawable by light grey to tint it.
				progressBar.getIndeterminateDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);

				progressBar.setLayoutParams(progressBarLayoutParams);
				progressbarView.addView(progressBar);
			}

		} catch (Exception e) {
			PASystem.paLog(LOG_TAG, "createPrograssbar - Exception: " + e.getMessage());
		}

    	return progressbarView;
	}

	// Launches custom view. Sets up toolbar and webview
	public void launchCustomView(Activity activity, String url) {

		// A new root layout is built on each call, replacing the customView and customToolbar
		// references.
		try {

			customView = new RelativeLayout(activity);
			
			RelativeLayout.LayoutParams customViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			
			customView.setLayoutParams(customViewLayoutParams);

			// Children are added as toolbar, web view, then progress overlay, so the overlay drawn
			// last covers the web view while it is visible.
			RelativeLayout inprogressWebview = new RelativeLayout(customView.getContext());

			customToolbar = createCustomToolbar(activity);
			inprogressWebview.addView(customToolbar);

			customWebview = getPlaidWebview(activity);

			RelativeLayout.LayoutParams webviewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			webviewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Depends on createCustomToolbar having set TOOL_BAR_ID; without an id the BELOW rule
			// has nothing to refer to.
			webviewLayoutParams.addRule(RelativeLayout.BELOW, customToolbar.getId());

			customWebview.setLayoutParams(webviewLayoutParams);
			inprogressWebview.addView(customWebview);

			// Returns the existing overlay if one is still cached.
			progressbarView = createPrograssbar(parentActivity);

			inprogressWebview.addView(progressbarView);

			customView.addView(inprogressWebview);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			// Attached through the stored parentActivity on top of its existing content, whichever
			// activity was passed in.
			this.parentActivity.addContentView(customView, layoutParams);

			// Loading starts only after the view is attached; onPageStarted then shows the
			// progress overlay.
			customWebview.loadUrl(url);
            
		} catch (Exception e) {
    		PASystem.paLog(LOG_TAG, "launchCustomView - Exception: " + e.getMessage());
	    }
	}
    
	// Creates and returns custom plaid toolbar
	private Toolbar createCustomToolbar(Activity activity) {

        Toolbar customToolbar = new Toolbar(activity);
        customToolbar.setId(TOOL_BAR_ID);

        RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT, getActionBarHeight());
        
        toolbarLayoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);

		customToolbar.setBackgroundColor(Color.BLACK);
		Button customButton = createCustomButton(activity);

        customToolbar.addView(customButton);
		
        // With a delegate, removing the view is left to the delegate's didClickCancel; the view is
        // removed here only when no delegate is set.
        customButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(plaidInterfaceDelegate != null) {
					plaidInterfaceDelegate.didClickCancel();
				}
				else {
					removePlaidView(); // Default action is to remove it
				}
			}
		});

        customToolbar.setLayoutParams(toolbarLayoutParams);       
        customToolbar.setVisibility(View.VISIBLE);

        return customToolbar;
	}
	
	/**
	 * Returns a configured web view whose client routes link callbacks, redirects and external
	 * links; if setup throws, the bare web view is still returned.
	 */
	public WebView getPlaidWebview(Activity activity) {
		WebView webView = new WebView(activity);
		
        try {
        	
			webView.requestFocus();
			webView.setVerticalScrollBarEnabled(true);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setUseWideViewPort(true);
			// LOAD_NO_CACHE makes each load fetch from the network instead of a cached copy.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			
            webView.setWebViewClient(new WebViewClient() {

				// Hides both the toolbar and the overlay after every page; nothing in this class
				// makes the toolbar visible again, so the close button is shown only until the
				// first page finishes.
				public void onPageFinished(WebView view, String url) {

					PASystem.paLog(LOG_TAG, "Webpage finished loading");
					// Clearing then requesting focus gives the loaded page input focus again.
					view.clearFocus();
					view.requestFocus();

					if(customToolbar != null) {
						customToolbar.setVisibility(View.GONE);
					}

					if(progressbarView != null) {
						progressbarView.setVisibility(View.GONE);
					}

				}

				// Show the progress bar while a page loads
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Shows the overlay again for each later navigation, including reloads from
                    // handleRedirectUri.
                    super.onPageStarted(view, url, favicon);
					PASystem.paLog(LOG_TAG, "Webpage loading...");

					if(progressbarView != null) {
						progressbarView.setVisibility(View.VISIBLE);
					}
                }

				// Checks run in order: redirect list, then plaidlink scheme, then http or https;
				// anything else loads normally.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

					String url = request.getUrl().toString();

					PASystem.paLog(LOG_TAG, "shouldOverrideUrlLoading called: " + url);

					// Check if redirect Uri -  from PLAID oauth, etc.
					if(parentSystemInstance.inRedirectAuthUrlsList(url)) {
							PASystem.paLog(LOG_TAG, "Redirect URL FOUND - Handle in this webview");
							handleRedirectUri(request.getUrl());
							return false; // Continue to load..
					}

					Uri data = Uri.parse(url);

					if(data.getScheme().equals("plaidlink")) {

						// Any plaidlink callback clears the redirect guard, so a later redirect
						// can be handled.
						isProscessing = false; // reset..

						String domain = data.getHost();

						HashMap<String,String> linkData = parseLinkUriData(data);

						// Link flow finished
						if(domain.equals("connected")) {

							// A "connected" callback with no query parameters is reported as
							// failure code NO_DATA_RCVD.
							if (linkData.size() > 0) {

								JSONObject accountDetails = getPlaidAccountDetails(linkData);

								if (plaidInterfaceDelegate != null) {
									PASystem.paLog(LOG_TAG, "Redirect URL FOUND - FIRE to parent webview!");
									plaidInterfaceDelegate.didLinkAccount(accountDetails);
								}
								else
								{
									// Default action is to remove this view
									removePlaidView();
								}

							} else {
								JSONObject errorInfo = new JSONObject();

								errorInfo = PASystem.addKeyValueInfo(errorInfo, "error", "NO_DATA_RCVD");

								if (plaidInterfaceDelegate != null) {
									plaidInterfaceDelegate.didFailWithError(errorInfo);
								} else {
									removePlaidView();
								}
							}

						}
						// Link flow exited prematurely
						else if(domain.equals("exit")) {

                            // Each field stays an empty string when its key is absent.
                            String status = "", requestId = "", errorMessage = "", errorDisplayMessage = "", errorType = "", errorCode = "";

                            if(linkData.containsKey("status"))
                                status = linkData.get("status");

                            PASystem.paLog(LOG_TAG, "User status in flow: " + status);

                            if(linkData.containsKey("request_id"))
                                requestId = linkData.get("request_id");

                            PASystem.paLog(LOG_TAG, "Link request ID: " + requestId);

                            if(linkData.containsKey("error_message"))
                                errorMessage = linkData.get("error_message");

                            PASystem.paLog(LOG_TAG, "Error Message: " + errorMessage);

                            if(linkData.containsKey("error_display_message"))
                                errorDisplayMessage = linkData.get("error_display_message");

                            PASystem.paLog(LOG_TAG, "Error Display Message: " + errorDisplayMessage);

                            if(linkData.containsKey("error_type"))
                                errorType = linkData.get("error_type");

                            PASystem.paLog(LOG_TAG, "Error Type: " + errorType);

                            if(linkData.containsKey("error_code"))
                                errorCode = linkData.get("error_code");

                            PASystem.paLog(LOG_TAG, "Error Code: " + errorCode);

                            String linkRequestId = "";

                            if(linkData.containsKey("request_id"))
                                linkRequestId = linkData.get("request_id");

                            PASystem.paLog(LOG_TAG, "request id : " + linkRequestId);

							if(plaidInterfaceDelegate != null) {
								PASystem.paLog(LOG_TAG, "Plaid EXIT called!");

								// Success or User Cancelled
                                if(errorCode.isEmpty()) {
									// Only an empty error_code decides this path, so a clean exit
									// and a user cancel both arrive as didClickCancel.
									plaidInterfaceDelegate.didClickCancel();
                                }
                                else {
									// Failure
									JSONObject errorInfo = new JSONObject();

									errorInfo = PASystem.addKeyValueInfo(errorInfo, "error", errorCode);
									errorInfo = PASystem.addKeyValueInfo(errorInfo, "error_type", errorType);
									errorInfo = PASystem.addKeyValueInfo(errorInfo, "error_display_message", errorDisplayMessage);
									errorInfo = PASystem.addKeyValueInfo(errorInfo, "request_id", linkRequestId);
									// Metadata holds the whole parsed map as a JSON string, not as
									// a nested object.
									errorInfo = PASystem.addKeyValueInfo(errorInfo, "metadata", new JSONObject(linkData).toString());

									plaidInterfaceDelegate.didFailWithError(errorInfo);
                                }
							}
							else
							{
								// Default action is to remove this view
								removePlaidView();
							}

						}// Other interactions
						else if (domain.equals("event")){
							PASystem.paLog(LOG_TAG, "Event name: " + linkData.get("event_name"));
						}else // Other interactions
						{
							PASystem.paLog(LOG_TAG, "Link action detected: " + domain);
						}

						// Returning true consumes the navigation, so the web view never tries to
						// load a plaidlink: URL.
						return true;
                    }
					// Open external links with native browser
					else if ( data.getScheme().equals("https") || data.getScheme().equals("http")) {
						// Other http or https links are handed to an external app through
						// ACTION_VIEW while this web view stays on its current page.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						view.getContext().startActivity(intent);
						return true;
					}

					return false;
				}

            });

		} catch (Exception e) {
			PASystem.paLog(LOG_TAG, "getPlaidWebview - Exception: " + e.getMessage());
		}

		return webView;
	}

	/**
	 * Returns a flat copy of the link data without "accounts", plus public_token, institutionName,
	 * optional routing_number, and "metadata", a JSON string of ebStructure holding account,
	 * account_id, link_session_id, public_token, transfer_status, institution and any parsed
	 * accounts.
	 */
	private JSONObject getPlaidAccountDetails(HashMap<String,String> linkData) {

		// Starting from the full map means every query key received also appears at the top level.
		JSONObject accountInfo = new JSONObject(linkData);
		try {

			JSONObject ebStructure = new JSONObject();

			if(linkData.containsKey("accounts"))
				accountInfo = PASystem.removeValueForKey(accountInfo, "accounts");

			// Missing keys become empty strings, so each ebStructure field is always present even
			// if blank.
			String status = linkData.containsKey("status") ? linkData.get("status") : "";
			String publicToken = linkData.containsKey("public_token") ? linkData.get("public_token") : "";
			String accountId = linkData.containsKey("account_id") ? linkData.get("account_id") : "";
			String institutionName = linkData.containsKey("institution_name") ? linkData.get("institution_name") : "";
			String linkSessionId = linkData.containsKey("link_session_id") ? linkData.get("link_session_id") : "";
			String institutionId = linkData.containsKey("institution_id") ? linkData.get("institution_id") : "";
			String accountMask = linkData.containsKey("account_mask") ? linkData.get("account_mask") : "";
			String accountType = linkData.containsKey("account_type") ? linkData.get("account_type") : "";
			String accountSubType = linkData.containsKey("account_subtype") ? linkData.get("account_subtype") : "";
			String accountName = linkData.containsKey("account_name") ? linkData.get("account_name") : "";
			String transferStatus = linkData.containsKey("transfer_status") ? linkData.get("transfer_status") : "";
			String routingNumber = linkData.containsKey("routing_number") ? linkData.get("routing_number") : "";

			accountInfo = PASystem.addKeyValueInfo(accountInfo,"public_token", publicToken);
			accountInfo = PASystem.addKeyValueInfo(accountInfo,"institutionName", institutionName);

			if(!routingNumber.isEmpty()) {
				accountInfo = PASystem.addKeyValueInfo(accountInfo, "routing_number", routingNumber);
			}
			// EB structure
			JSONObject accountInfoObj = new JSONObject();

			accountInfoObj = PASystem.addKeyValueInfo(accountInfoObj, "id", accountId);
			accountInfoObj = PASystem.addKeyValueInfo(accountInfoObj, "mask", accountMask);
			accountInfoObj = PASystem.addKeyValueInfo(accountInfoObj, "name", accountName);
			accountInfoObj = PASystem.addKeyValueInfo(accountInfoObj, "subtype", accountSubType);
			accountInfoObj = PASystem.addKeyValueInfo(accountInfoObj, "type", accountType);

			ebStructure = PASystem.addKeyValueInfo(ebStructure, "account", accountInfoObj);
			ebStructure = PASystem.addKeyValueInfo(ebStructure, "account_id", accountId);
			ebStructure = PASystem.addKeyValueInfo(ebStructure, "link_session_id", linkSessionId);
			ebStructure = PASystem.addKeyValueInfo(ebStructure, "public_token", publicToken);
			ebStructure = PASystem.addKeyValueInfo(ebStructure, "transfer_status", transferStatus);

			JSONObject institutionObj = new JSONObject();

			institutionObj = PASystem.addKeyValueInfo(institutionObj, "institution_id", institutionId);
			institutionObj = PASystem.addKeyValueInfo(institutionObj, "name", institutionName);

			ebStructure = PASystem.addKeyValueInfo(ebStructure, "institution", institutionObj);

			// With no "accounts" key, getAccounts gets null and returns an empty array, and the
			// key is left out.
			JSONArray listOfAccounts = getAccounts(linkData.get("accounts"));

			if(listOfAccounts.length() > 0) {
				ebStructure = PASystem.addKeyValueInfo(ebStructure, "accounts", listOfAccounts);
			}

			String metaDataString = ebStructure.toString();

			PASystem.paLog(LOG_TAG, "metadataJsonString: " + metaDataString);

			accountInfo = PASystem.addKeyValueInfo(accountInfo, "metadata", metaDataString);

		} catch (Exception e) {
			PASystem.paLog(LOG_TAG, "getPlaidAccountDetails - Exception: " + e.getMessage());
		}

		// On an exception, whatever was built before the failure is returned.
		return accountInfo;

	}

	/**
	 * Turns a JSON array string into the metadata account list: element
	 * {"_id":"a1","type":"t","subtype":"s","meta":{"name":"n","number":"1234"}} becomes
	 * {"id":"a1","type":"t","subtype":"s","name":"n","mask":"1234"}.
	 */
	public JSONArray getAccounts(String accounts) {

		JSONArray accountStructureArr = new JSONArray();
		try {

			// Null or empty input gives an empty array without parsing.
			if(android.text.TextUtils.isEmpty(accounts)) return accountStructureArr;

			JSONArray accountArr = new JSONArray(accounts);

			for(int i = 0; i < accountArr.length(); i++) {

                JSONObject accountObj = accountArr.getJSONObject(i);
                JSONObject accountStructure = PASystem.addKeyValueInfo(new JSONObject(),"id",PASystem.getStringFromJSONObject(accountObj,"_id"));

                accountStructure = PASystem.addKeyValueInfo(accountStructure,"type",PASystem.getStringFromJSONObject(accountObj,"type"));
                accountStructure = PASystem.addKeyValueInfo(accountStructure,"subtype",PASystem.getStringFromJSONObject(accountObj,"subtype"));
                JSONObject accountMeta = PASystem.paGetJSONObject(accountObj,"meta");

                accountStructure = PASystem.addKeyValueInfo(accountStructure,"name",PASystem.getStringFromJSONObject(accountMeta,"name"));
                accountStructure = PASystem.addKeyValueInfo(accountStructure,"mask",PASystem.getStringFromJSONObject(accountMeta,"number"));
				accountStructureArr.put(accountStructure);
			}

		} catch (Exception e) {
			// If parsing fails partway, the accounts converted so far are still returned.
			PASystem.paLog(LOG_TAG, "getAccounts - Exception: " + e.getMessage());
		}

		return  accountStructureArr;
	}

    /*****************************************************
     * HANDLE PLAID REDIRECT RESPONSE                    *
     *****************************************************/
    public synchronized boolean handleRedirectUri(final Uri redirectUri) {

    	// Synchronized together with the guard so only one redirect reloads the page at a time; it
    	// returns true only after loading the link URL with receivedRedirectUri appended, and the
    	// guard then stays set until a plaidlink callback or cleanup.
    	try {
			PASystem.paLog(LOG_TAG, "handleRedirectUri - Called!");

			if (redirectUri != null) {
				PASystem.paLog(LOG_TAG, "handleRedirectUri - redirectUri: "+ redirectUri);

				if (isProscessing == false) {
					isProscessing = true;

					if (isPlaidRedirectUri(redirectUri.toString())) {

						String linkUrl = generateLink();

						// Abort..
						if(linkUrl.isEmpty()) {
							isProscessing = false;
							return false;
						}

						String newUri = Uri.parse(linkUrl).buildUpon()
								.appendQueryParameter("receivedRedirectUri", redirectUri.toString())
								.toString();

						PASystem.paLog(LOG_TAG, "Loading new url: " + newUri);

						customWebview.loadUrl(newUri);

						return true;
					} else {
						isProscessing = false;
					}
				}
			}

		} catch (Exception e) {
			PASystem.paLog(LOG_TAG, "handleRedirectUri - Exception: " + e.getMessage());
		}

    	return false;
	}

	public Boolean isPlaidRedirectUri(String uriStr) {

        // Null and empty strings both return false before any matching.
        final int uriLength = (uriStr != null) ? uriStr.length() : 0;

        // Bail early for empty string
        if (uriLength <= 0) {
            return false;
        }

        final String uri = uriStr.toLowerCase();

        // Hard-coded check to see if receiving final redirect with oauth token & redirect url:
		boolean isPlaidFinalRedirectUrl = (uri.indexOf(plaidRedirectUri.toLowerCase()) != -1)
				&& uri.contains(PLAID_OUATH_TOKEN);

		if(isPlaidFinalRedirectUrl) {
			JSWebviewInterface.paLog("PlaidWebviewControl", "Final redirect url Found - Success");
			return true;
		}

		return false;
	}


	// Parse plaid link redirect data
	public HashMap<String,String> parseLinkUriData(Uri uri) {

		PASystem.paLog(LOG_TAG, "parse LinkUri Data called!");

		HashMap<String,String> linkDataMap = new HashMap<>();
		try {

			// Values come back decoded; a repeated key keeps only its first value. A URI whose
			// query cannot be read is logged and yields an empty map.
			for(String key: uri.getQueryParameterNames()) {
				linkDataMap.put(key, uri.getQueryParameter(key));
				PASystem.paLog(LOG_TAG, "Plaid RS - Key: " + key + " - value: " + uri.getQueryParameter(key) );
			}

		} catch (Exception e) {
			PASystem.paLog(LOG_TAG, "parseLinkUriData - Exception: " + e.getMessage());
		}

		return linkDataMap;
	}

	// Creates custom toolbar title
	private TextView createToolbarTitle(Activity activity) {

		TextView customToolbarTitle = new TextView(activity);

		try {

			Toolbar.LayoutParams toolbarTitleParams = new Toolbar.LayoutParams(
					Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);

			customToolbarTitle.setGravity(Gravity.CENTER);
			customToolbarTitle.setTypeface(Typeface.SANS_SERIF);
			customToolbarTitle.setLayoutParams(toolbarTitleParams);

			customToolbarTitle.setBackgroundColor(Color.BLACK);

			customToolbarTitle.setTextSize(20);
			customToolbarTitle.setText("Wallet");
			customToolbarTitle.setTextColor(Color.WHITE);

		} catch (Exception e) {
			PASystem.paLog(LOG_TAG, "createToolbarTitle - Exception: " + e.getMessage());
		}

		return customToolbarTitle;
	}
	
	// Creates and returns defined custom button
	private Button createCustomButton(Activity activity) {
		Button customToolbarButton = new Button(activity);

        try {
            Toolbar.LayoutParams buttonLayoutParams = new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);

            // Fixed 84 by 84 pixels overrides the WRAP_CONTENT passed above.
            buttonLayoutParams.width = 84;
            buttonLayoutParams.height = 84;

            // END gravity places the button at the trailing edge of the toolbar.
            buttonLayoutParams.gravity = Gravity.END;

            customToolbarButton.setTypeface(Typeface.SANS_SERIF);
            customToolbarButton.setLayoutParams(buttonLayoutParams);
            customToolbarButton.setBackgroundColor(Color.BLACK);

            Drawable cancelCross = customToolbarButton.getContext().getResources().getDrawable(
                    android.R.drawable.ic_menu_close_clear_cancel);

            // Use a specific icon:
            if (cancelCross != null) {
                customToolbarButton.setCompoundDrawablesWithIntrinsicBounds(cancelCross, null, null, null);
            }
            else { // Failsafe..
                customToolbarButton.setText("X");
                customToolbarButton.setTextSize(20);
                customToolbarButton.setBackgroundColor(Color.BLACK);
            }

        } catch (NullPointerException e) {
            // On a null pointer failure the button falls back to a white "X" label.
            PASystem.paLog(LOG_TAG, "createCustomButton - Exception: " + e.getMessage());
            customToolbarButton.setText("X");
            customToolbarButton.setTextSize(18);
            customToolbarButton.setTextColor(Color.parseColor("#FFFFFF"));
        }

		return customToolbarButton;
	}
	
	/**
	 * Uses the support action bar height; if that is 0, it resolves the theme's actionBarSize to
	 * pixels, so 56dp at density 3 gives 168; with no action bar the null pointer failure yields a
	 * fixed 105, and an unresolved attribute leaves 0.
	 */
	private int getActionBarHeight() {
		int actionBarHeightValue = 0;
		
		try {
			androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
			actionBarHeightValue = actionBar.getHeight();
			
			if(actionBarHeightValue == 0) {
				final TypedValue typedValue = new TypedValue();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		           	if (parentActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
		           		actionBarHeightValue = TypedValue.complexToDimensionPixelSize(typedValue.data, parentActivity.getResources().getDisplayMetrics());
		           	}
		        } 
			}
		} catch (NullPointerException e) {
    		PASystem.paLog(LOG_TAG, "getActionBarHeight - Exception: " + e.getMessage());
    		actionBarHeightValue = 105;
		}
		
		return actionBarHeightValue;
	}

	/**
	 * Posted to the main looper so it can be called from any thread, including delegate callbacks;
	 * it runs later, so the fields are still set when this returns.
	 */
	public void removePlaidView() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(LOG_TAG, "removePlaidView - CALLED");

                    if (customToolbar != null) {
                        customToolbar.removeAllViews();
                        customToolbar = null;
                    }

                    if (customWebview != null) {
                        // The web view is only hidden and kept in customWebview so that cleanup
                        // can destroy it.
                        customWebview.removeAllViews();
                        customWebview.setVisibility(View.GONE);
                    }

                    if (progressbarView != null) {
                        progressbarView.setVisibility(View.GONE);
                        progressbarView = null;
                    }

                    // The root layout is hidden and emptied, and the reference set to null.
                    if (customView != null) {
                        customView.setVisibility(View.GONE);
                        customView.removeView(customWebview);
                        customView.removeAllViews();
                        customView = null;
                    }
                } catch (NullPointerException e) {
                    PASystem.paLog(LOG_TAG, "removePlaidView - Exception: " + e.getMessage());
                }
            }
        });
    }

	/**
	 * Resets the redirect guard and destroys the web view on API levels above 17; removePlaidView
	 * does not do this, so both are needed for a full teardown.
	 */
	public void cleanup() {
		try {
			Log.d(LOG_TAG, "cleanup - CALLED");
			isProscessing = false;

			if (customWebview != null)
			{
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					Log.d(LOG_TAG, "SDK_INT > 17 - Destory called!");
					customWebview.destroy();
				}
			}
			customWebview = null;
		} catch(Exception e){
			PASystem.paLog(LOG_TAG, "cleanup - Exception: " + e.getMessage());
		}
    }

	// Callbacks for the outcome of the Plaid link flow
	public interface PlaidWebviewControlInterface {

		/**
		 * Receives the object built by getPlaidAccountDetails.
		 */
		public void didLinkAccount(JSONObject response);
		/**
		 * Receives an object whose "error" key is either an error_code from an exit callback or
		 * NO_DATA_RCVD.
		 */
		public void didFailWithError(JSONObject error);
		/**
		 * Fired by the close button or by an exit callback without an error_code.
		 */
		public void didClickCancel();

	}

}
