package com.altevo.listener;

/**
 * Four callbacks: item id, item with extra, done, and cancel.
 */
public interface DialogActionListener {

    void onItemSelected(String idStr);

    void onItemSelectedWithExtra(String extraStr, String nameStr);

    void onDone();

    void onCancel();

}
