/*
 * Holds the single static socket shared by the tracking tasks and keeps it in use. connect opens
 * it on first use with keep-alive and an 80-second read timeout, and starts a heartbeat that sends
 * an ECHO JSON message every 60 seconds. If opening fails, a ReconnectTask waits three seconds,
 * tries with a 10-second connect timeout and schedules another try until one succeeds. A
 * successful reconnect broadcasts NETWORK_STATE_CHANGED, starts a new heartbeat and sends an econn
 * message. send writes only when ensureConnected finds a connected socket; otherwise it starts a
 * reconnect.
 */
package com.altevo.net;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class SocketManager {

    private static Socket socket;
    private static HeartbeatTask heartbeat;

    /**
     * The last context passed to connect; ReconnectTask uses it for its broadcast.
     */
    private static Context context;

    public static String serverHost = "socket-server.example";
    public static int serverPort = 8000;

    private static String logTag = "<<SOCKET MANAGER>>";
    /**
     * In seconds, multiplied to milliseconds for setSoTimeout: 80 × 1000 = 80000.
     */
    private static int socketTimeout = 80;

    public static Socket connect(Context ctx) {
        context = ctx;
        // An existing socket is returned as it is, so only the first call after disconnect opens a
        // new one.
        if (SocketManager.socket == null) {
            try {
                // This constructor connects before returning or throws, so on failure the field
                // stays null.
                SocketManager.socket = new Socket(serverHost, serverPort);
                SocketManager.socket.setKeepAlive(true);
                SocketManager.socket.setSoTimeout(socketTimeout * 1000);
                heartbeat = new HeartbeatTask();
                // on the pool: the serial executor is held by the tracking task that connects
                heartbeat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (final IOException e) {
                e.printStackTrace();
            }
            if (SocketManager.socket != null && !SocketManager.socket.isConnected()) {
                // if heartbeat task is already started, cancel
                if (heartbeat != null) {
                    heartbeat.cancel(true);
                }
                // reconnect until connected
                new ReconnectTask().execute();
            } else if (SocketManager.socket == null) {
                // Stops a heartbeat left over from an earlier connection before the retry starts
                // its own.
                if (heartbeat != null) {
                    heartbeat.cancel(true);
                }
                new ReconnectTask().execute();
            }
        }
        // May be null while a ReconnectTask is still trying, so callers must check.
        return SocketManager.socket;
    }

    public static void disconnect() {
        try {
            if (SocketManager.socket != null) {
                SocketManager.socket.close();
                // Cleared so the next connect or ensureConnected builds a new socket.
                SocketManager.socket = null;
                // cancel heartbeat task
                if (heartbeat != null) {
                    heartbeat.cancel(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void send(String data) {
        try {
            if (ensureConnected()) {
                OutputStream out = SocketManager.socket.getOutputStream();
                PrintStream outStr = new PrintStream(out);
                outStr.print(data);
                outStr.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean ensureConnected() {
        // True only for a non-null socket that has connected. Otherwise the socket is dropped, a
        // retry is queued and false is returned, so nothing is sent on this call.
        if (SocketManager.socket != null && SocketManager.socket.isConnected()) {
            return true;
        } else {
            if (SocketManager.socket != null) {
                try {
                    SocketManager.socket.close();
                    SocketManager.socket = null;
                } catch (final IOException e) {
                    SocketManager.socket = null;
                    e.printStackTrace();
                }
            }
            if (SocketManager.socket == null) {
                // reconnect until connected
                new ReconnectTask().execute();
            }
        }
        return false;
    }

    private static class HeartbeatTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            while (isCancelled() == false) {
                try {
                    // The first echo goes out 60 seconds after start. cancel(true) interrupts this
                    // sleep, and the loop test then ends the task.
                    Thread.sleep(60 * 1000);
                    JSONObject obj = new JSONObject();
                    obj.put("ECHO", "ECHO");
                    SocketManager.send(obj.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }
    }

    private static class ReconnectTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(3000); // wait 3 seconds
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // The field is replaced by an unconnected socket before the attempt. If connect fails,
            // it stays unconnected, which onPostExecute detects.
            SocketManager.socket = new Socket();
            try {
                // Gives up after 10000 ms. With the 3-second wait, each failed try takes up to
                // about 13 seconds before the next one is scheduled.
                SocketManager.socket.connect(new InetSocketAddress(serverHost, serverPort), 10000);
                SocketManager.socket.setKeepAlive(true);
                SocketManager.socket.setSoTimeout(socketTimeout * 1000);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (SocketManager.socket != null && SocketManager.socket.isConnected()) {
                try {

                    Intent intent = new Intent();
                    intent.setAction("NETWORK_STATE_CHANGED");

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                heartbeat = new HeartbeatTask();
                heartbeat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The message sent after reconnecting is {"type":"econn"}.
                final JSONObject data = new JSONObject();
                try {
                    data.put("type", "econn");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // onPostExecute runs on the main thread, where Android refuses network writes
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    public void run() {
                        try {
                            SocketManager.send(data.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

            } else {
                // reconnect until connected
                new ReconnectTask().execute();
            }
        }
    }
}
