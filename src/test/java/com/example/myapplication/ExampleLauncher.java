/*
 * Runs the launch path under Robolectric. It builds the privacy splash activity, takes the dialog
 * that activity showed, prints the dialog's texts and saves a PNG; then it clicks the agree button
 * and starts the activity the splash launched, handled the same way. show draws the activity
 * window, and when a dialog is still showing it draws the dialog window onto the same bitmap, so
 * the image holds both layers.
 */
package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsator.gamesdk.privacy.YMPrivacySplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the example as a player would, from the launcher activity, under Robolectric: prints the
 * texts on screen and writes each screen to target/. Not a test; the README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    @Test
    public void launch() throws Exception {
        // Sends Robolectric's captured android.util.Log output to stdout so SDK logs appear
        // alongside the printed texts.
        ShadowLog.stream = System.out;
        YMPrivacySplashActivity splash = Robolectric.buildActivity(YMPrivacySplashActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        show("launcher", splash, privacy);

        View agree = TestViews.findByText(privacy.getWindow().getDecorView(), "同意并继续游戏");
        // Without an agree button the run ends after the first screen instead of failing.
        if (agree == null) {
            return;
        }
        agree.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        show("main", main, null);
    }

    private static void show(String name, Activity activity, Dialog dialog) throws Exception {
        View screen = activity.getWindow().getDecorView();
        System.out.println("==== " + name + " screen ====");
        printTexts(screen);
        // A view not yet laid out has zero size and createBitmap rejects zero dimensions, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            printTexts(dialog.getWindow().getDecorView());
            dialog.getWindow().getDecorView().draw(canvas);
        }
        // The path is relative to the working directory; target/ must already exist or
        // FileOutputStream throws.
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== written " + png.getPath() + " ====");
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with all its children, so only
        // visible texts are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views print nothing, which keeps blank lines out of the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
