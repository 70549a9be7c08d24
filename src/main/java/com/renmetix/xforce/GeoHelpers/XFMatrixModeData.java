/*
 * Wraps a matrix-mode struct from the Bluetooth layer and reads its byte fields as unsigned ints,
 * scaling RPM by a fixed factor, while keeping the list position of this preset beside it. The
 * default constructor zeroes the struct fields; the other constructor and the setter adopt a given
 * struct directly.
 */
package com.renmetix.xforce.GeoHelpers;

import com.renmetix.xforce.Bluetooth.XFStructs;

public class XFMatrixModeData {
    /**
     * One stored RPM unit equals 50 RPM, so an unsigned byte spans 0 to 12750 RPM.
     */
    public static final int RPM_CONVERSION_FACTOR = 50;

    /**
     * Held by reference, not copied, so changes made to the struct elsewhere show through the
     * getters.
     */
    private XFStructs.MatrixModeData matrixModeData;
    /**
     * Position of this preset in its list; it is not part of the struct.
     */
    private int presetIndex = 0;

    public XFMatrixModeData() {
        this.matrixModeData = new XFStructs.MatrixModeData();
        this.matrixModeData.setValveSettings((byte)0);
        this.matrixModeData.setMinRPM((byte)0);
        this.matrixModeData.setMaxRPM((byte)0);
        this.matrixModeData.setMinThrottle((byte)0);
        this.matrixModeData.setMaxThrottle((byte)0);
        this.matrixModeData.setMinThrottle((byte)0);
        this.matrixModeData.setMinSpeed((byte)0);
        this.matrixModeData.setMaxSpeed((byte)0);
    }

    public XFMatrixModeData(XFStructs.MatrixModeData structData) {
        this.matrixModeData = structData;
    }

    public void setMatrixModeData(XFStructs.MatrixModeData matrixModeData) {
        this.matrixModeData = matrixModeData;
    }

    public XFStructs.MatrixModeData getMatrixModeData() {
        return matrixModeData;
    }

    public int getPresetIndex() {
        return presetIndex;
    }

    public void setPresetIndex(int presetIndex) {
        this.presetIndex = presetIndex;
    }

    /**
     * Enabled means the valve enable field is any nonzero value.
     */
    public boolean getEnabled() {
        return this.matrixModeData.valveSettings().valveSettingEnable() != 0;
    }

    public int getValveInsideSetting() {
        return this.matrixModeData.valveSettings().valveSettingInsideSetting();
    }

    public int getValveOutsideSetting() {
        return this.matrixModeData.valveSettings().valveSettingOutsideSetting();
    }

    public int getMinRPM() {
        //Convert to real RPM
        return (this.matrixModeData.minRPM() & 0xFF) * RPM_CONVERSION_FACTOR;
    }

    public int getMaxRPM() {
        //Convert to real RPM
        return (this.matrixModeData.maxRPM() & 0xFF) * RPM_CONVERSION_FACTOR;
    }

    public int getMinThrottle() {
        // Throttle and speed use the same unsigned read but are not scaled.
        return (this.matrixModeData.minThrottle() & 0xFF);
    }

    public int getMaxThrottle() {
        return (this.matrixModeData.maxThrottle() & 0xFF);
    }

    public int getMinSpeed() {
        return (this.matrixModeData.minSpeed() & 0xFF);
    }

    public int getMaxSpeed() {
        return (this.matrixModeData.maxSpeed() & 0xFF);
    }
}
