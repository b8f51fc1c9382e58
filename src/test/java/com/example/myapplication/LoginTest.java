/*
 * Robolectric tests of login through a web page shown in a dialog. The first test checks the page
 * URL and the injected window.SDK_CONFIG script. It then calls the page's loginSuccess bridge and
 * follows the result into the session, the status text, an event log, the floating window and
 * logout. The second test walks the failure paths in order: privacy refused, page cancel, page
 * failure, a page of another origin, back, an invalid base URL and a cleared app instance, reading
 * each outcome from the status text.
 */
package com.example.myapplication;

import static com.example.myapplication.TestSupport.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bytedance.ads.convert.BDConvert;
import com.quicksdk.apiadapter.yimoxingchen.UserAdapter;
import com.sun.net.httpserver.HttpServer;
import com.velsator.gamesdk.internal.YMSdkSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private HttpServer backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Each test gets its own local backend; tearDown stops it even when the test fails.
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop(0);
    }

    @Test
    public void loginThroughThePageThenLogout() throws Exception {
        TestSupport.agreePrivacy();
        TestSupport.meta("bd_app_id", "bd-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Flushes main-looper work queued during activity setup before the login click.
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.btn_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = TestViews.findAll(dialog.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("http://localhost:" + backend.getAddress().getPort() + "/", shadowOf(page).getLastLoadedUrl());
        // Advances the main looper 200 ms so the queued config script has been evaluated before it
        // is read back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        String config = shadowOf(page).getLastEvaluatedJavascript();
        YMSdkSession session = YMSdkSession.getInstance(main);
        assertTrue(config, config.contains("window.SDK_CONFIG={app_id:'10001',channel_id:'0',alliance:''"));
        // The device id in the script must equal the one the session holds.
        assertTrue(config, config.contains("device_id:'" + session.getDeviceId() + "'"));

        js(page, "loginSuccess", "u1001", "tk-1", "alice");
        assertEquals("u1001", session.getUserId());
        assertEquals("tk-1", session.getToken());
        // The text shows the token as 0, while the session holds tk-1, as checked just above.
        assertEquals("登录成功\nUID：u1001\n用户名：alice\nToken：0", text(main));
        // Checks the second entry logged under that tag, which must be the login event.
        assertTrue(ShadowLog.getLogsForTag(BDConvert.TAG).get(1).msg.startsWith("event login"));
        TestSupport.await(() -> TestSupport.floatingWindow().isShowing());
        // A successful login also closes the login dialog.
        assertFalse(dialog.isShowing());

        main.findViewById(R.id.btn_logout).performClick();
        assertEquals("注销成功", text(main));
        // After logout the adapter returns no user info.
        assertNull(UserAdapter.getInstance().getUserInfo(main));
    }

    @Test
    public void failureCancelPrivacyExitBadAddressAndNoInitReachTheNotifier() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_login).performClick();
        // Privacy is not agreed yet, so login shows the privacy dialog; choosing exit ends login
        // with the privacy failure text.
        View exit = TestViews.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退出游戏");
        exit.performClick();
        assertEquals("登录失败：用户未同意隐私协议", text(main));

        TestSupport.agreePrivacy();
        main.findViewById(R.id.btn_login).performClick();
        js(loginPage(), "loginCancel");
        assertEquals("登录取消", text(main));

        main.findViewById(R.id.btn_login).performClick();
        js(loginPage(), "loginFailure", "1002", "密码错误");
        assertEquals("登录失败：密码错误", text(main));

        // A page of another origin reaches no login; back cancels as the page's cancel does.
        main.findViewById(R.id.btn_login).performClick();
        // After the page moves to another origin, the loginSuccess call has no effect and the text
        // keeps the previous failure.
        loginPage().loadUrl("http://other.example/");
        js(loginPage(), "loginSuccess", "u9", "tk-9", "mallory");
        assertEquals("登录失败：密码错误", text(main));
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals("登录取消", text(main));

        TestSupport.meta("base_url", "ftp://bad.example/");
        // Clearing the cached session makes the next login read the new base_url; an ftp address
        // fails without leaving a dialog open.
        TestSupport.setStatic("com.velsator.gamesdk.internal.YMSdkSession", "sInstance", null);
        main.findViewById(R.id.btn_login).performClick();
        assertEquals("登录失败：登录地址无效", text(main));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the app instance cleared, login fails with the not-initialised text.
        TestSupport.setStatic("com.velsator.gamesdk.YMGameAPP", "sInstance", null);
        main.findViewById(R.id.btn_login).performClick();
        assertEquals("登录失败：SDK未初始化", text(main));
    }

    /**
     * Always reads the first WebView in the latest dialog, so call it only after the click that
     * opened a new login dialog.
     */
    private static WebView loginPage() {
        return TestViews.findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
    }

    private static String text(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_userInfo)).getText().toString();
    }
}
