/*
 * Keeps sending a tracking message over the shared socket from SocketManager and relays location
 * replies to the app as local broadcasts. Each round copies the fields of data, adds type and, for
 * type "O", the last stored coordinates. It writes the JSON, reads one reply and pauses two
 * seconds. Replies of type "O" go out with action broadcast_live_tracking, and "add user" replies
 * are only logged. An empty reply, an I/O failure or a reply that is not valid JSON closes the
 * shared socket, and a new task with the same context, data and type is started.
 */
package com.altevo.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.altevo.BoteApp;
import com.altevo.utils.AppLog;
import com.altevo.utils.SharedPreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveTrackingTask extends AsyncTask<Void, Void, Void> {

    /**
     * Each value is read with getString, so numbers and booleans are sent as strings.
     */
    JSONObject data;
    private Context context;
    private String type;

    /**
     * Holds the last reply, or one of the error markers that onPostExecute compares against.
     */
    String response = "";
    /**
     * Set when a round ends this connection, telling onPostExecute to start a replacement task.
     */
    private boolean reconnect = false;

    public LiveTrackingTask(Context context, JSONObject data, String type) {
        this.context = context;
        this.data = data;
        this.type = type;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Returns the existing socket, or null if opening failed. In that case SocketManager has
        // queued a reconnect and this task ends at once.
        Socket socket = SocketManager.connect(context);
        if (socket != null) {
            try {
                while (socket.isConnected()) {
                    if (isCancelled()) {
                        try {
                            socket.close();
                            SocketManager.disconnect();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }
                    JSONObject object = new JSONObject();
                    try {
                        for (Iterator<String> iter = data.keys(); iter.hasNext(); ) {
                            String key = iter.next();
                            String value = data.getString(key);
                            if (value != null)
                                object.put(key, value);
                        }
                        object.put("type", type);
                        if(type.equals("O")) {
                            SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
                            String latitude = prefs.getString("last_latitude");
                            String longitude = prefs.getString("last_longitude");
                            // Longitude is added only together with a non-empty latitude, so a
                            // stored longitude without a latitude is not sent.
                            if(!TextUtils.isEmpty(latitude)){
                                object.put("latitude",latitude);
                                object.put("longitude",longitude);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    response = "";
                    AppLog.logError("<<SOCKET SEND DATA>>" + object.toString());
                    OutputStream out = socket.getOutputStream();
                    PrintStream outStr = new PrintStream(out);
                    outStr.print(object.toString());
                    outStr.flush();
                    ByteArrayOutputStream listenBuffer = new ByteArrayOutputStream(1024);
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    if (socket.isClosed()) {
                        AppLog.logError("<<SOCKET DATA>>SOCKET IS CLOSED");
                    } else {
                        InputStream in = socket.getInputStream();/*get the client InputStream*/
                        // Each read blocks for at most the socket timeout set by SocketManager;
                        // running out of time arrives as SocketTimeoutException below.
                        while ((bytesRead = in.read(buffer)) != -1) {
                            listenBuffer.write(buffer, 0, bytesRead);
                            response = listenBuffer.toString("UTF-8");
                            // a chunk that does not fill the buffer ends the message
                            if(buffer[1023] == 0){
                                break;
                            }
                            // A fresh zeroed buffer makes the last-byte check reflect only the
                            // next chunk. A 300-byte reply leaves buffer[1023] at 0 and stops,
                            // while a full 1024-byte chunk with a non-zero last byte reads again.
                            buffer = new byte[1024];
                        }
                        AppLog.logError("<<SOCKET RECEIVE DATA>>" + response);
                        // An empty reply means read returned -1 at once, so the peer closed the
                        // stream.
                        if (response == null || response.equals("")) {
                            reconnect = true;
                            socket.close();
                            SocketManager.disconnect();
                            cancel(true);
                            // The context must be an Activity, since the replacement task is
                            // started on its UI thread.
                            Activity activity = (Activity) context;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    new LiveTrackingTask(context, data, type).execute();
                                }
                            });
                            // Returns to the loop head, where isCancelled is now true, so the task
                            // closes the socket again and ends without sending.
                            continue;
                        } else {
                            if(response.trim().equals("add user")){
                                AppLog.logError("<<SOCKET RECEIVE DATA>> Add USER" + response);
                            } else {
                                // A reply without a "type" key throws JSONException, which ends
                                // the loop in the last catch.
                                JSONObject resultJson = new JSONObject(response);
                                String jsonType = resultJson.getString("type");
                                if(jsonType.equals("O")) {
                                    Intent intent = new Intent();
                                    intent.setAction("broadcast_live_tracking");
                                    intent.putExtra("intent_tracking_data",response);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }
                            }
                        }
                        try {
                            // Spaces the rounds: a message goes out about every two seconds plus
                            // the time taken by the reply.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (final UnknownHostException e) {
                e.printStackTrace();
                try {
                    // Because cancel(true) makes AsyncTask call onCancelled instead of
                    // onPostExecute, the replacement comes from the UI-thread Runnable here and
                    // not from the marker check.
                    response = "UNKNOWN_HOST_EXCEPTION";
                    socket.close();
                    SocketManager.disconnect();
                    cancel(true);
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new LiveTrackingTask(context, data, type).execute();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (final SocketTimeoutException e) {
                e.printStackTrace();
                try {
                    response = "SOCKET_TIME_OUT";
                    socket.close();
                    SocketManager.disconnect();
                    cancel(true);
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new LiveTrackingTask(context, data, type).execute();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (final IOException e) {
                e.printStackTrace();
                try {
                    response = "IO_EXCEPTION";
                    socket.close();
                    SocketManager.disconnect();
                    cancel(true);

                    Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new LiveTrackingTask(context, data, type).execute();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                // A reply that is not JSON or has no type ends this connection; onPostExecute
                // starts tracking again.
                try {
                    // No cancel here, so onPostExecute runs and the reconnect flag starts the
                    // replacement task.
                    reconnect = true;
                    socket.close();
                    SocketManager.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        AppLog.logError("<<POST EXECUTE>>" + response);
        super.onPostExecute(aVoid);
        // These markers are acted on only when the task finished without being cancelled.
        if (response.equals("SOCKET_TIME_OUT")) {
            new LiveTrackingTask(context, data, type).execute();
        } else if (response.equals("UNKNOWN_HOST_EXCEPTION")) {
            new LiveTrackingTask(context, data, type).execute();
        } else if (response.equals("IO_EXCEPTION")) {
            new LiveTrackingTask(context, data, type).execute();
        }
        try {
            if (reconnect) {
                // Cleared before starting the new task, so this instance starts at most one
                // replacement.
                reconnect = false;
                new LiveTrackingTask(context, data, type).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
