package com.altevo.listener;

/**
 * Three callbacks, each receiving the same int status value unchanged.
 */
public interface StatusListener {

    void onStatusChanged(int status);

    void onStatusUpdated(int status);

    void onStatusCleared(int status);
}
