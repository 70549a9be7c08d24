/*
 * Holds one string key set at construction; a null argument replaces the empty default.
 */
package com.renmetix.xforce.Notifications;

public class XFSettingChanged {
    private String key = "";

    public XFSettingChanged(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
