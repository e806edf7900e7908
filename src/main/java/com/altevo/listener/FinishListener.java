/*
 * A single no-argument callback, named for a granted storage permission.
 */
package com.altevo.listener;

public interface FinishListener {

    void onStoragePermissionGranted();
}
