/*
 * Holds one firmware build parsed from a server map, shared by the STM32 and nRF52 subclasses that
 * ABFirmwareManager compares and selects. Fields are read in order inside one try block, so the
 * first missing or mistyped key stops parsing. Fields read before it keep their parsed values,
 * later ones keep their defaults, and the failure is only logged.
 */
package com.renmetix.xforce.RalsaFen.Firmware;

import com.renmetix.xforce.D;

import java.util.HashMap;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

public class ABGenericFirmware {

    public int id = 0;
    public String version = null;
    public String patchNotes = null;
    public LocalDateTime createdAt = null;
    public boolean isProduction = false;
    public boolean isRevoked = false;
    public boolean isDeleted = false;
    public int sizeInBytes = 0;

    public ABGenericFirmware(HashMap<String, Object> kv_obj) {
        try {
            // Casting an Object to int requires a boxed Integer; a null or a Long throws here and
            // stops the rest of the parsing.
            this.id = (int)kv_obj.get("id");
            this.version = (String)kv_obj.get("version");
            this.patchNotes = (String)kv_obj.get("note");
            this.createdAt = dateTimeFromDatabaseValue(kv_obj.get("created_at"));
            this.isProduction = (boolean)kv_obj.get("is_production");
            this.isRevoked = (boolean)kv_obj.get("is_revoked");
            this.isDeleted = (boolean)kv_obj.get("is_deleted");
            this.sizeInBytes = (int)kv_obj.get("size_bytes");
        } catch (Exception e) {
            D.logd("ABGenericFirmware", "Unexpected cast type during init - please create 1-1 mapping with database columns");
        }
    }

    public static LocalDateTime dateTimeFromDatabaseValue(Object unknownTypeData) {
        // Get the date from the string (milliseconds since)
        long milliSince = D.stringToLong((String) unknownTypeData);
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(milliSince), ZoneId.systemDefault());
    }

    /**
     * Each subclass overrides this to name its chip.
     */
    public String getType() {
        return "generic";
    }
}
