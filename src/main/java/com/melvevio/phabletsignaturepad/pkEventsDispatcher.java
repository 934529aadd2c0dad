/*
 * Connects back to the PC on the events port and sends it each event from eventsQueue, one per
 * line in UTF-16LE, beginning with the device-ready event.
 */
package com.melvevio.phabletsignaturepad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class pkEventsDispatcher extends Service
{
    public static final int EVENTS_PORT = 9901;

    private Thread dispatcher = null;
    private Socket socket = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        dispatcher = new Thread(theDispatchRunnable);
        dispatcher.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        dispatcher.interrupt();
        try {
            socket.close();
        } catch (Exception e) {
            // not connected
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private Runnable theDispatchRunnable = new Runnable() {
        @Override
        public void run() {
            LinkedBlockingQueue<String> queue = PhabletSignaturePad.eventsQueue;
            try {
                socket = new Socket(PhabletSignaturePad.clientAddress, EVENTS_PORT);
                OutputStream out = socket.getOutputStream();
                String event = String.valueOf(PhabletSignaturePad.EVENT_DEVICEREADY);
                while (true) {
                    out.write((event + "\n").getBytes("UTF-16LE"));
                    event = queue.take();
                }
            } catch (Exception e) {
                // stopped, or the PC went away
            }
        }
    };
}
