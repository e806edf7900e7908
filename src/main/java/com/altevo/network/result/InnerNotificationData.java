/*
 * Wrapper level between the reply and its notification entries. Callers reach the entries through
 * getNotifications.
 */
package com.altevo.network.result;

import java.util.List;

/**
 * The data object of NotificationResult, which wraps the list of entries.
 */
public class InnerNotificationData {

    private List<InnerNotification> notifications;

    public List<InnerNotification> getNotifications() {
        return notifications;
    }
}
