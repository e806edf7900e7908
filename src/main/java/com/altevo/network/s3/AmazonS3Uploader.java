/*
 * Runs one blocking PUT on AsyncTask's worker thread and reports only through the listener;
 * nothing is passed on to onPostExecute. The file is sent as image/jpeg whatever its real content.
 * The URL is the base address with the key appended unchanged, so the key must already be a usable
 * path.
 */
package com.altevo.network.s3;

import android.content.Context;
import android.os.AsyncTask;

import com.altevo.listener.TextEntryListener;
import com.altevo.network.ApiClient;
import com.altevo.utils.AppLog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one local file to the object store with an HTTP PUT to ApiClient.s3BaseUrl + key, the
 * address BoteApp's photo URLs read it back from. setFilePath, setKey and setListener come before
 * execute. The listener hears onEntered(key) on success and onCleared(error message) on failure,
 * on the background thread.
 */
public class AmazonS3Uploader extends AsyncTask<Void, Void, Void> {
    private Context context;
    private String filePath;
    private String key;
    private TextEntryListener listener;

    public AmazonS3Uploader(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Builds a fresh client for each upload with 80-second connect, read and write timeouts,
        // so a large photo on a slow link is not cut off by OkHttp's shorter defaults.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .readTimeout(80, TimeUnit.SECONDS)
                .writeTimeout(80, TimeUnit.SECONDS)
                .connectTimeout(80, TimeUnit.SECONDS)
                .build();

        String url = ApiClient.s3BaseUrl + key;
        Request request = new Request.Builder()
                .url(url)
                .put(RequestBody.create(MediaType.parse("image/jpeg"), new File(filePath)))
                .build();

        String error;
        try {
            // execute blocks this worker thread until a reply arrives or an IOException is thrown,
            // which is caught below.
            Response response = client.newCall(request).execute();
            int code = response.code();
            String message = response.message();
            // The body is closed before the branch, so the connection is released on both the
            // success and the failure path.
            response.body().close();
            if (response.isSuccessful()) {
                AppLog.logVerbose("upload done " + url);
                if (listener != null)
                    listener.onEntered(key);
                // Returning early keeps the failure logging and onCleared from running after a
                // success.
                return null;
            }
            // A non-2xx status becomes error text such as "HTTP 403 Forbidden", which then goes to
            // onCleared just like a network error.
            error = "HTTP " + code + " " + message;
        } catch (IOException e) {
            // getMessage can be null, so onCleared may receive null.
            error = e.getMessage();
        }
        AppLog.logVerbose("upload failed " + url + " " + error);
        if (listener != null)
            listener.onCleared(error);
        return null;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setListener(TextEntryListener listener) {
        this.listener = listener;
    }
}
