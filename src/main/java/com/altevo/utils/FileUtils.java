/*
 * A file Uri maps straight to its path, a content Uri is looked up through the content resolver by
 * its data column, and any other scheme gives null.
 */
package com.altevo.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Resolves a file or content Uri to a path on the file system.
 */
public class FileUtils {

    /**
     * Returns the path of a file Uri, or the data column of a content Uri; null when the Uri is
     * null or has no path.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;

        // equalsIgnoreCase called on the literal returns false for a null scheme instead of
        // throwing.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                // Only the first row is read; an empty or null cursor falls through to the final
                // null.
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } catch (IllegalArgumentException e) {
                // getColumnIndexOrThrow throws this when the provider has no data column; the
                // method then returns null.
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early return inside try.
                if (cursor != null)
                    cursor.close();
            }
        }
        return null;
    }
}
