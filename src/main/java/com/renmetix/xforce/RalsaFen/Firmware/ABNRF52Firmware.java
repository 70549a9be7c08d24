/*
 * The nRF52 variant of ABGenericFirmware; ABFirmwareManager checks for this type to refuse nRF52
 * downgrades.
 */
package com.renmetix.xforce.RalsaFen.Firmware;

import java.util.HashMap;

public class ABNRF52Firmware extends ABGenericFirmware {

    public ABNRF52Firmware(HashMap<String, Object> kv_obj) {
        super(kv_obj);
    }

    @Override
    public String toString() {
        return "<ABNRF52Firmware version: " + this.version + " id: " + this.id + ">";
    }

    @Override
    public String getType() {
        return "nrf52";
    }
}
