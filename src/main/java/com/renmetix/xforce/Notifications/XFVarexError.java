/*
 * Wraps one byte passed at construction and returns it through a getter.
 */
package com.renmetix.xforce.Notifications;

public class XFVarexError {
    private byte errorAddress = 0;

    public XFVarexError(byte errorAddress) {
        this.errorAddress = errorAddress;
    }

    public byte getErrorAddress() {
        return errorAddress;
    }
}
