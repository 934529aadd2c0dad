/*
 * Tests the pad's screens under Robolectric: the ink panel and the action bar timer on start, the
 * shared options menu, settings across a restart, download requests, the information text and the
 * settings screen. Main looper time moves forward through idle, which does not run device.round.
 * device.round is called where a toast or a broadcast must be handled. Started activities are read
 * in order from the application's shadow, and each read takes one off.
 */
package com.melvevio.phabletsignaturepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import stubs.device;

public class ScreensTest extends PadHarness {

    /**
     * Ordered like the screens array in the menu test, so item k is the menu entry of screen k.
     */
    private static final int[] ITEMS = {R.id.action_signature_capture, R.id.action_samples, R.id.action_information,
        R.id.action_settings, R.id.action_evaluate, R.id.action_exit};

    private static ShadowApplication host() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String opened() {
        return host().getNextStartedActivity().getComponent().getClassName();
    }

    private PhabletSignaturePad restart() {
        // The old activity is paused and stopped but not destroyed; device.start destroys the
        // services and builds a new activity, which becomes pad.
        device.controller.pause().stop();
        return pad = device.start();
    }

    @Test
    public void thePadStartsWithTheInkPanelAndHidesTheActionBar() throws Exception {
        assertSame(PhabletSignaturePad.theSignaturePadView, PhabletSignaturePad.theContainer.getChildAt(0));
        assertEquals(PhabletSignaturePad.theContainer.getWidth(), PhabletSignaturePad.theSignaturePadView.getWidth());
        assertEquals(PhabletSignaturePad.theContainer.getHeight(), PhabletSignaturePad.theSignaturePadView.getHeight());
        assertEquals(10000, PhabletSignaturePad.properties.hideActionBarTimeout);
        assertTrue(device.services.containsKey(pkListener.class.getName()));
        // Nine seconds leave the bar up and the tenth hides it, matching the 10000 ms timeout. A
        // long click on the container shows the bar again and opens Settings.
        idle(9);
        assertTrue(pad.getActionBar().isShowing());
        idle(1);
        assertFalse(pad.getActionBar().isShowing());
        PhabletSignaturePad.theContainer.performLongClick();
        idle(1);
        assertTrue(pad.getActionBar().isShowing());
        assertEquals(Settings.class.getName(), opened());
    }

