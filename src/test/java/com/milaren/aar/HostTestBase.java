package com.milaren.aar;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.milaren.example.ExampleActivity;

import java.time.Duration;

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
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = lastScript();
            if (script != null && script != consumed && script.startsWith(prefix)) {
                consumed = script;
                return new JSONObject(script.substring(prefix.length(), script.lastIndexOf(");window.dispatchEvent(evt)")));
            }
            Thread.sleep(20);
        }
        fail("no event " + name + ", last script: " + lastScript());
        return null;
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
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(host).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        fail("no activity started");
        return null;
    }
}
