/*
 * Robolectric tests for how the session and YMApkSigningBlockReader get the channel and alliance
 * ids. Each case writes a small zip to a temp file with a hand-built signing block just before the
 * central directory, and points the app's sourceDir at it. The tests cover a good block, a block
 * with the wrong magic (which falls back to a META-INF entry name), HumeSDK and manifest values,
 * and a pair whose length runs past the block. pair and block build the raw bytes; apk inserts
 * them and fixes the central-directory offset so the file stays a valid zip.
 */
package com.velsator.gamesdk.util;

import static com.example.myapplication.TestSupport.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.bytedance.hume.readapk.HumeSDK;
import com.example.myapplication.MainActivity;
import com.example.myapplication.R;
import com.example.myapplication.TestSupport;
import com.example.myapplication.TestViews;
import com.velsator.gamesdk.internal.YMSdkSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /**
     * Pair ids the reader looks up for the channel and the alliance values.
     */
    private static final int CHANNEL = 0x796D7863;
    private static final int ALLIANCE = 0x6C6D7A68;
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.agreePrivacy();
        app = TestSupport.app();
    }

    @Test
    public void signingBlockChannelAndAllianceReachTheLoginPage() throws Exception {
        // Good magic, holding both the channel and alliance pairs.
        apk(block(pair(CHANNEL, "c123") + pair(ALLIANCE, "a99"), true), null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_login).performClick();
        WebView page = TestViews.findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        // The login page gets its config script after a delay, so the looper runs 200 ms of posted
        // work first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        String config = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(config, config.contains("channel_id:'c123',alliance:'a99'"));
        // Cancels the login page so its dialog closes.
        js(page, "loginCancel");
    }

    @Test
    public void signingBlockRulesAndFallbacks() throws Exception {
        YMSdkSession session = YMSdkSession.getInstance(app);
        // The value " c9 " is trimmed; the zip comment shifts the end record, and the reader still
        // finds the block.
        apk(block(pair(ALLIANCE, "a1") + pair(CHANNEL, " c9 "), true), null, "signed by test");
        assertEquals("c9", session.getChannelId());

        // The magic ending "41" is not accepted, so the block's channel is ignored and the channel
        // is "0", while the alliance comes from the entry name's suffix "1001".
        apk(block(pair(CHANNEL, "c123"), false), "META-INF/ym_alliance_1001", null);
        assertEquals("0", session.getChannelId());
        assertEquals("1001", session.getAlliance());

        // A Hume channel of " 0 " counts as none, so the manifest's channel_id "77" is used; the
        // non-zero " h55 " is trimmed and then wins over the manifest.
        HumeSDK.channel = " 0 ";
        TestSupport.meta("channel_id", "77");
        assertEquals("77", session.getChannelId());
        HumeSDK.channel = " h55 ";
        assertEquals("h55", session.getChannelId());

        // A first pair whose length field says 9999 overruns the block, so the reader gives an
        // empty result and does not reach the good pair after it.
        byte[] malformed = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(9999).putInt(CHANNEL).array();
        apk(block(new String(malformed, "ISO-8859-1") + pair(CHANNEL, "c1"), true), null, null);
        assertEquals("", YMApkSigningBlockReader.getValue(app, CHANNEL));
    }

    /** Writes an APK-like zip with the given signing block before its central directory. */
    private void apk(byte[] signingBlock, String entry, String comment) throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipBytes);
        zip.putNextEntry(new ZipEntry(entry == null ? "classes.dex" : entry));
        zip.write(1);
        zip.closeEntry();
        if (comment != null) {
            zip.setComment(comment);
        }
        zip.close();
        byte[] bytes = zipBytes.toByteArray();
        // The end-of-central-directory record is 22 fixed bytes plus the comment, which is ASCII
        // here, so its length in chars equals its length in bytes.
        int eocd = bytes.length - 22 - (comment == null ? 0 : comment.length());
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 16 in that record holds where the central directory starts.
        int centralDir = in.getInt(eocd + 16);
        // The block is inserted before the central directory, so the stored offset moves by the
        // block's length.
        in.putInt(eocd + 16, centralDir + signingBlock.length);
        File file = File.createTempFile("game", ".apk");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes the local entries, then the block, then the central directory and end record.
            out.write(bytes, 0, centralDir);
            out.write(signingBlock);
            out.write(bytes, centralDir, bytes.length - centralDir);
        }
        // The reader finds the APK through this path.
        app.getApplicationInfo().sourceDir = file.getPath();
    }

    /**
     * Lays out a pair as an 8-byte length covering id and value, a 4-byte id, then the value;
     * "c123" gives length 8 and 16 bytes in all. ISO-8859-1 maps each byte to one char, so pairs
     * can be joined as strings without losing bytes.
     */
    private static String pair(int id, String value) throws Exception {
        byte[] text = value.getBytes("UTF-8");
        ByteBuffer buffer = ByteBuffer.allocate(12 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(4 + text.length).putInt(id).put(text);
        return new String(buffer.array(), "ISO-8859-1");
    }

    /**
     * The size field counts the body plus the trailing size (8) and the magic (16), but not the
     * leading size; one 16-byte pair gives size 40 in a 48-byte block.
     */
    private static byte[] block(String pairs, boolean magic) throws Exception {
        byte[] body = pairs.getBytes("ISO-8859-1");
        long size = body.length + 8 + 16;
        return ByteBuffer.allocate(body.length + 32).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(size).put(body).putLong(size)
                .put((magic ? "APK Sig Block 42" : "APK Sig Block 41").getBytes("UTF-8")).array();
    }
}
