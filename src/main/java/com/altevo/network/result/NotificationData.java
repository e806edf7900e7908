/*
 * Mutable row model. Unlike the reply records, every field here has a setter, so a screen fills it
 * piece by piece from the server record and the parsed payload. Fields that are never set keep
 * Java defaults: null strings, 0 id, viewed false.
 */
package com.altevo.network.result;

/**
 * A notification row as the screens build it from an InnerNotification and its parsed payload.
 * jsonData keeps the payload text for the click handler.
 */
public class NotificationData {

    /**
     * Numeric id, kept apart from the string notificationId; the two are set independently and
     * neither setter checks the other.
     */
    private int pushNotificationId;

    private String createdAt;

    /**
     * False for a new object until setViewed(true) is called.
     */
    private boolean viewed;

    private String message;

    private String jsonData;

    private String name;

    private String profilePic;

    /**
     * String id, separate from pushNotificationId; nothing here keeps the two in step.
     */
    private String notificationId;

    public int getPushNotificationId() {
        return pushNotificationId;
    }

    public void setPushNotificationId(int pushNotificationId) {
        this.pushNotificationId = pushNotificationId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }
}
