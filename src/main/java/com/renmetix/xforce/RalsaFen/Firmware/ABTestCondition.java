/*
 * Holds the first "testing" entry of the firmware response. Its two version strings name the
 * builds that ABFirmwareManager offers in place of the production ones.
 */
package com.renmetix.xforce.RalsaFen.Firmware;

import com.renmetix.xforce.D;

import java.util.HashMap;

public class ABTestCondition {

    public int id = 0;
    public String nrf52version = null;
    public String stm32version = null;
    public String email = null;

    public ABTestCondition(HashMap<String, Object> kv_obj) {
        // Fields are read in order, so a bad id leaves both version strings and the email null.
        try {
            this.id = (int)kv_obj.get("id");
            this.nrf52version = (String)kv_obj.get("nrf52_version");
            this.stm32version = (String)kv_obj.get("stm32_version");
            this.email = (String)kv_obj.get("user_email");
        } catch (Exception e) {
            D.logd("ABTestCondition", "Unexpected cast type during init - please create 1-1 mapping with database columns");
        }
    }
}
