/*
 * Holds a public long time, which the no-argument constructor leaves at zero.
 */
package com.renmetix.xforce.Notifications;

public class XFStatusUpdate {
    public long time = 0;

    public XFStatusUpdate() {

    }

    public XFStatusUpdate(long time) {
        this.time = time;
    }
}
