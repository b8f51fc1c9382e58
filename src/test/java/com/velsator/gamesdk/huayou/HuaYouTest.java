/*
 * Robolectric tests that drive the HuaYou channel manager both through MainActivity's buttons and
 * by direct calls on the YMHuaYouSdkManager singleton. setUp resets shared state, accepts the
 * privacy prompt, starts a local HTTP server that records every request, writes the manifest
 * meta-data (including that server's URL), and only then creates the application and the activity.
 * The record callbacks and the custom callback adapter all append to one events list, and each
 * test compares that list's final order to an expected string. TestSupport.await polls conditions
 * because results arrive later, not during the click or call itself.
 */
package com.velsator.gamesdk.huayou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.example.myapplication.MainActivity;
import com.example.myapplication.R;
import com.example.myapplication.TestSupport;
import com.sum.wmly.WsdkManger;
import com.sum.wmly.domain.PayInfor;
import com.sun.net.httpserver.HttpServer;
import com.velsator.gamesdk.pay.YMPayInfo;
import com.velsator.gamesdk.role.YMRoleInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HuaYouTest {

    /**
     * Receives one string per callback, filled by record() and the adapter in the third test; a
     * CopyOnWriteArrayList lets callbacks add entries while await reads its size.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Filled by the local server, one entry per request, shaped like "POST
     * /joint/role/report|null|{json}" as the first test's assertion shows.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private HttpServer joint;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.agreePrivacy();
        // Every request gets the same success JSON, so role reports succeed without a real
        // backend.
        joint = TestSupport.answering("{\"code\":0,\"msg\":\"ok\"}", requests);
        TestSupport.meta("Wsdk_GameId", "123");
        TestSupport.meta("key", "k1");
        // Points the joint calls at the local server, which is why role reports show up in
        // requests.
        TestSupport.meta("joint_base_url", TestSupport.url(joint));
        TestSupport.meta("merchant_code", "M1");
        TestSupport.meta("joint_app_id", "J1");
        TestSupport.meta("joint_app_secret", "S1");
        // Runs after every meta-data write, so start-up code reading them sees the test values.
        TestSupport.app().onCreate();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains work posted to the main looper during start-up, such as the lifecycle calls the
        // first test checks in the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        joint.stop(0);
    }

    @Test
    public void loginRolePayAndExitThroughTheChannel() throws Exception {
        assertTrue(YMHuaYouSdkManager.getInstance().isInitialized());
        // Shows the activity's resume reached the channel object, as seen in the log under its
        // tag.
        assertTrue(ShadowLog.getLogsForTag("WsdkManger").toString().contains("onResume"));
        WsdkManger channel = WsdkManger.getInstance(main);
        // Fixes the user that the channel's login will return, so the expected UID and token are
        // known.
        channel.setStandInUser("hy_1001", "hy-token");

        main.findViewById(R.id.btn_login).performClick();
        TestSupport.await(() -> text().startsWith("登录成功"));
        assertEquals("登录成功\nUID：hy_1001\n用户名：hy_1001\nToken：hy-token", text());

        main.findViewById(R.id.btn_uprole).performClick();
        // The role button's report lands asynchronously; server id "1" is what that button sends.
        TestSupport.await(() -> channel.getRoleInfo() != null);
        assertEquals("1", channel.getRoleInfo().getServerId());
        // The upload-success log is written only after the server has replied, so request 0 exists
        // from here on.
        TestSupport.await(() -> TestSupport.logged("channel.yimoxingchen", "onDataUploadSuccess") != null);
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /joint/role/report|null|{"));
        assertTrue(requests.get(0).contains("\"uid\":\"hy_1001\""));

        ((EditText) main.findViewById(R.id.enterGoodsId)).setText("gem_60");
        // The 1-fen button produces an amount of "0.01".
        main.findViewById(R.id.btn_pay_1fen).performClick();
        TestSupport.await(() -> text().startsWith("支付失败"));
        PayInfor pay = channel.getLastPay();
        assertEquals("0.01", pay.getAmount());
        // The sign is an MD5 over uid, role id, cp order id, amount and key joined by '#'; with
        // key "k1" from meta-data this gives "hy_1001#r1001#<order>#0.01#k1".
        assertEquals(TestSupport.md5("hy_1001#r1001#" + pay.getCpOrderID() + "#0.01#k1"), pay.getSign());
        // In this setup the channel payment ends unpaid, so the failure message carries the
        // channel's reason.
        assertTrue(text(), text().startsWith("支付失败：华游支付失败：未支付：qk"));

        main.findViewById(R.id.btn_exit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void payAndRoleValidation() throws Exception {
        YMHuaYouSdkManager manager = YMHuaYouSdkManager.getInstance();
        YMRoleInfo role = new YMRoleInfo().setRoleId("r1").setServerId("1");
        YMPayInfo payInfo = new YMPayInfo().setOrderId("o1").setPayable("6");

        // No channel uid is set yet, so pay fails with -4.
        manager.pay(main, role, payInfo, record("pay before login"));
        // Sets the uid directly to act as logged in without running a channel login.
        manager.channelUid = "hy_1001";
        // Server id "0" and the non-numeric "s1" are both rejected with -3, as are server "x" and
        // the amount "six" below.
        manager.reportRole(new YMRoleInfo().setServerId("0"), null, record("role server 0"));
        manager.reportRole(new YMRoleInfo().setServerId("s1"), null, record("role server s1"));
        manager.pay(main, new YMRoleInfo().setServerId("x"), payInfo, record("pay server x"));
        manager.pay(main, role, new YMPayInfo().setOrderId("o2").setPayable("six"), record("pay bad amount"));
        // The five failures may arrive after their calls return, so the test waits before starting
        // the real pay.
        TestSupport.await(() -> events.size() == 5);
        manager.pay(main, role, payInfo, record("pay"));
        // Issued while the first pay is still pending, so it fails at once with -6 and is recorded
        // before "pay ok o1".
        manager.pay(main, role, payInfo, record("pay again"));
        manager.config.setAppKey("");
        // With the key emptied, pay is refused with -3 before the pending pay finishes.
        manager.pay(main, role, payInfo, record("pay no key"));
        TestSupport.await(() -> events.size() == 8);

        assertEquals("[pay before login -4, role server 0 -3, role server s1 -3, pay server x -3,"
                + " pay bad amount -3, pay again -6, pay no key -3, pay ok o1]", events.toString());
    }

    @Test
    public void staleLoginIsDroppedAndAccountChangeAnnouncesFirst() throws Exception {
        YMHuaYouSdkManager manager = YMHuaYouSdkManager.getInstance();
        manager.callback = new YMHuaYouCallback.Adapter() {
            @Override
            public void onLoginSuccess(String uid, String token) {
                events.add("login " + uid);
            }

            @Override
            public void onLogout() {
                events.add("logout");
            }

            @Override
            public void onChangeAccount() {
                events.add("change");
            }
        };
        // Building the task bumps loginGeneration first; the logout that follows makes this task
        // stale, so its run adds no "login old".
        Runnable stale = new YMHuaYouSdkManager.ChannelLoginTask(manager, "old", ++manager.loginGeneration, "t0", false);
        manager.logout();
        stale.run();
        shadowOf(Looper.getMainLooper()).idle();

        WsdkManger.getInstance(main).setStandInUser("hy_2002", "t2");
        // changeAccount announces logout and change before the new login, which makes four events
        // in all.
        manager.changeAccount();
        TestSupport.await(() -> events.size() == 4);
        // Built with the current generation, so it is accepted; the true flag adds "change" before
        // "login hy_3003".
        new YMHuaYouSdkManager.ChannelLoginTask(manager, "hy_3003", manager.loginGeneration, "t3", true).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[logout, logout, change, login hy_2002, change, login hy_3003]", events.toString());
        assertEquals("hy_3003", manager.getChannelUid());
    }

    /**
     * Records a success as "name ok data" and a failure as "name code", so each test can assert
     * the full sequence as one string.
     */
    private YMHuaYouOperationCallback record(final String name) {
        return new YMHuaYouOperationCallback() {
            @Override
            public void onSuccess(String data) {
                events.add(name + " ok " + data);
            }

            @Override
            public void onFailure(int code, String message) {
                events.add(name + " " + code);
            }
        };
    }

    /**
     * The activity's user-info text, where login and pay results are displayed.
     */
    private String text() {
        return ((TextView) main.findViewById(R.id.tv_userInfo)).getText().toString();
    }
}
