/*
 * Drives role reporting and the customer-service popup through MainActivity under Robolectric,
 * with local HTTP servers in place of the backend. Each test points the base_url meta-data at a
 * server, logs in by calling the login page's JavaScript bridge directly, then clicks buttons or
 * calls the popup helper and waits for log lines or overlay views. Time-based behaviour is checked
 * by advancing the paused main looper, so the popup's 30-second delay costs no real time. Every
 * server started goes into one list so tearDown can stop them all.
 */
package com.example.myapplication;

import static com.example.myapplication.TestSupport.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.velsator.gamesdk.internal.YMSdkSession;
import com.velsator.gamesdk.personal.YMCustomerServiceHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RoleReportTest {

    /**
     * Log tag under which the role-report callbacks log their results; the assertions search it
     * for onDataUploadSuccess and onDataUploadFailure lines.
     */
    private static final String TAG = "channel.yimoxingchen";
    /**
     * Tests read servers back by index in start order, so servers.get(1) is the second one started
     * in that test.
     */
    private final List<HttpServer> servers = new CopyOnWriteArrayList<HttpServer>();
    private MainActivity main;

    /**
     * Fresh SDK statics and an agreed privacy flag before every test, so no singleton from an
     * earlier test carries over.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.agreePrivacy();
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void reportRoleAfterLoginReachesTheLoginCallback() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<String>();
        servers.add(TestSupport.answering("{\"code\":0,\"msg\":\"ok\"}", requests));
        TestSupport.meta("base_url", TestSupport.url(servers.get(0)));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_login).performClick();
        // Plays the page reporting a successful login with token tk-1, the token later expected in
        // the report's Authorization header.
        js(TestViews.findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0),
                "loginSuccess", "u1001", "tk-1", "alice");

        main.findViewById(R.id.btn_uprole).performClick();
        // The upload finishes off the main thread; await keeps idling the looper until the success
        // line appears, so the last recorded request is the report.
        TestSupport.await(() -> TestSupport.logged(TAG, "onDataUploadSuccess") != null);
        String report = requests.get(requests.size() - 1);
        // Requests are recorded as METHOD uri|Authorization|body, so the raw token with no scheme
        // prefix must be the Authorization header.
        assertTrue(report, report.startsWith("POST /game-role/report|tk-1|"));
        // Everything after the last '|' is the JSON body; roleLevel and serverId are compared as
        // strings, so the SDK must send them quoted.
        JSONObject role = new JSONObject(report.substring(report.lastIndexOf('|') + 1));
        assertEquals("r1001", role.getString("roleId"));
        assertEquals("星辰剑客", role.getString("roleName"));
        assertEquals("10", role.getString("roleLevel"));
        assertEquals("1", role.getString("serverId"));

        // This server answers HTTP 200 but with code 500 in the JSON, so failure has to be decided
        // by the body's code, not the HTTP status.
        servers.add(TestSupport.answering("{\"code\":500,\"msg\":\"role rejected\"}", requests));
        // Dropping the session singleton before changing base_url makes getInstance build a new
        // session; the token is set again on that new instance for the second report.
        TestSupport.setStatic("com.velsator.gamesdk.internal.YMSdkSession", "sInstance", null);
        TestSupport.meta("base_url", TestSupport.url(servers.get(1)));
        YMSdkSession.getInstance(main).setToken("tk-1");
        main.findViewById(R.id.btn_uprole).performClick();
        TestSupport.await(() -> TestSupport.logged(TAG, "onDataUploadFailure") != null);
        // The failure callback must receive the body's code and msg unchanged.
        assertEquals("onDataUploadFailure code=500 msg=role rejected", TestSupport.logged(TAG, "onDataUploadFailure"));
    }

    /**
     * Walks the popup through its gates in order: no user, the 30-second delay, the opt-out
     * surviving a simulated relaunch, and a backend answer that disables it.
     */
    @Test
    public void popupShowsThirtySecondsLaterUnlessOptedOutDisabledOrLoggedOut() throws Exception {
        servers.add(TestSupport.startBackend());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        YMSdkSession session = YMSdkSession.getInstance(main);

        // Without a user id and token, nothing appears even after 31 seconds of looper time.
        YMCustomerServiceHelper.maybeShowOnRoleReport(main);
        assertNull(popup(Duration.ofSeconds(31)));

        session.setUserId("u1001");
        session.setToken("tk-1");
        YMCustomerServiceHelper.maybeShowOnRoleReport(main);
        // popup() advances the looper by its argument on each call, so time adds up: 29 seconds
        // here plus 1 more makes 30, when the overlay must exist.
        assertNull(popup(Duration.ofSeconds(29)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.await(() -> popup(Duration.ZERO) != null);
        View popup = popup(Duration.ZERO);
        assertNotNull(TestViews.findByText(popup, "微信号  ym_kefu"));
        ImageView qr = TestViews.findAll(popup, ImageView.class).get(0);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        // Ticking the checkbox before closing with × is the opt-out; closing must remove the
        // overlay from the content view.
        TestViews.findAll(popup, CheckBox.class).get(0).setChecked(true);
        TestViews.findByText(popup, "×").performClick();
        assertNull(popup(Duration.ZERO));

        // newProcess clears the once-per-launch flag and the session singleton while
        // SharedPreferences survive, as after a restart; RUNNING staying false shows the helper
        // returned without scheduling anything.
        TestSupport.newProcess();
        YMSdkSession.getInstance(main).setUserId("u1001");
        YMSdkSession.getInstance(main).setToken("tk-1");
        YMCustomerServiceHelper.maybeShowOnRoleReport(main);
        assertFalse(running());
        assertNull(popup(Duration.ofSeconds(31)));

        // This server answers every request with qrPopupEnabled 0, and a different user is logged
        // in for this relaunch.
        servers.add(TestSupport.answering(
                "{\"code\":0,\"data\":{\"qrPopupEnabled\":0,\"wechatAccount\":\"ym_kefu\"}}", new CopyOnWriteArrayList<String>()));
        TestSupport.newProcess();
        TestSupport.meta("base_url", TestSupport.url(servers.get(1)));
        YMSdkSession.getInstance(main).setUserId("u2002");
        YMSdkSession.getInstance(main).setToken("tk-2");
        YMCustomerServiceHelper.maybeShowOnRoleReport(main);
        // After the full 30 seconds the helper finishes, RUNNING goes false, and still no overlay
        // is added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSupport.await(() -> !running());
        assertNull(popup(Duration.ofSeconds(1)));
    }

    /**
     * Reads the helper's private static RUNNING flag by reflection; the test treats true as a
     * popup attempt still pending.
     */
    private static boolean running() throws Exception {
        return ((AtomicBoolean) TestSupport.getStatic(
                "com.velsator.gamesdk.personal.YMCustomerServiceHelper", "RUNNING")).get();
    }

    /** The customer-service overlay on the game's content view after the main looper ran for the time given. */
    private View popup(Duration after) {
        // Duration.ZERO only runs tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(after);
        ViewGroup content = main.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        // Only the last child of the content view is checked, matched by simple class name, so an
        // overlay covered by a later view counts as absent.
        return last.getClass().getSimpleName().equals("YMCustomerServiceQrOverlay") ? last : null;
    }
}
