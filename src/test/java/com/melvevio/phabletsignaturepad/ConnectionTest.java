/*
 * Robolectric tests that act as the PC: each connects through PadHarness, sends command lines and
 * checks the answers, reads the events the pad sends back, and checks the shared state in
 * PhabletSignaturePad, the panel's bitmap and the screen. Together they cover reconnection and
 * dropping of a silent PC, orientation changes, strokes and ink, pictures, hiding, parameters,
 * messages and bad input.
 */
package com.melvevio.phabletsignaturepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.device;

public class ConnectionTest extends PadHarness {

    @Test
    public void eachPcIsServedInTurnAndASilentOneIsDropped() throws Exception {
        connect();
        // The answer is the client address in InetAddress's string form, with its leading slash.
        assertEquals("/127.0.0.1", send("10 3"));
        client.close();
        connect();
        assertEquals("ok", send("2"));
        // Idling the main looper advances Robolectric's clock, which the control listener's
        // silence check reads; the extra second covers its one-second read timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhabletSignaturePad.ASSUME_CLIENT_DISCONNECTED_DURATION + 1000));
        // The control listener's service ends on its own, since this client stayed open but
        // silent.
        until(() -> !device.services.containsKey(pkControlListener.class.getName()));
        client.close();
        connect();
        assertEquals("ok", send("3"));
    }

