/*
 * The STM32 variant of ABGenericFirmware. It also records nrf52Id, the id of the nRF52 build it is
 * bound to, which ABFirmwareManager uses to prefer that build.
 */
package com.renmetix.xforce.RalsaFen.Firmware;

import com.renmetix.xforce.D;

import java.util.HashMap;

public class ABSTM32Firmware extends ABGenericFirmware {

    public int nrf52Id = 0;

    public ABSTM32Firmware(HashMap<String, Object> kv_obj) {
        super(kv_obj);

        // Parsed in its own try block, so it is still read when base parsing failed; it stays 0 if
        // the key is missing or mistyped.
        try {
            // The nRF52 firmware this STM32 firmware is bound to
            this.nrf52Id = (int)kv_obj.get("nrf52_id");
        } catch (Exception e) {
            D.logd("XFSTM32Firmware", "Unexpected cast type during init - please create 1-1 mapping with database columns");
        }
    }

    @Override
    public String toString() {
        return "<ABSTM32Firmware version: " + this.version + " nrf52Id: " + this.nrf52Id + ">";
    }

    @Override
    public String getType() {
        return "stm32";
    }
}
