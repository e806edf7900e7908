package com.altevo.listener;

/**
 * Single callback; the selection arrives as one id string only.
 */
public interface NationalityListener {

    void onNationalitySelected(String id);
}
