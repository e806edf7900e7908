/*
 * Reads the EXIF orientation and, only for 90, 180 or 270 degrees, decodes the whole image,
 * rotates it with a matrix and overwrites the same file as JPEG. The boolean result travels from
 * the worker thread to onPostExecute and then to the optional callback. It is true when the file
 * is already upright or was rewritten, and false on a read, decode or write failure.
 */
package com.altevo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Rewrites the JPEG at filePath upright, by its EXIF orientation, in place. setFilePath must be
 * called before execute. A file that is already upright is left as it is.
 */
public class RotateImageTask extends AsyncTask<Void, Void, Boolean> {
    private String filePath;
    private RotateCallback callback;

    @Override
    protected Boolean doInBackground(Void... voids) {
        return rotateImage();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    protected Boolean rotateImage() {
        try {
            ExifInterface exif = new ExifInterface(this.filePath);
            // A file without the tag reads as normal and is left untouched.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int degrees;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            } else {
                // Flipped and transposed orientations also end up here and count as success with
                // no change.
                return true;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(this.filePath);
            // decodeFile gives null for an image it cannot read; this reports failure and leaves
            // the file unchanged.
            if (bitmap == null)
                return false;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Filtering is on to smooth the result. For 90 and 270 degrees, width and height swap,
            // e.g. 4000x3000 becomes 3000x4000.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);

            // The rewritten file carries no EXIF, so it is not rotated a second time.
            FileOutputStream out = new FileOutputStream(this.filePath);
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException | OutOfMemoryError e) {
            // OutOfMemoryError is caught too, since the original and the rotated full-size bitmaps
            // are held at once, and it is reported as false instead of ending the app.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs on the main thread via onPostExecute, so the callback may touch views. With no callback
     * set, the result is dropped.
     */
    protected void deliverResult(Boolean result) {
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setCallback(RotateCallback callback) {
        this.callback = callback;
    }

    /**
     * onResult receives true on success or when no change was needed, and false on failure.
     */
    public interface RotateCallback {
        void onResult(boolean success);
    }
}
