/*
 * Base of the pad tests: each test gets a freshly started pad, and also a pc client once it calls
 * connect. After the test, the client is closed and the services are destroyed. The pad runs only
 * while the test thread calls device.round, so every wait goes through until. Any call that blocks
 * on the pad runs on another thread through serve.
 */
package com.melvevio.phabletsignaturepad;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device;
import stubs.pc;

// starts the pad on the device stand-in and drives it with the PC stand-in
@RunWith(RobolectricTestRunner.class)
public abstract class PadHarness {

    protected PhabletSignaturePad pad;
    protected pc client;

    @Before
    public void startPad() {
        pad = device.start();
    }

    @After
    public void stopPad() throws Exception {
        if (null != client) {
            client.close();
            // Closing the client should make the pad stop pkControlListener. Rounds go on until
            // device.round has destroyed that service, and then device.stop destroys what is left.
            until(() -> !device.services.containsKey(pkControlListener.class.getName()));
        }
        device.stop();
    }

    // the device's rounds go on until the condition holds
    protected static void until(BooleanSupplier done) throws Exception {
        // A condition that already holds runs no round; otherwise the test fails after ten
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            device.round();
            Thread.sleep(5);
        }
    }

    // work that waits on the pad runs on its own thread while the device serves the main looper
    protected static <T> T serve(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        until(task::isDone);
        // An exception thrown by the work comes back from get wrapped in an ExecutionException.
        return task.get();
    }

    protected void connect() throws Exception {
        // A listener left from an earlier connection must be gone first; event 6 is the first one
        // awaited after connecting.
        until(() -> !device.services.containsKey(pkControlListener.class.getName()));
        client = serve(() -> new pc("127.0.0.1"));
        expectEvent("6");
    }

    protected String send(String command) throws Exception {
        String answer = serve(() -> client.send(command));
        // This extra round runs what the pad posted to the main looper while answering, so tests
        // can check views at once.
        device.round();
        return answer;
    }

    // passes over other events until this one comes
    protected void expectEvent(String event) throws Exception {
        // poll gives null when no event has come, which keeps the rounds going; an event that does
        // not match is lost for good.
        until(() -> event.equals(client.events.poll()));
    }

    protected static String png(int width, int height, int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    protected static void touch(View view, int action, float x, float y, long time) {
        // The down time is always 0, and the event time is the one given.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }
}
