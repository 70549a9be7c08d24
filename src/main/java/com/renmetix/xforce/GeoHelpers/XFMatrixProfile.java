/*
 * Holds one named matrix profile: an id, a name, and a JSON string from which the mode presets are
 * parsed by XFPresetsManager when the object is built. getJSON writes the id, name and raw string
 * under the same keys the JSON constructor reads, so the two round-trip.
 */
package com.renmetix.xforce.GeoHelpers;

import com.renmetix.xforce.D;

import java.util.ArrayList;
import java.util.HashMap;

public class XFMatrixProfile {

    int matrixId;
    String data;
    String name;
    ArrayList<XFMatrixModeData> matrixModePresets;

    public boolean isLocal;
    /**
     * Stays -1 unless a caller sets it.
     */
    public int deleteIndex = -1;

    public XFMatrixProfile(int matrixId, String name, String data) {
        this.matrixId = matrixId;
        this.name = name;
        this.data = data;
        this.matrixModePresets = XFPresetsManager.getManager().matrixModeDataFromJSON(this.data);
    }

    /**
     * Re-parses the presets from the other profile's data string instead of reusing its preset
     * list object.
     */
    public XFMatrixProfile(XFMatrixProfile other) {
        this.matrixId = other.matrixId;
        this.name = other.name;
        this.data = other.data;
        this.matrixModePresets = XFPresetsManager.getManager().matrixModeDataFromJSON(this.data);
        this.isLocal = other.isLocal;
        this.deleteIndex = other.deleteIndex;
    }

    /**
     * Reads only matrix_id, name and json_data, so isLocal stays false and deleteIndex stays -1; a
     * missing or non-Integer matrix_id makes the int cast throw.
     */
    public XFMatrixProfile(String json) {
        HashMap profile = D.hashMapFromJSONString(json);
        this.matrixId = (int)profile.get("matrix_id");
        this.name = (String)profile.get("name");
        this.data = (String)profile.get("json_data");
        this.matrixModePresets = XFPresetsManager.getManager().matrixModeDataFromJSON(this.data);
    }

    public String idAsString() {
        return Integer.toString(this.matrixId);
    }


    public ArrayList<XFMatrixModeData> getMatrixModePresets() {
        return matrixModePresets;
    }

    public String getName() {
        return name;
    }

    public int getMatrixId() {
        return matrixId;
    }

    /**
     * Only the stored data string is written, not the parsed preset list.
     */
    public String getJSON() {
        HashMap matrixDataHash = new HashMap();
        matrixDataHash.put("matrix_id", this.matrixId);
        matrixDataHash.put("name", this.name);
        matrixDataHash.put("json_data", this.data);

        return D.objectToJSONString(matrixDataHash);
    }
}