    @Test
    public void everyScreenShowsTheCommonMenuLessItsOwnEntry() throws Exception {
        Class<?>[] screens = {PhabletSignaturePad.class, GetUISamples.class, Information.class, Settings.class, GetCursiVision.class};
        for (int k = 0; k < screens.length; k++) {
            // Screen 0 is the pad itself; the other screens are built fresh.
            Activity screen = k == 0 ? pad : Robolectric.buildActivity(screens[k].asSubclass(Activity.class)).setup().get();
            RoboMenu menu = new RoboMenu(screen);
            screen.onCreateOptionsMenu(menu);
            for (int item : ITEMS) {
                // Every item is visible except the screen's own: on Information, k = 2, only
                // action_information is hidden.
                assertEquals(item != ITEMS[k], menu.findItem(item).isVisible());
            }
            if (k > 0) {
                // Selecting the samples entry opens GetUISamples and finishes the screen, even on
                // GetUISamples, where that entry is hidden.
                assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_samples)));
                assertEquals(GetUISamples.class.getName(), opened());
                assertTrue(screen.isFinishing());
            }
            pad.onOptionsItemSelected(new RoboMenuItem(ITEMS[k]));
            // From the pad, item k opens screen k, except the signature capture entry, which
            // starts nothing. The class name read back is resolved with Class.forName so it can be
            // compared with the class.
            assertEquals(k == 0 ? null : screens[k], k == 0 ? host().getNextStartedActivity() : (Object) Class.forName(opened()));
        }
        connect();
        // With a connection open, exit sends event 11 before the pad finishes.
        assertTrue(pad.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit)));
        expectEvent("11");
        assertTrue(pad.isFinishing());
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        // The values are set on the shared properties and read back after the activity is stopped
        // and a new one is built.
        PhabletSignaturePad.properties.inkWeight = 4.5F;
        PhabletSignaturePad.properties.fontFamily = "Courier";
        restart();
        assertEquals(4.5F, PhabletSignaturePad.properties.inkWeight, 0);
        assertEquals("Courier", PhabletSignaturePad.properties.fontFamily);
    }

    @Test
    public void downloadsAreQueuedOnlyWithPermission() throws Exception {
        GetCursiVision.canDownload = false;
        GetCursiVision evaluate = Robolectric.buildActivity(GetCursiVision.class).setup().get();
        // Building the screen asks for permissions, with READ_EXTERNAL_STORAGE second in the
        // request. None is granted here, so after a round the click has only shown a toast and
        // queued nothing.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(evaluate).getLastRequestedPermission().requestedPermissions[1]);
        evaluate.findViewById(R.id.btn_evaluate).performClick();
        device.round();
        assertEquals("Permission to download the file was not granted.", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) pad.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager queued = shadowOf(downloads);
        assertEquals(0, queued.getRequestCount());

        // Only WRITE_EXTERNAL_STORAGE is granted, and the screens are built again after the grant.
        host().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        evaluate = Robolectric.buildActivity(GetCursiVision.class).setup().get();
        GetUISamples samples = Robolectric.buildActivity(GetUISamples.class).setup().get();
        evaluate.findViewById(R.id.btn_evaluate).performClick();
        samples.findViewById(R.id.btn_pkapi_32).performClick();
        samples.findViewById(R.id.btn_pkapi_64).performClick();
        device.round();
        assertEquals("The Phablet Pad API Installer is downloading", ShadowToast.getTextOfLatestToast());
        // The three clicks queue three requests in click order, so request k saves files[k]; the
        // latest toast comes from the last click.
        assertEquals(3, queued.getRequestCount());
        String[] files = {"CursiVisionSetup.exe", "pkAPIInstaller32.exe", "pkAPIInstaller64.exe"};
        for (int k = 0; k < 3; k++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(queued.getRequest(k));
            assertTrue(request.getDestination().toString().endsWith(files[k]));
            assertEquals("https", request.getUri().getScheme());
        }
        assertTrue(shadowOf(queued.getRequest(0)).getDescription().toString().startsWith("The CursiVision installer"));
        assertTrue(shadowOf(queued.getRequest(2)).getDescription().toString().startsWith("The Phablet Signature Pad API"));

        // The broadcast carries id 1, which the test takes to be request 1, just marked
        // successful; the round lets the receiver show its toast.
        shadowOf(queued.getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        device.round();
        assertEquals("The download completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void informationShowsWhereThePcConnects() throws Exception {
        connect();
        pad.onOptionsItemSelected(new RoboMenuItem(R.id.action_information));
        // The started intent is passed on, so the screen is built as the pad launched it; it shows
        // the connected address with pkListener.PAD_PORT, and the version.
        Information information = Robolectric.buildActivity(Information.class, host().getNextStartedActivity()).setup().get();
        String shown = ((TextView) information.findViewById(R.id.info_text)).getText().toString();
        assertTrue(shown, shown.contains("127.0.0.1 port " + pkListener.PAD_PORT) && shown.contains("Version 12.0"));
    }

    @Test
    public void settingsChangeTheTimeoutAndTheOrientationAndReset() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        EditText timeout = settings.findViewById(R.id.settings_timeout);
        // A timeout that is not a number is refused with a toast, and the old 10000 stays.
        timeout.setText("abc");
        settings.findViewById(R.id.settings_save).performClick();
        device.round();
        assertEquals("abc is not a number of milliseconds", ShadowToast.getTextOfLatestToast());
        assertEquals(10000, PhabletSignaturePad.properties.hideActionBarTimeout);
        // A timeout of 0 keeps the bar up: after 11 seconds, past the default 10000 ms, it is
        // still showing.
        timeout.setText("0");
        settings.findViewById(R.id.settings_save).performClick();
        settings.findViewById(R.id.settings_portrait).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, pad.getRequestedOrientation());
        idle(11);
        assertTrue(pad.getActionBar().isShowing());

        // Both the portrait orientation and the 0 timeout still hold after the restart.
        restart();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, pad.getRequestedOrientation());
        idle(11);
        assertTrue(pad.getActionBar().isShowing());

        settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Reset puts back 10000 ms and landscape, and writes 10000 into the timeout field.
        settings.findViewById(R.id.settings_reset).performClick();
        assertEquals(10000, PhabletSignaturePad.properties.hideActionBarTimeout);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, pad.getRequestedOrientation());
        assertEquals("10000", ((EditText) settings.findViewById(R.id.settings_timeout)).getText().toString());
    }
}
