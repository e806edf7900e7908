package com.altevo.listener;

/**
 * An upload passes the stored key on success and the error message on failure.
 */
public interface TextEntryListener {

    void onEntered(String key);

    void onCleared(String error);
}
