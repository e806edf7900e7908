/*
 * Read-only entry of the notification list. The notification text holds the payload as raw JSON,
 * so its keys are not modelled in this class.
 */
package com.altevo.network.result;

/**
 * One entry of the notification list. notification is itself a JSON object in text form, which
 * the screens parse with org.json.
 */
public class InnerNotification {

    private int pushNotificationId;

    /**
     * Kept as the text that was sent. Nothing here parses it as a date.
     */
    private String createdAt;

    private boolean viewed;

    private String notification;

    public int getPushNotificationId() {
        return pushNotificationId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isViewed() {
        return viewed;
    }

    public String getNotification() {
        return notification;
    }
}
