/*
 * Robolectric tests of payment through a WebView overlay placed on top of the activity content.
 * The first test pays under a German locale and checks the pay route URL, the injected order
 * config, the success text, a purchase log and the removal of the overlay. The second covers a
 * missing goods id, page failure, closing by × and by the overlay's first child, an unpaid status
 * check that keeps the overlay, a paid status check against a separate backend, and a pay call
 * with no order info. The helpers find the overlay as the last child of android.R.id.content.
 */
package com.example.myapplication;

import static com.example.myapplication.TestSupport.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bytedance.ads.convert.BDConvert;
import com.quicksdk.apiadapter.yimoxingchen.PayAdapter;
import com.sun.net.httpserver.HttpServer;
import com.velsator.gamesdk.internal.YMSdkSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private HttpServer backend;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        backend = TestSupport.startBackend();
        TestSupport.agreePrivacy();
        TestSupport.meta("bd_app_id", "bd-1");
    }

    @After
    public void tearDown() {
        backend.stop(0);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void payOneCentThroughThePage() throws Exception {
        launchLoggedIn();
        ((EditText) main.findViewById(R.id.enterGoodsId)).setText("gem_60");
        main.findViewById(R.id.btn_pay_1fen).performClick();

        WebView page = payPage();
        // The pay page is the backend URL plus the #/pages/pay/pay route.
        assertEquals(TestSupport.url(backend) + "#/pages/pay/pay", shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String config = shadowOf(page).getLastEvaluatedJavascript();
        // The token is the one set in launchLoggedIn, and the order id starts with qk.
        assertTrue(config, config.contains("token:'tk-1',orderId:'qk"));
        assertTrue(config, config.contains("itemId:'gem_60',itemName:'钻石',payable:'0.01',roleId:'r1001'"));

        js(page, "paymentSuccess", "{\"orderNo\":\"P1\"}");
        assertTrue(text().startsWith("支付成功\nSDK订单号：qk"));
        assertTrue(text().contains("CP订单号：cp"));
        assertTrue(ShadowLog.getLogsForTag(BDConvert.TAG).toString().contains("purchase"));
        // No WebView remains under content after success, so the overlay has been removed.
        assertEquals(0, TestViews.findAll(content(), WebView.class).size());
    }

    @Test
    public void failureCloseStatusCheckAndMissingInput() throws Exception {
        launchLoggedIn();
        main.findViewById(R.id.btn_pay_1yuan).performClick();
        // An empty goods id shows a toast and opens no overlay.
        assertEquals("请输入商品ID", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestViews.findAll(content(), WebView.class).size());

        ((EditText) main.findViewById(R.id.enterGoodsId)).setText("gem_600");
        main.findViewById(R.id.btn_pay_1yuan).performClick();
        js(payPage(), "paymentFailed", "3", "余额不足");
        assertTrue(text().startsWith("支付失败：余额不足"));

        main.findViewById(R.id.btn_pay_1yuan).performClick();
        TestViews.findByText(content(), "×").performClick();
        assertTrue(text().startsWith("支付失败：用户关闭支付"));

        main.findViewById(R.id.btn_pay_1yuan).performClick();
        ((ViewGroup) overlay()).getChildAt(0).performClick();
        assertTrue(text().startsWith("支付失败：用户关闭支付"));

        // The stand-in answers unpaid: nothing is reported and the overlay stays.
        main.findViewById(R.id.btn_pay_1yuan).performClick();
        ((TextView) main.findViewById(R.id.tv_userInfo)).setText("");
        final View unpaidOverlay = overlay();
        js(payPage(), "watchPayStatus", "P2");
        // Losing and then regaining window focus is what starts the status query for the watched
        // order.
        returnFromPayApp();
        // Reads the overlay's query flag by reflection and waits until it turns false, which means
        // the query has finished.
        TestSupport.await(() -> !(Boolean) TestSupport.field(unpaidOverlay, "payStatusQuerying"));
        assertEquals("", text());
        assertEquals(unpaidOverlay, overlay());

        // A backend of the test's own that answers paid: the return from the pay app reports success.
        List<String> requests = new CopyOnWriteArrayList<String>();
        HttpServer paid = TestSupport.answering("{\"code\":0,\"data\":true}", requests);
        TestSupport.newProcess();
        TestSupport.meta("base_url", TestSupport.url(paid));
        // The token is set only after newProcess, and the status request below must carry tk-2.
        YMSdkSession.getInstance(main).setToken("tk-2");
        main.findViewById(R.id.btn_pay_1yuan).performClick();
        js(payPage(), "watchPayStatus", "P3");
        returnFromPayApp();
        TestSupport.await(() -> text().startsWith("支付成功"));
        // The first request to the paid backend must be the status GET for order P3 with token
        // tk-2.
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /game-order/pay-status?orderNo=P3&token=tk-2|tk-2|"));
        paid.stop(0);

        // A pay call through the adapter with no order info reports the no-order failure.
        PayAdapter.getInstance().pay(main, "qk1", "", null, null);
        assertTrue(text().startsWith("支付失败：没有订单信息"));
    }

    private void launchLoggedIn() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        YMSdkSession.getInstance(main).setToken("tk-1");
    }

    private void returnFromPayApp() {
        // Focus goes false and then true, in that order, to mimic leaving for the pay app and
        // coming back.
        overlay().dispatchWindowFocusChanged(false);
        overlay().dispatchWindowFocusChanged(true);
    }

    private View content() {
        return main.findViewById(android.R.id.content);
    }

    private View overlay() {
        ViewGroup content = (ViewGroup) content();
        // The overlay is taken as the last child of content, so it must be the view added most
        // recently.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private WebView payPage() {
        return TestViews.findAll(overlay(), WebView.class).get(0);
    }

    private String text() {
        return ((TextView) main.findViewById(R.id.tv_userInfo)).getText().toString();
    }
}