    @Test
    public void anOrientationChangeIsReported() throws Exception {
        connect();
        send("7 100 100 1 1 Press");
        RuntimeEnvironment.setQualifiers("+port");
        device.controller.configurationChange(new Configuration(pad.getResources().getConfiguration()));
        android.util.DisplayMetrics dm = pad.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, PhabletSignaturePad.theContainer.getRight());
        assertEquals(dm.heightPixels, PhabletSignaturePad.theContainer.getBottom());
        expectEvent("7");
        // The expected answer is two integer ratios: a 480 by 800 display gives "60 166".
        assertEquals(100 * dm.widthPixels / dm.heightPixels + " " + 100 * dm.heightPixels / dm.widthPixels, send("10 26 1"));
    }

    @Test
    public void aStrokeDrawsInkWhoseWidthFollowsTheSpeed() throws Exception {
        connect();
        assertEquals("ok", send("2"));
        signaturePanel panel = PhabletSignaturePad.theSignaturePadView;
        touch(panel, MotionEvent.ACTION_DOWN, 50, 50, 0);
        touch(panel, MotionEvent.ACTION_MOVE, 60, 50, 100);
        touch(panel, MotionEvent.ACTION_MOVE, 70, 50, 200);
        touch(panel, MotionEvent.ACTION_MOVE, 170, 50, 210);
        touch(panel, MotionEvent.ACTION_UP, 170, 50, 220);
        expectEvent("1 50.0 50.0");
        expectEvent("3 60.0 50.0 0.0");
        // The second and third moves are read directly, since their fourth field depends on speed.
        String slow = serve(() -> client.events.take());
        String fast = serve(() -> client.events.take());
        assertTrue(slow.startsWith("3 70.0 50.0 ") && fast.startsWith("3 170.0 50.0 "));
        // The slow move covers 10 pixels in 100 ms and the fast one 100 pixels in 10 ms, so the
        // fast one's fourth field must be smaller.
        assertTrue(Float.valueOf(slow.split(" ")[3]) > Float.valueOf(fast.split(" ")[3]));
        expectEvent("2 170.0 50.0");
        // A pixel between the second and last points is inked.
        assertNotEquals(Color.WHITE, panel.TheBitmap().getPixel(120, 50));

        assertEquals("ok", send("3"));
        // After command 3 this touch must send nothing, which the empty queue below confirms.
        touch(panel, MotionEvent.ACTION_DOWN, 50, 80, 300);
        assertEquals("ok", send("16"));
        device.round();
        assertEquals(Color.WHITE, panel.TheBitmap().getPixel(120, 50));
        assertTrue(client.events.isEmpty());

        // without show ink the points are sent and nothing is drawn; without send points the reverse
        send("14 6 0");
        send("2");
        stroke(panel, 80, 400);
        expectEvent("3 60.0 80.0 0.0");
        expectEvent("2 170.0 80.0");
        assertEquals(Color.WHITE, panel.TheBitmap().getPixel(120, 80));
        send("14 6 1");
        send("14 7 0");
        stroke(panel, 110, 800);
        java.util.List<String> seen = new java.util.ArrayList<>();
        // drainTo never returns below 0, so the check rests only on the up event having arrived,
        // while everything before it is gathered.
        until(() -> 0 <= client.events.drainTo(seen) && seen.contains("2 170.0 110.0"));
        // With setting 7 off the moves are withheld, but the down and up still arrive.
        assertEquals("[1 50.0 110.0, 2 170.0 110.0]", seen.toString());
        assertNotEquals(Color.WHITE, panel.TheBitmap().getPixel(120, 110));
    }

    /**
     * One stroke along row y: down at 50, moves to 60 and 170, up at 170, 100 ms apart starting
     * from time.
     */
    private static void stroke(signaturePanel panel, float y, long time) {
        touch(panel, MotionEvent.ACTION_DOWN, 50, y, time);
        touch(panel, MotionEvent.ACTION_MOVE, 60, y, time + 100);
        touch(panel, MotionEvent.ACTION_MOVE, 170, y, time + 200);
        touch(panel, MotionEvent.ACTION_UP, 170, y, time + 300);
    }

    @Test
    public void picturesAreSetDrawnSentBackAndCleared() throws Exception {
        connect();
        signaturePanel panel = PhabletSignaturePad.theSignaturePadView;
        int cx = panel.getWidth() / 2;
        int cy = panel.getHeight() / 2;
        // a background of noise, which deflate cannot make smaller
        Bitmap noise = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        // A fixed seed makes the same noise each run; OR-ing 0xFF000000 makes every pixel opaque,
        // so it survives the PNG round trip unchanged.
        java.util.Random random = new java.util.Random(1);
        for (int x = 0; x < noise.getWidth(); x++) {
            for (int y = 0; y < noise.getHeight(); y++) {
                noise.setPixel(x, y, random.nextInt() | 0xFF000000);
            }
        }
        java.io.File background = java.io.File.createTempFile("noise", ".png");
        noise.compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(background));
        assertTrue(send("15 " + background).endsWith("bytes recieved "));
        assertTrue(send("1 10 10 50 50 " + png(20, 20, Color.BLUE)).endsWith("bytes recieved "));
        device.round();
        String saved = send("10 16");
        // The answer's text before the first slash is skipped; the rest is the saved file's path.
        Bitmap sent = BitmapFactory.decodeFile(saved.substring(saved.indexOf('/')));
        assertEquals(noise.getPixel(cx, cy), sent.getPixel(cx, cy));
        assertEquals(Color.BLUE, sent.getPixel(30, 30));

        assertEquals("ok", send("18"));
        assertEquals(Color.WHITE, panel.TheBitmap().getPixel(cx, cy));
        // Unlike 18, the effect of 16 is checked only after device.round.
        assertEquals("ok", send("16"));
        device.round();
        assertEquals(Color.WHITE, panel.TheBitmap().getPixel(cx, cy));
        send("7 100 100 1 1 Press");
        send("15 " + png(40, 30, Color.RED));
        // The 40 by 30 background still reaches the panel's centre.
        assertEquals(Color.RED, panel.TheBitmap().getPixel(cx, cy));
        assertEquals("ok", send("6"));
        device.round();
        assertEquals(Color.WHITE, panel.TheBitmap().getPixel(cx, cy));
        assertEquals(1, PhabletSignaturePad.theContainer.getChildCount());
    }

    @Test
    public void thePanelHidesAndShows() throws Exception {
        connect();
        send("15 " + png(40, 30, Color.RED));
        int[] at = new int[2];
        // The container's window position turns its centre into screen coordinates for
        // device.screen.
        PhabletSignaturePad.theContainer.getLocationInWindow(at);
        int cx = at[0] + PhabletSignaturePad.theContainer.getWidth() / 2;
        int cy = at[1] + PhabletSignaturePad.theContainer.getHeight() / 2;
        assertEquals(Color.RED, device.screen.getPixel(cx, cy));
        assertEquals("ok", send("11"));
        assertNotEquals(Color.RED, device.screen.getPixel(cx, cy));
        assertEquals("ok", send("12"));
        assertEquals(Color.RED, device.screen.getPixel(cx, cy));
    }

    @Test
    public void parametersAreSetQueriedSavedAndReset() throws Exception {
        connect();
        // Each row is a set command, the query for the same parameter and the expected answer; 255
        // 0 0 reads back as -65536, the ARGB int of opaque red.
        String[][] setAndRead = {{"14 4 255 0 0", "10 4", "-65536"}, {"14 5 3.5", "10 5", "3.5"},
            {"14 6 0", "10 6", "0"}, {"14 7 0", "10 7", "0"}, {"14 17 Courier", "10 17", "Courier"},
            {"14 18 14.5", "10 18", "14.5"}};
        for (String[] each : setAndRead) {
            assertEquals("ok", send(each[0]));
            assertEquals(each[2], send(each[1]));
        }
        assertEquals(Color.RED, PhabletSignaturePad.theSignaturePadView.paint.getColor());
        assertEquals("ok", send("14 21 1024"));
        assertEquals("ok", send("14 22 768"));
        assertEquals(1024, PhabletSignaturePad.hostUIWidthInPixels);
        assertEquals(768, PhabletSignaturePad.hostUIHeightInPixels);
        // Set values are also written to the shared preferences under these keys.
        assertEquals(3.5F, PhabletSignaturePad.preferences.getFloat("ink weight", 0), 0);
        assertEquals("Courier", PhabletSignaturePad.preferences.getString("font family", ""));

        signaturePanel panel = PhabletSignaturePad.theSignaturePadView;
        // The answer starts with a space, then 0 0 and the panel's size.
        assertEquals(" 0 0 " + panel.getWidth() + " " + panel.getHeight(), send("10 1"));
        assertEquals(String.valueOf(panel.getWidth()), send("10 8"));
        assertEquals(String.valueOf(panel.getHeight()), send("10 9"));
        assertEquals(String.valueOf(pad.getResources().getDisplayMetrics().widthPixels), send("10 14"));
        assertEquals(String.valueOf(pad.getResources().getDisplayMetrics().heightPixels), send("10 15"));

        assertEquals("ok", send("17"));
        // After 17 the values read back as 2.0 and Arial, not those set above.
        assertEquals("2.0", send("10 5"));
        assertEquals("Arial", send("10 17"));
    }

    @Test
    public void messagesAndPdfFilesAreShown() throws Exception {
        connect();
        // The surrounding quotes are not part of the toast's text.
        assertEquals("ok", send("36 \"Hello from the PC\""));
        assertEquals("Hello from the PC", ShadowToast.getTextOfLatestToast());
        String pdf = png(30, 30, Color.GREEN);
        assertTrue(send("23 " + pdf).endsWith("bytes recieved "));
        // The file sent with 23 is copied byte for byte to properties.pdfFileName before the
        // notice is shown.
        assertArrayEquals(Files.readAllBytes(Paths.get(pdf)), Files.readAllBytes(Paths.get(PhabletSignaturePad.properties.pdfFileName)));
        assertEquals("The display of PDF Files is currently under construction.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badInputIsAnswered() throws Exception {
        connect();
        assertEquals("hello is invalid", send("hello"));
        java.io.ByteArrayOutputStream answer = new java.io.ByteArrayOutputStream();
        // The control listener skips blank commands, so process is called directly with a blank
        // one and no input stream; the answer is the command plus " is invalid", hence two spaces.
        new commandProcessor(pad, null, new java.io.DataOutputStream(answer)).process(" ");
        assertEquals("  is invalid", answer.toString("UTF-16LE"));
        assertEquals("99 is an unknown command", send("99"));
        // Unknown set and query parameters each have their own answer, as does a missing control
        // id.
        assertEquals("unknown parameter to set", send("14 99 1"));
        assertEquals("unknown parameter to query", send("10 99"));
        assertEquals("The control with id = 42 is not found", send("10 23 42"));
    }
}
