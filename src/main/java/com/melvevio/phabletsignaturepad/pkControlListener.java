/*
 * Serves the PC's connection: each read is one command, in UTF-16LE, that a commandProcessor runs
 * and answers on the same connection. When the PC closes it, or is silent for
 * ASSUME_CLIENT_DISCONNECTED_DURATION, the connection closes and the pad waits for the next PC.
 */
package com.melvevio.phabletsignaturepad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class pkControlListener extends Service
{
    /**
     * Set before this service starts; onStartCommand takes it into socket, so each run serves the
     * connection handed over at its start.
     */
    public static Socket theSocket = null;

    private Socket socket = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        socket = theSocket;
        new Thread(theCommandRunnable).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            // Closing the socket makes the worker's blocked read throw, which ends the loop and
            // runs its cleanup.
            socket.close();
        } catch (Exception e) {
            // already closed
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private Runnable theCommandRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // One processor per connection; its answers go out on the same socket.
                commandProcessor processor = new commandProcessor(pkControlListener.this, in, out);
                // 4096 bytes hold at most 2048 UTF-16LE characters; each read is decoded and
                // processed by itself.
                byte[] buffer = new byte[4096];
                long lastHeard = SystemClock.uptimeMillis();
                while (true) {
                    int n;
                    // short reads, so that the silence is measured on the device's clock
                    socket.setSoTimeout(1000);
                    try {
                        n = in.read(buffer);
                    } catch (SocketTimeoutException e) {
                        // With a duration D, a PC silent since lastHeard is dropped at the first
                        // one-second timeout on or after D, so between D and D plus one second
                        // after its last data.
                        if (SystemClock.uptimeMillis() - lastHeard < PhabletSignaturePad.ASSUME_CLIENT_DISCONNECTED_DURATION) {
                            continue;
                        }
                        break;
                    }
                    // A negative count is end of stream: the PC closed its side.
                    if (n < 0) {
                        break;
                    }
                    lastHeard = SystemClock.uptimeMillis();
                    socket.setSoTimeout(PhabletSignaturePad.ASSUME_CLIENT_DISCONNECTED_DURATION);
                    // Trimming drops surrounding whitespace such as a trailing newline; a read
                    // that is only whitespace runs nothing.
                    String command = new String(buffer, 0, n, "UTF-16LE").trim();
                    if (command.length() > 0) {
                        processor.process(command);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                socket.close();
            } catch (Exception e) {
                // already closed
            }
            // The handler runs these in order on the UI thread: stop the event dispatcher, stop
            // this service, then cycle for the next PC.
            PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theStopEventDispatcherRunnable);
            PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theStopControlListenerRunnable);
            PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theCycleRunnable);
        }
    };
}
