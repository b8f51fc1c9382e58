/*
 * Shared helpers for the Robolectric tests: resetting the SDK's static state, editing manifest
 * meta-data, running local HTTP servers, calling a WebView's JavaScript bridge, waiting on the
 * main looper and reading private fields. Static fields are reached by class name and reflection,
 * so tests can reset singletons and flags the SDK keeps private. reset belongs at the start of
 * each test that builds activities, because these statics outlive a single test. Request lists
 * handed to answering are written from the server's own thread, so callers pass thread-safe lists.
 */
package com.example.myapplication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import backend.StandInServer;
import com.bytedance.hume.readapk.HumeSDK;
import com.sun.net.httpserver.HttpServer;
import com.velsator.gamesdk.YMGameAPP;
import com.velsator.gamesdk.floating.YMFloatingWindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/** Resets the SDK's process-wide state between tests and edits the manifest meta-data. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Clears every singleton and one-time flag of the listed SDK classes, then does everything
     * newProcess does; the channel init gate also loses its queued entries and listeners.
     */
    public static void reset() throws Exception {
        setStatic("com.velsator.gamesdk.internal.YMSdkSession", "sInstance", null);
        setStatic("com.velsator.gamesdk.YMGameAPP", "sInstance", null);
        setStatic("com.velsator.gamesdk.internal.YMActivityHolder", "sInstalled", false);
        setStatic("com.velsator.gamesdk.huayou.YMHuaYouSdkManager", "instance", null);
        setStatic("com.sum.wmly.WsdkManger", "instance", null);
        setStatic("com.velsator.gamesdk.convert.YMBDConvertManager", "sInitialized", false);
        ((AtomicBoolean) getStatic("com.velsator.gamesdk.personal.YMCustomerServiceHelper", "RUNNING")).set(false);
        // newProcess nulls the session sInstance a second time, which is harmless here, and also
        // clears SHOWN_THIS_LAUNCH.
        newProcess();
        ((List<?>) getStatic("com.velsator.gamesdk.privacy.YMChannelInitGate", "PENDING")).clear();
        setStatic("com.velsator.gamesdk.privacy.YMChannelInitGate", "sPrefsListener", null);
        setStatic("com.velsator.gamesdk.privacy.YMChannelInitGate", "sWatcher", null);
        HumeSDK.channel = null;
    }

    /** What a new process forgets and a device keeps: the popup's once-per-launch flag. */
    public static void newProcess() throws Exception {
        ((AtomicBoolean) getStatic("com.velsator.gamesdk.personal.YMCustomerServiceHelper", "SHOWN_THIS_LAUNCH")).set(false);
        // The next getInstance builds a fresh session, so user id and token have to be set again,
        // as the tests do after each call.
        setStatic("com.velsator.gamesdk.internal.YMSdkSession", "sInstance", null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * commit writes synchronously, so the flag is stored before any activity is built.
     */
    public static void agreePrivacy() {
        app().getSharedPreferences("ym_gamesdk_privacy", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_agreed", true).commit();
    }

    /** The manifest meta-data as the package manager hands it out; null removes the key. */
    public static void meta(String key, String value) {
        // Edits the package manager's internal package info, so later meta-data lookups through
        // the package manager see the change without reinstalling.
        Bundle metaData = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
        if (value == null) {
            metaData.remove(key);
        } else {
            metaData.putString(key, value);
        }
    }

    /** Starts the stand-in backend on a free port and points base_url at it. */
    public static HttpServer startBackend() throws Exception {
        HttpServer server = StandInServer.start(0);
        meta("base_url", url(server));
        return server;
    }

    /**
     * A test's own backend: answers every request with the given JSON and records each as
     * "METHOD uri|Authorization|body".
     */
    public static HttpServer answering(final String json, final List<String> requests) throws Exception {
        // Bound to loopback on port 0 so the system picks a free port; url() reads the chosen port
        // back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context at / catches every path; the handler runs on the server's thread, not the
        // test thread.
        server.createContext("/", exchange -> {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // body; an empty body has no token and is recorded as the empty string.
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            // A missing Authorization header becomes the text null through string concatenation,
            // as JointClientTest expects.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|"
                    + exchange.getRequestHeaders().getFirst("Authorization") + "|" + (body.hasNext() ? body.next() : ""));
            byte[] bytes = json.getBytes("UTF-8");
            // Always HTTP 200 with the exact byte length, so clients see an error only through the
            // JSON's own code.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Calls what the page calls: a method of the WebView's "Android" interface. */
    public static void js(WebView webView, String method, String... args) throws Exception {
        // Robolectric's shadow keeps the objects passed to addJavascriptInterface, so the bridge
        // is invoked directly on the test thread without a page or script engine.
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // Matching name and argument count picks between overloads such as the three- and
            // four-argument loginSuccess; every argument is passed as a string, and the first
            // match in reflection order wins.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, (Object[]) args);
                return;
            }
        }
        // Reached only when no declared method matched, so a renamed bridge method fails the test
        // instead of passing silently.
        fail("no bridge method " + method);
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep each give the roughly 10 seconds named in the failure
        // message, plus the time idling and the condition take.
        for (int i = 0; i < 500; i++) {
            // Idling first runs callbacks that background threads posted to the main looper, which
            // the condition usually depends on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** The floating ball the builder made for the current YMGameAPP. */
    public static YMFloatingWindowManager floatingWindow() throws Exception {
        // Private field read by reflection from the current YMGameAPP instance.
        Field f = YMGameAPP.class.getDeclaredField("floatingWindowManager");
        f.setAccessible(true);
        return (YMFloatingWindowManager) f.get(YMGameAPP.getInstance());
    }

    /** The first message logged under the tag that starts with the prefix, or null. */
    public static String logged(String tag, String prefix) {
        // Returns the earliest match, so when an event is logged twice the first message is seen
        // unless ShadowLog is cleared.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }

    public static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            // Masking with 0xFF stops negative bytes from sign-extending; a 16-byte digest gives
            // 32 lowercase hex digits.
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    public static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared there.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static Object getStatic(String className, String field) throws Exception {
        // Loads the class by name so tests can reach private statics of SDK classes; the null
        // target reads the static value.
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
