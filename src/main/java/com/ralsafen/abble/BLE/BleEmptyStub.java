package com.ralsafen.abble.BLE;

/**
 * Empty placeholder class.
 */
class BleEmptyStub {
    /** Empty. */
}
