/*
 * Stand-in for PinLockListener of the PinLockView library (com.andrognito.pinlockview), which no
 * registry this project reaches serves. Written from its one caller, XFSecurityPinFragment.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
