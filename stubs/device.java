/*
 * Device stand-in: Robolectric plays the Android host that runs the pad. It builds
 * PhabletSignaturePad as a launcher would, creates and starts each service that the app starts
 * and destroys each one that it stops (Robolectric only records those calls), moves the main
 * looper's clock in step with real time and draws the window each round, as a screen would.
 * When the activity finishes, or after -Dseconds (600 by default), it writes what the screen
 * showed last to target/screen.png.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.melvevio.phabletsignaturepad.PhabletSignaturePad;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class device {

    public static ActivityController<PhabletSignaturePad> controller;
    public static Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public static Bitmap screen;
    private static long clock;

    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 600);
        start();
        System.out.println("The pad is running: the PC connects to port 9900");
        while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
            round();
            Thread.sleep(10);
        }
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        controller.pause().stop().destroy();
        Thread.sleep(500);      // the last events reach the PC
        stop();
    }

    public static PhabletSignaturePad start() {
        stop();
        controller = Robolectric.buildActivity(PhabletSignaturePad.class).setup();
        clock = System.currentTimeMillis();
        round();
        return controller.get();
    }

    // one round of the host: the clock moves, posted work runs, services come and go, the screen is drawn
    @SuppressWarnings("unchecked")
    public static void round() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while (null != (intent = host.getNextStoppedService())) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (null != service) {
                service.destroy();
            }
        }
        while (null != (intent = host.getNextStartedService())) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            services.get(name).startCommand(0, 1);
        }
        View window = controller.get().getWindow().getDecorView();
        screen = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
    }

    public static void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }
}
