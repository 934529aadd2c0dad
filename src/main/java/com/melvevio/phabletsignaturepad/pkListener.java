/*
 * Waits on the pad's TCP port for one PC. When it connects, the connection goes to the control
 * listener and the event dispatcher and control listener are started on the UI thread; cycle
 * restarts this service for the next PC.
 */
package com.melvevio.phabletsignaturepad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class pkListener extends Service
{
    public static final int PAD_PORT = 9900;

    private ServerSocket serverSocket = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try {
            serverSocket = new ServerSocket(PAD_PORT);
        } catch (IOException e) {
            e.printStackTrace();
            return START_NOT_STICKY;
        }
        new Thread(theListenerRunnable).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            serverSocket.close();
        } catch (Exception e) {
            // already closed
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private Runnable theListenerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // one PC at a time: the socket closes once it has connected
                Socket client = serverSocket.accept();
                serverSocket.close();
                PhabletSignaturePad.clientAddress = client.getInetAddress();
                PhabletSignaturePad.myIPAddress = client.getLocalAddress().getHostAddress();
                pkControlListener.theSocket = client;
                PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theStartEventDispatcherRunnable);
                PhabletSignaturePad.theHandler.post(PhabletSignaturePad.theStartControlListenerRunnable);
            } catch (IOException e) {
                // stopped before a PC connected
            }
        }
    };
}
