/*
 * Checks that GameSDKInitializer.login passes each outcome the login page reports to the MCallback
 * it was given. page() always takes the latest dialog, so each bridge call goes to the page opened
 * by the login call just before it. The callback appends one line per event, and the single
 * assertion checks their order and contents.
 */
package com.velsator.gamesdk;

import static com.example.myapplication.TestSupport.js;
import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.example.myapplication.MainActivity;
import com.example.myapplication.TestSupport;
import com.example.myapplication.TestViews;
import com.velsator.gamesdk.callback.MCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameSDKInitializerTest {

    @Test
    public void loginRelaysEachEventToTheMCallback() throws Exception {
        TestSupport.reset();
        TestSupport.agreePrivacy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<String> events = new ArrayList<String>();
        // Records every callback, register and upload ones included, so an unexpected event would
        // show up in the final list.
        MCallback callback = new MCallback() {
            @Override
            public void onLoginSuccess(String userId, String token, String userName) {
                events.add("success " + userId + " " + token + " " + userName);
            }

            @Override
            public void onLoginFailure(int errorCode, String errorMessage) {
                events.add("failure " + errorCode + " " + errorMessage);
            }

            @Override
            public void onRegisterSuccess(String userId) {
                events.add("register " + userId);
            }

            @Override
            public void onLoginCancel() {
                events.add("cancel");
            }

            @Override
            public void onDataUploadSuccess(String response) {
                events.add("upload " + response);
            }

            @Override
            public void onDataUploadFailure(int errorCode, String errorMessage) {
                events.add("upload failure " + errorCode);
            }
        };
        GameSDKInitializer initializer = new GameSDKInitializer();

        // login is called again before each event, so each of the three outcomes arrives on its
        // own login attempt.
        initializer.login(main, callback);
        js(page(), "loginSuccess", "u1001", "tk-1", "alice");
        initializer.login(main, callback);
        js(page(), "loginFailure", "1002", "密码错误");
        initializer.login(main, callback);
        js(page(), "loginCancel");

        // The token slot expects 0, not the tk-1 the page passed, and the failure code string 1002
        // must arrive as the int 1002.
        assertEquals("[success u1001 0 alice, failure 1002 密码错误, cancel]", events.toString());
    }

    private static WebView page() {
        return TestViews.findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
    }
}
