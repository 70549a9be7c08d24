/*
 * Holds a public status int and an exit flag; both constructors overwrite status, and isTrigExit
 * stays false unless it is passed in.
 */
package com.renmetix.xforce.Notifications;

public class XFRegionTrigNotification {
    public int status = 4;
    public boolean isTrigExit = false;

    public XFRegionTrigNotification(int status) {
        this.status = status;
    }

    public XFRegionTrigNotification(int status, boolean isTrigExit) {
        this.status = status;
        this.isTrigExit = isTrigExit;
    }
}
