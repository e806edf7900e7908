/*
 * Downloads an image URL in the background into a JPEG file and reports success through
 * DownloadCallback on the main thread. setUrl and setFilePath must be called before execute, since
 * downloadImage reads only those fields.
 */
package com.altevo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask {
    private String url;
    private String filePath;
    private DownloadCallback callback;

    @Override
    protected Object doInBackground(Object[] objects) {
        return downloadImage();
    }

    @Override
    protected void onPostExecute(Object object) {
        // The Boolean from downloadImage; deliverResult forwards it to the callback if one is set.
        deliverResult((Boolean) object);
    }

    protected Boolean downloadImage(String... url){
        try {
            URL downloadUrl = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // Decodes the whole response stream into an in-memory bitmap.
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            // null when the data is not an image
            if (myBitmap == null)
                return false;

            // Scales so the shorter side becomes 800 px: for example, a 1600x1200 image becomes
            // 1066x800.
            myBitmap = ImageUtils.scaleBitmap(myBitmap, 800);
            ImageUtils.saveBitmap(myBitmap, this.filePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }

    public void setFilePath(String filePath){
        this.filePath = filePath;
    }

    public void setCallback(DownloadCallback callback){
        this.callback = callback;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public interface DownloadCallback{
        void onResult(boolean isSuccess);
    }
}
