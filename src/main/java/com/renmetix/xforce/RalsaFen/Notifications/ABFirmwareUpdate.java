/*
 * Holds a firmware update notice; isError is false unless passed true.
 */
package com.renmetix.xforce.RalsaFen.Notifications;

public class ABFirmwareUpdate {
    public boolean isError = false;
    public ABFirmwareUpdate() {}
    public ABFirmwareUpdate(boolean isError) {
        this.isError = isError;
    }
}
