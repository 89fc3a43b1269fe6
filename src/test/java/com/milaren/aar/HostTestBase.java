package com.milaren.aar;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.milaren.example.ExampleActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the example host under Robolectric and reads what the library raises in its WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected ActivityController<ExampleActivity> controller;
    protected ExampleActivity host;
    protected JSWebviewInterface bridge;
    /** The script of the last event read; a script is a new one each time the library raises an event. */
    private String consumed;

    @Before
    public void startHost() {
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        host = controller.get();
        bridge = host.jsWebviewInterface;
    }

    /** Posts a message as the web app does. */
    protected void post(String message) {
        bridge.postMessage(message);
    }

    /** The last script given to the host's WebView, or null. */
    protected String lastScript() {
        return shadowOf(host.webView).getLastEvaluatedJavascript();
    }

    /** Waits in real time, running the main looper, until the WebView is given the named event anew; returns its init object. */
    protected JSONObject awaitEvent(String name) throws Exception {
        String prefix = "var evt = new CustomEvent('" + name + "',";
        String script = await(() -> {
            String last = lastScript();
            return last != null && last != consumed && last.startsWith(prefix) ? last : null;
        }, "event " + name);
        consumed = script;
        return new JSONObject(script.substring(prefix.length(), script.lastIndexOf(");window.dispatchEvent(evt)")));
    }

    /** Lets the queued work run for a while in real time; the WebView must be given no new event. */
    protected void assertNoEvent() throws Exception {
        settle();
        assertSame(consumed, lastScript());
    }

    /** Runs the main looper for about a second of real time, for the library's executors. */
    protected void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Moves the clock on, running what falls due on the main looper and on the library's worker. */
    protected void advance(Duration duration) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** Waits for the host to start an activity and returns its intent. */
    protected Intent awaitStartedActivity() throws Exception {
        return await(() -> shadowOf(host).getNextStartedActivity(), "an activity started");
    }

    /** Waits for the host's window to show a view that is wanted. */
    protected View awaitView(Predicate<View> wanted) throws Exception {
        return await(() -> find(host.getWindow().getDecorView(), wanted), "the view shown");
    }

    /** Waits in real time, running the main looper, until what is looked for is there. */
    protected <T> T await(Supplier<T> lookup, String description) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = lookup.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + description);
    }

    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands a navigation to the web view's client, as the WebView does. */
    protected static boolean navigate(WebView webView, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }
}
