/*
 * Checks that conversion events are logged only once privacy is agreed and only when a bd_app_id
 * is configured. The first half goes through the privacy splash, starts MainActivity from the
 * intent it launches, then logs in and pays, reading event lines from the log under BDConvert.TAG.
 * The second half resets the SDK, removes bd_app_id and repeats the login, expecting an empty log.
 */
package com.velsator.gamesdk.convert;

import static com.example.myapplication.TestSupport.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.bytedance.ads.convert.BDConvert;
import com.example.myapplication.MainActivity;
import com.example.myapplication.R;
import com.example.myapplication.TestSupport;
import com.example.myapplication.TestViews;
import com.velsator.gamesdk.privacy.YMPrivacySplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void eventsFlowOnlyAfterAgreementAndOnlyWithAnAppId() throws Exception {
        // Set before the splash is built; channel_id is expected back in the init line.
        TestSupport.meta("bd_app_id", "bd-1");
        TestSupport.meta("channel_id", "c55");
        YMPrivacySplashActivity splash = Robolectric.buildActivity(YMPrivacySplashActivity.class).setup().get();
        // Nothing is logged while the privacy dialog still waits for agreement.
        assertEquals("[]", bdLogs());
        TestViews.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意并继续游戏").performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Building MainActivity from the splash's started intent keeps what the splash passed on;
        // the idle then runs posted initialisation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[init appId=bd-1 channel=c55]", bdLogs());

        main.findViewById(R.id.btn_login).performClick();
        // The fourth argument selects the four-parameter loginSuccess and appears as the login
        // event's type.
        js(page(main), "loginSuccess", "u1001", "tk-1", "alice", "1");
        ((EditText) main.findViewById(R.id.enterGoodsId)).setText("gem_600");
        // Pays with the goods id typed into enterGoodsId; the page then reports success with an
        // empty JSON object.
        main.findViewById(R.id.btn_pay_1yuan).performClick();
        js(page(main), "paymentSuccess", "{}");
        String logs = bdLogs();
        assertTrue(logs, logs.contains("event login {\"type\":\"1\"}"));
        // The order id must be qk followed by digits and the amount a two-decimal string, 1.00 for
        // this button.
        assertTrue(logs, logs.matches("(?s).*event purchase \\{\"order_id\":\"qk\\d+\",\"item_id\":\"gem_600\",.*\"amount\":\"1.00\"}.*"));

        // reset clears the conversion manager's initialised flag, and ShadowLog.clear drops the
        // first half's lines, so an empty log means nothing was initialised or sent.
        TestSupport.reset();
        TestSupport.meta("bd_app_id", null);
        ShadowLog.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_login).performClick();
        js(page(main), "loginSuccess", "u1001", "tk-1", "alice", "1");
        assertEquals("[]", bdLogs());
    }

    /**
     * A WebView inside the content view wins when there is one; otherwise the one in the latest
     * dialog is used.
     */
    private static WebView page(MainActivity main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        java.util.List<WebView> inContent = TestViews.findAll(content, WebView.class);
        return inContent.isEmpty()
                ? TestViews.findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0)
                : inContent.get(0);
    }

    /**
     * Joins the messages as [a, b], matching List.toString, so an empty log reads [].
     */
    private static String bdLogs() {
        StringBuilder out = new StringBuilder("[");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BDConvert.TAG)) {
            out.append(out.length() > 1 ? ", " : "").append(item.msg);
        }
        return out.append("]").toString();
    }
}
