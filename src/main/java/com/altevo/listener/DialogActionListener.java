package com.altevo.listener;

/**
 * Four callbacks: progress message, a notification's id and data, session expired, and cancel.
 */
public interface DialogActionListener {

    void onItemSelected(String message);

    void onItemSelectedWithExtra(String notificationId, String jsonData);

    void onDone();

    void onCancel();

}
