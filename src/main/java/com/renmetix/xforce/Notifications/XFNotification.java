/*
 * Pairs a string name with an optional Bundle, both set only at construction; the one-argument
 * constructor leaves the Bundle null, which getUserInfo then returns.
 */
package com.renmetix.xforce.Notifications;

import android.os.Bundle;

public class XFNotification {
    private String notification = null;
    private Bundle userInfo = null;

    public XFNotification(String notification, Bundle userInfo) {
        this.notification = notification;
        this.userInfo = userInfo;
    }

    public XFNotification(String notification) {
        this(notification, null);
    }

    public String getNotification() {
        return notification;
    }

    public Bundle getUserInfo() {
        return userInfo;
    }
}
