/*
 * Adds the unread count and the notification page to the common success and message fields.
 */
package com.altevo.network.result;

/**
 * Reply of notifications and notificationsCount. count is the number of unread entries.
 */
public class NotificationResult extends SimpleResult {

    private int count;

    private InnerNotificationData data;

    public int getCount() {
        return count;
    }

    public InnerNotificationData getData() {
        return data;
    }
}
