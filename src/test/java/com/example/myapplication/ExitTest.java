/*
 * Robolectric tests of the exit path. The first test logs in through the login page's JavaScript
 * bridge and waits for the floating window. It then clicks exit and checks that the activity
 * finishes, the floating window hides, and the adapter factory reports no exit dialog and supports
 * function 0 but not 1. The second test calls YMGameSdk.exit four times and records each callback
 * result in order, covering a second call while a dialog is open, confirm, cancel and back.
 */
package com.example.myapplication;

import static com.example.myapplication.TestSupport.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.quicksdk.apiadapter.IAdapterFactory;
import com.quicksdk.apiadapter.yimoxingchen.AdapterFactory;
import com.sun.net.httpserver.HttpServer;
import com.velsator.gamesdk.YMGameAPP;
import com.velsator.gamesdk.YMGameSdk;
import com.velsator.gamesdk.YMGameSdkCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    /**
     * Reset comes before agreePrivacy, so the stored agreement is not wiped by the reset.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.agreePrivacy();
    }

    @Test
    public void exitButtonFinishesTheGameAndRemovesTheBall() throws Exception {
        HttpServer backend = TestSupport.startBackend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_login).performClick();
        js(TestViews.findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0),
                "loginSuccess", "u1001", "tk-1", "alice");
        // The floating window shows up after login completes, so the test polls rather than
        // asserting at once.
        TestSupport.await(() -> TestSupport.floatingWindow().isShowing());

        main.findViewById(R.id.btn_exit).performClick();
        assertTrue(main.isFinishing());
        assertFalse(TestSupport.floatingWindow().isShowing());
        IAdapterFactory adapters = new AdapterFactory();
        assertFalse(adapters.adtSdk().isShowExitDialog());
        assertTrue(adapters.adtExtend().isFunctionSupported(0));
        assertFalse(adapters.adtExtend().isFunctionSupported(1));
        backend.stop(0);
    }

    @Test
    public void confirmationConfirmCancelBackAndAlreadyShowing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        YMGameSdk sdk = new YMGameSdk(YMGameAPP.getInstance());
        List<String> results = new ArrayList<String>();

        sdk.exit(main, record(results));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
        // This second call comes while the first dialog is still unanswered; it fails at once with
        // -3, which is why -3 leads the results.
        sdk.exit(main, record(results));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work queued by the click so the result is recorded before the next
        // exit call.
        shadowOf(Looper.getMainLooper()).idle();

        sdk.exit(main, record(results));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        sdk.exit(main, record(results));
        // Back on the dialog counts as a cancel, giving the same -2 as the negative button.
        ShadowAlertDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Trace of the order: second call -3, confirm succeeds with "exit", cancel -2, back -2.
        assertEquals("[failure -3, success exit, failure -2, failure -2]", results.toString());
    }

    /**
     * Only the error code is recorded on failure, so message wording can change without affecting
     * the expected string.
     */
    private static YMGameSdkCallback record(final List<String> results) {
        return new YMGameSdkCallback() {
            @Override
            public void onSuccess(String result) {
                results.add("success " + result);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                results.add("failure " + errorCode);
            }
        };
    }
}
