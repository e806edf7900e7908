package com.altevo.listener;

/**
 * Entering passes the text, but clearing passes an id string.
 */
public interface TextEntryListener {

    void onEntered(String textStr);

    void onCleared(String idStr);
}
