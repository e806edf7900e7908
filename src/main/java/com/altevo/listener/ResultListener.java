/*
 * A success callback, given either with no arguments or with a message string.
 */
package com.altevo.listener;

public interface ResultListener {

    void onSuccess();

    void onSuccessWithMessage(String successMsg);
}
