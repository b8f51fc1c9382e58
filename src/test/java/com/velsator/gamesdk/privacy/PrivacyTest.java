/*
 * Robolectric tests for the privacy splash screen and for YMChannelInitGate, which holds back
 * channel start-up work until the user agrees. The splash tests click through the dialog and check
 * which activity is started next. They also cover missing agreement or policy URLs and a missing
 * main-activity entry. The gate test queues a Runnable plus static and singleton methods reached
 * by class name, and checks that they run once, in queue order, on the main thread after
 * agreement. It then checks that work queued after agreement runs at once. CALLS is shared by the
 * test and FakeChannel and is cleared before each test.
 */
package com.velsator.gamesdk.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.myapplication.MainActivity;
import com.example.myapplication.TestSupport;
import com.example.myapplication.TestViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    /**
     * Static so FakeChannel's methods, which the gate calls by name, can record into it.
     */
    static final List<String> CALLS = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        CALLS.clear();
    }

    @Test
    public void firstLaunchAgreeOpensTheGameAndTheNextLaunchGoesStraightThere() {
        // On a first launch the splash shows the privacy dialog instead of moving on.
        YMPrivacySplashActivity splash = Robolectric.buildActivity(YMPrivacySplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView links = (TextView) TestViews.findByText(dialog.getWindow().getDecorView(), "点击查看《用户协议》及《隐私政策》");
        ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class)[0].onClick(links);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertNotNull(TestViews.findByText(agreement.getWindow().getDecorView(), "用户协议"));
        WebView page = TestViews.findAll(agreement.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("http://localhost:18080/privacy/user-agreement.html", shadowOf(page).getLastLoadedUrl());
        // Just viewing the agreement starts nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Agreeing stores the choice, starts MainActivity and finishes the splash.
        TestViews.findByText(dialog.getWindow().getDecorView(), "同意并继续游戏").performClick();
        assertTrue(YMPrivacyManager.hasAgreed(splash));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A second launch finds the stored agreement and starts MainActivity without a dialog.
        YMPrivacySplashActivity again = Robolectric.buildActivity(YMPrivacySplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitMissingMainActivityAndMissingPrivacyUrls() throws Exception {
        YMPrivacySplashActivity splash = Robolectric.buildActivity(YMPrivacySplashActivity.class).setup().get();
        // Exiting finishes the splash without starting the game or storing agreement.
        TestViews.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退出游戏").performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(YMPrivacyManager.hasAgreed(splash));

        // With both URL entries removed, the splash starts MainActivity directly even though
        // agreement was never given.
        TestSupport.meta("ym_user_agreement_url", null);
        TestSupport.meta("ym_privacy_policy_url", null);
        splash = Robolectric.buildActivity(YMPrivacySplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Removes the main-activity entry from every activity's meta-data, leaving the splash no
        // target to start.
        for (ActivityInfo activity : shadowOf(TestSupport.app().getPackageManager())
                .getInternalMutablePackageInfo(TestSupport.app().getPackageName()).activities) {
            if (activity.metaData != null) {
                activity.metaData.remove("ym_main_activity");
            }
        }
        splash = Robolectric.buildActivity(YMPrivacySplashActivity.class).setup().get();
        // Without a target it stays open and shows a configuration error text in place of starting
        // anything.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        assertTrue(((TextView) TestViews.findAll(splash.getWindow().getDecorView(), TextView.class).get(0))
                .getText().toString().startsWith("启动配置缺失"));
    }

    @Test
    public void gateRunsDeferredTasksOnceOnTheMainThreadAfterAgreement() throws Exception {
        final Application app = TestSupport.app();
        YMChannelInitGate.defer(app, new Runnable() {
            @Override
            public void run() {
                CALLS.add("task main=" + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        // Queued by name: the gate finds the static onAppCreate(Application) on FakeChannel.
        YMChannelInitGate.deferStaticAppCreate(app, FakeChannel.class.getName(), "onAppCreate");
        // Queued by name: the gate calls getInstance(), then init(Context) on the object it
        // returns.
        YMChannelInitGate.deferSingletonAppCreate(app, FakeChannel.class.getName(), "getInstance", "init");
        // Before agreement none of the three queued items has run.
        assertTrue(CALLS.isEmpty());

        TestSupport.agreePrivacy();
        shadowOf(Looper.getMainLooper()).idle();
        // All three run on the main thread, in the order they were queued.
        assertEquals("[task main=true, static Application, singleton Context]", CALLS.toString());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Creating an activity and rewriting the stored agreement flag do not run the queued work
        // a second time, so the count stays 3.
        app.getSharedPreferences("ym_gamesdk_privacy", Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", true).commit();
        assertEquals(3, CALLS.size());

        YMChannelInitGate.defer(app, new Runnable() {
            @Override
            public void run() {
                CALLS.add("after");
            }
        });
        // Checked without idling the looper, so work queued after agreement runs at once.
        assertEquals("after", CALLS.get(3));
    }

    /** A channel SDK found by name, as the gate's reflective variants find one. */
    public static class FakeChannel {
        /**
         * The single object getInstance hands back, whose init the singleton variant then calls.
         */
        private static final FakeChannel INSTANCE = new FakeChannel();

        /**
         * Package-private static with an Application parameter, matched by the name given to
         * deferStaticAppCreate.
         */
        static void onAppCreate(Application app) {
            CALLS.add("static Application");
        }

        static FakeChannel getInstance() {
            return INSTANCE;
        }

        /**
         * Instance method with a Context parameter, reached through getInstance.
         */
        void init(Context context) {
            CALLS.add("singleton Context");
        }
    }
}
