package com.renmetix.xforce.Notifications;

/**
 * Posted when a matrix profile changes in the cloud. profile holds the profile map, type the change.
 */
public class XFMatrixProfileChanged {
    private Object profile;
    private String type;

    public XFMatrixProfileChanged(Object profile, String type) {
        this.profile = profile;
        this.type = type;
    }

    public Object getProfile() {
        return profile;
    }

    public String getType() {
        return type;
    }
}
