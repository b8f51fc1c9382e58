/*
 * Checks the launch path with privacy already agreed: the splash starts MainActivity directly, and
 * MainActivity built from that intent shows the init success text.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.velsator.gamesdk.privacy.YMPrivacySplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void agreedLaunchOpensMainActivityAndInitSucceeds() {
        // Set before the splash is built; with agreement stored, the splash starts the next
        // activity during setup, which getNextStartedActivity then reads.
        TestSupport.agreePrivacy();
        YMPrivacySplashActivity splash = Robolectric.buildActivity(YMPrivacySplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("初始化成功", ((TextView) main.findViewById(R.id.tv_userInfo)).getText().toString());
    }
}
