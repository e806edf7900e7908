package com.altevo.listener;

/**
 * Single callback; the selection arrives as the nationality name only.
 */
public interface NationalityListener {

    void onNationalitySelected(String nationality);
}
