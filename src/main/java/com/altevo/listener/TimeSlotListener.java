package com.altevo.listener;

/**
 * Three callbacks, each receiving the int slot it refers to.
 */
public interface TimeSlotListener {

    void onSlotChanged(int slot);

    void onSlotUpdated(int slot);

    void onSlotCleared(int slot);
}
