package com.milaren.example;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.milaren.aar.JSWebviewInterface;

/**
 * An example host app: its content is a WebView that loads the web app URL it is started with,
 * with the library added as the WebView's JavaScript interface. It forwards navigation, new
 * intents, permission results and activity results to the library, and does nothing more.
 */
public class ExampleActivity extends AppCompatActivity {
    /** The name under which the web app finds the library: window.milarenInterface.postMessage(json). */
    public static final String JAVASCRIPT_INTERFACE_NAME = "milarenInterface";

    public WebView webView;
    public JSWebviewInterface jsWebviewInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        jsWebviewInterface = new JSWebviewInterface(this, webView);
        webView.addJavascriptInterface(jsWebviewInterface, JAVASCRIPT_INTERFACE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return jsWebviewInterface.processWebviewNavigationAction(request.getUrl().toString());
            }
        });

        if (getIntent().getData() != null) {
            webView.loadUrl(JSWebviewInterface.GetNativeAppUrl(getIntent().getData().toString()));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        jsWebviewInterface.ProcessOnNewIntent(intent.getData());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        jsWebviewInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        jsWebviewInterface.onActivityResult(requestCode, resultCode, data);
    }
}
