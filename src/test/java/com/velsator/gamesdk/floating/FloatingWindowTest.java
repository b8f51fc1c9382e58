/*
 * Checks the floating ball shown after login: its theme and badge, opening and closing the
 * personal center, dragging and docking to a screen edge, collapsing after a delay, and teardown
 * with the activity. setUp logs in through the login dialog's bridge against the local backend and
 * waits until the ball shows with an icon, so each test starts from a visible ball. Touch input is
 * fed straight to the ball's view, results are read from its mLayoutParams, and timing is driven
 * by advancing the paused main looper.
 */
package com.velsator.gamesdk.floating;

import static com.example.myapplication.TestSupport.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.myapplication.MainActivity;
import com.example.myapplication.R;
import com.example.myapplication.TestSupport;
import com.example.myapplication.TestViews;
import com.sun.net.httpserver.HttpServer;
import com.velsator.gamesdk.YMGameAPP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {

    private HttpServer backend;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Its m-prefixed fields are read directly because this test sits in the manager's package.
     */
    private YMFloatingWindowManager ball;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.agreePrivacy();
        backend = TestSupport.startBackend();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.btn_login).performClick();
        js(TestViews.findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0),
                "loginSuccess", "u1001", "tk-1", "alice");
        ball = TestSupport.floatingWindow();
        // The icon drawable arrives asynchronously, so await idles the looper until the ball is
        // showing and an icon is set.
        TestSupport.await(() -> ball.isShowing() && ball.mFloatingIconView.getDrawable() != null);
    }

    @After
    public void tearDown() {
        backend.stop(0);
    }

    @Test
    public void ballShowsThemeAndOpensThePersonalCenter() throws Exception {
        assertTrue(ball.mFloatingView.isAttachedToWindow());
        assertTrue(ball.mFloatingIconView.getDrawable() instanceof BitmapDrawable);
        TextView badge = badge();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // After setUp the badge must be visible, with white text on 0xFFE53935.
        assertEquals("福利", badge.getText().toString());
        assertEquals(0xFFFFFFFF, badge.getCurrentTextColor());
        assertEquals(0xFFE53935, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());

        // Clicking the ball hides it and adds the personal center as the last child of the content
        // view.
        ball.mFloatingView.performClick();
        assertFalse(ball.isShowing());
        ViewGroup content = main.findViewById(android.R.id.content);
        View center = content.getChildAt(content.getChildCount() - 1);
        WebView page = TestViews.findAll(center, WebView.class).get(0);
        // The page URL is base_url followed by the personal route fragment.
        assertEquals(TestSupport.url(backend) + "#/pages/personal/personal", shadowOf(page).getLastLoadedUrl());
        // 300 ms of looper time lets the delayed config script run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String config = shadowOf(page).getLastEvaluatedJavascript();
        // The evaluated script must carry the logged-in token tk-1 and app_id 10001.
        assertTrue(config, config.contains("var cfg={\"token\":\"tk-1\",\"app_id\":\"10001\"}"));

        // Closing detaches the center's view and shows the ball again.
        js(page, "closePersonalCenter");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(center.getParent());
        assertTrue(ball.isShowing());

        // Clearing the icon first proves refreshFloatingWindowTheme sets a new drawable, not that
        // the old one stayed.
        ball.mFloatingIconView.setImageDrawable(null);
        YMGameAPP.getInstance().refreshFloatingWindowTheme();
        TestSupport.await(() -> ball.mFloatingIconView.getDrawable() != null);

        // Destroying the activity must hide the ball and release its view.
        main.finish();
        controller.pause().stop().destroy();
        assertFalse(ball.isShowing());
        assertNull(ball.mFloatingView);
    }

    @Test
    public void dragDocksToTheNearerEdgeThenCollapsesAndBadgeRules() throws Exception {
        // Coordinates are in decor-view pixels; size is the ball's expanded height, which equals
        // its width until it collapses.
        int width = main.getWindow().getDecorView().getWidth();
        int size = ball.mLayoutParams.height;
        // The drop point 10 + width/2 + 20 lies 30 px right of centre, so the ball docks right at
        // x = width - size; width 1080 and size 150 give x 930.
        drag(10, 200, 10 + width / 2 + 20, 260);
        assertEquals(width - size, ball.mLayoutParams.x);
        assertEquals(size, ball.mLayoutParams.width);
        // Collapse falls between 2.9 and 3.1 seconds after release: still full width at 2900 ms,
        // half width 200 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(size, ball.mLayoutParams.width);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(size / 2, ball.mLayoutParams.width);
        // Collapsing to half width at the right edge moves x to width - size/2, 1005 with the
        // numbers above, so half the ball stays on screen.
        assertEquals(width - size / 2, ball.mLayoutParams.x);

        // Dropping at width/2 - 40 is left of centre, so the ball docks at x 0.
        drag(width - 10, 200, width / 2 - 40, 200);
        assertEquals(0, ball.mLayoutParams.x);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(size / 2, ball.mLayoutParams.width);
        // On the left edge the container shrinks to size/2 and its first child gets a left margin
        // of -size/2, -75 for size 150.
        assertEquals(-size / 2, ((ViewGroup.MarginLayoutParams) ((ViewGroup) ball.mFloatingView).getChildAt(0)
                .getLayoutParams()).leftMargin);

        TextView badge = badge();
        // ThemeBadgeConfig takes enabled, text, text colour and background colour; an unparseable
        // text colour falls back to white and an rgb() string parses to 0xFF008000.
        ball.updateBadge(new ThemeBadgeConfig(true, "新", "not-a-colour", "rgb(0, 128, 0)"));
        assertEquals(0xFFFFFFFF, badge.getCurrentTextColor());
        assertEquals(0xFF008000, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
        // Empty text hides the badge even when enabled.
        ball.updateBadge(new ThemeBadgeConfig(true, "", "#000000", "#FFFFFF"));
        assertEquals(View.GONE, badge.getVisibility());
        // Empty colour strings give a 0xFFFF0000 background, unlike the 0xFFE53935 seen after
        // setUp.
        ball.updateBadge(new ThemeBadgeConfig(true, "新", "", ""));
        assertEquals(0xFFFF0000, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
        // A disabled config and a null one both hide the badge.
        ball.updateBadge(new ThemeBadgeConfig(false, "新", "", ""));
        assertEquals(View.GONE, badge.getVisibility());
        ball.updateBadge(null);
        assertEquals(View.GONE, badge.getVisibility());
    }

    /**
     * Down, move and up in 10 ms steps with the same down time form one gesture; the single move
     * jumps straight to the target.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        ball.mFloatingView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        ball.mFloatingView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        ball.mFloatingView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * mBadgeView is private, so it is read by reflection.
     */
    private TextView badge() throws Exception {
        return (TextView) TestSupport.field(ball, "mBadgeView");
    }
}
