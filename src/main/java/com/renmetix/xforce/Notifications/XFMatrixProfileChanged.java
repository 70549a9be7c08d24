package com.renmetix.xforce.Notifications;

/**
 * Posted when a matrix profile changes in the cloud. obj holds the profile map, type the change.
 */
public class XFMatrixProfileChanged {
    private Object obj;
    private String type;

    public XFMatrixProfileChanged(Object obj, String type) {
        this.obj = obj;
        this.type = type;
    }

    public Object getObj() {
        return obj;
    }

    public String getType() {
        return type;
    }
}
