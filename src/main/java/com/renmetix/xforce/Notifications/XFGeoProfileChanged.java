package com.renmetix.xforce.Notifications;

/**
 * Posted when a geo profile changes in the cloud. profile holds the profile map, type the change.
 */
public class XFGeoProfileChanged {
    private Object profile;
    private String type;

    public XFGeoProfileChanged(Object profile, String type) {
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
