/*
 * Two no-argument callbacks, one for each of two alternatives that a caller signals.
 */
package com.altevo.utils;

public interface ToggleCallback {

    void onFirst();

    void onSecond();
}
