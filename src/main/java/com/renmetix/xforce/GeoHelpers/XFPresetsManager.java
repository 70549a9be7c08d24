/*
 * Keeps the app's copy of three kinds of device presets: four geo region slots, four matrix slots
 * holding RPM, throttle and speed bands with valve settings, and the manual percentage presets.
 * The ensure methods send read requests once per connection, and resetForDisconnect restores
 * defaults and clears the loaded flags so the next ensure call reads again. Data from the device
 * comes in through the update methods, which store it in the matching slot and post EventBus
 * notifications for the UI. The editing methods change a slot's raw struct and send it back
 * through XFCommsManager, and geo data must pass a range check before it is written. The JSON
 * helpers turn presets into strings for cloud storage and back again.
 */
package com.renmetix.xforce.GeoHelpers;

import android.os.Bundle;
import android.os.Handler;

import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.Bluetooth.XFStructs;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Fragments.XFAccountParentFragment;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.Views.Bars.XFRangeSeekBar;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the single shared preset state; every caller reaches it through getManager, so the lists
 * and flags below are shared across the app.
 */
public class XFPresetsManager {
    private static final String TAG = "XFPresetsManager";
    /**
     * Each flag is set as soon as its read requests are sent, not when replies arrive, so the
     * ensure methods send requests at most once until resetForDisconnect or
     * refreshGeoPresetsFromVarex clears the flag.
     */
    private boolean hasLoadedManualPresets, hasLoadedMatrixPresets, hasLoadedGeoPresets;
    /**
     * After resetForDisconnect the geo and matrix lists each hold exactly four slots; updates
     * change those slots in place and never add or remove them.
     */
    ArrayList<XFGeoModeData> geoPresets;
    ArrayList<XFMatrixModeData> matrixPresets;
    /**
     * One percentage per manual preset; manualModeDataPresetsUpdate replaces the whole list with
     * one entry per received byte, so its length follows the last device message.
     */
    ArrayList<Integer> manualPresets;
    private final ObjectMapper jsonObjectMapper = new ObjectMapper();
    /**
     * A Handler built with no arguments binds to the Looper of the thread that first calls
     * getManager, so the delayed flag reset in writeManualModePresetsToVarex runs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Read in manualModeDataPresetsUpdate to choose between a cloud upload and a PMManualRead post
     * for a change that was not a read.
     */
    private boolean ignoreManualModeUpdates = false;

    /**
     * The holder class is initialised on the first call, so the instance, and its Handler, is
     * created at that moment and never again.
     */
    public static XFPresetsManager getManager() {
        return XFPresetsManagerHolder.INSTANCE;
    }

    private static class XFPresetsManagerHolder
    {
        private static final XFPresetsManager INSTANCE = new XFPresetsManager();
    }

    /**
     * Private so only the holder can build the instance; it starts from the same default state
     * used after a disconnect.
     */
    private XFPresetsManager() {
        resetForDisconnect();
    }

    /**
     * Replaces the lists rather than clearing them, so copies handed out earlier keep the old
     * slots while new lookups see fresh defaults; clearing the three flags makes the next ensure
     * call read from the device again.
     */
    public void resetForDisconnect() {
        hasLoadedGeoPresets = hasLoadedMatrixPresets = hasLoadedManualPresets = false;
        manualPresets = new ArrayList<>();
        geoPresets = new ArrayList<>();
        matrixPresets = new ArrayList<>();

        // default manual presets: 25, 50, 75
        for (int i = 1; i <= D.CUSTOMISABLE_PRESETS; i++) manualPresets.add(25 * i);

        // Four empty slots per mode; the debug loaders and the matrix JSON decoder also work with
        // exactly indexes 0 to 3.
        for (int i = 0; i < 4; i++) geoPresets.add(new XFGeoModeData());
        for (int i = 0; i < 4; i++) matrixPresets.add(new XFMatrixModeData());
    }

    /**
     * Shallow copies: callers may reorder or trim the returned list without touching the manager,
     * but the elements are the same objects, so editing one edits the stored slot.
     */
    public ArrayList<XFGeoModeData> getGeoPresets() {
        return new ArrayList<>(geoPresets);
    }

    public ArrayList<XFMatrixModeData> getMatrixPresets() {
        return new ArrayList<>(matrixPresets);
    }

    public ArrayList<Integer> getManualPresets() {
        return new ArrayList<>(manualPresets);
    }

    /**
     * Returns null for an index outside the list instead of throwing, so callers must check the
     * result.
     */
    public XFGeoModeData getGeoModeDataForPreset(final int preset) {
        if (preset < 0 || preset >= geoPresets.size()) return null;
        return geoPresets.get(preset);
    }

    public XFMatrixModeData getMatrixModeDataForPreset(final int preset) {
        if (preset < 0 || preset >= matrixPresets.size()) return null;
        return matrixPresets.get(preset);
    }

    public void ensureGeoPresetsLoaded() {
        if (!hasLoadedGeoPresets) {
            // Debug data is loaded before the reads go out, so listeners first see the fixed slots
            // and then any real replies.
            if (D.isGEODebug()) loadDebugGeo();
            // One read request per slot; replies are not awaited here, and slots keep their
            // current contents until geoModeDataPresetUpdate stores new data.
            for (int i = 0; i < 4; ++i) {
                XFCommsManager.getManager().readGeoModeDataPreset(i);
            }
            hasLoadedGeoPresets = true;
        }
    }

    /**
     * Clearing the flag first makes ensureGeoPresetsLoaded send all four reads again even after an
     * earlier load.
     */
    public void refreshGeoPresetsFromVarex() {
        hasLoadedGeoPresets = false;
        ensureGeoPresetsLoaded();
    }

    /**
     * Same pattern as the geo loader: fixed matrix data in debug builds, then four read requests,
     * with the flag set without waiting for replies.
     */
    public void ensureMatrixPresetsLoaded() {
        if (!hasLoadedMatrixPresets) {
            if (D.isGEODebug()) loadDebugMatrix();
            for (int i = 0; i < 4; ++i) {
                XFCommsManager.getManager().readMatrixModeDataPreset(i);
            }
            hasLoadedMatrixPresets = true;
        }
    }

    /**
     * Unlike the geo and matrix slots, the manual presets are requested with a single read that
     * covers all values.
     */
    public void ensureManualPresets() {
        if (!hasLoadedManualPresets) {
            XFCommsManager.getManager().readManualModePresets();
            hasLoadedManualPresets = true;
        }
    }

    /**
     * Stores one slot's data and announces it; isRead tells listeners whether the data came from a
     * read or from a change. loadDebugGeo, addNewRegion and deleteRegion also call it to stand in
     * for device replies.
     */
    public void geoModeDataPresetUpdate(final int preset, final XFStructs.GeoModeData presetSettings, boolean isRead) {
        // Only the upper bound is checked; an index at or past the slot count is dropped with no
        // notification.
        if (preset >= geoPresets.size()) return;
        final XFGeoModeData gmd = geoPresets.get(preset);
        gmd.setGeoModeData(presetSettings);
        // Setting the index here keeps each slot's preset index equal to its list position, which
        // the write methods and nextNonVisibleGeoIndex depend on.
        gmd.setPresetIndex(preset);
        Bundle notificationData = new Bundle();
        // Listeners get the slot number under "value" and the read flag under "isRead"; the matrix
        // update uses the same keys with a different event name.
        notificationData.putInt("value", preset);
        notificationData.putBoolean("isRead", isRead);
        EventBus.getDefault().post(new XFNotification("PMGeoUpdatedPreset", notificationData));
        logGeoModeData(preset, presetSettings, isRead);
    }

    /**
     * Matrix counterpart of geoModeDataPresetUpdate, with the same bounds check, index assignment
     * and notification bundle.
     */
    public void matrixModeDataPresetUpdate(final int preset, final XFStructs.MatrixModeData presetSettings, boolean isRead) {
        if (preset >= matrixPresets.size()) return;
        final XFMatrixModeData mmd = matrixPresets.get(preset);
        mmd.setMatrixModeData(presetSettings);
        mmd.setPresetIndex(preset);
        Bundle notificationData = new Bundle();
        notificationData.putInt("value", preset);
        notificationData.putBoolean("isRead", isRead);
        EventBus.getDefault().post(new XFNotification("PMMatrixUpdatedPreset", notificationData));
        logMatrixModeData(preset, presetSettings, isRead);
    }

    // store received raw values in manualPresets
    public void manualModeDataPresetsUpdate(final byte[] values, boolean isRead) {
        // Masking with 0xff reads each signed byte as 0 to 255, so a received byte of -56 is
        // stored as 200 rather than as a negative percentage.
        manualPresets = new ArrayList<>();
        for (int n = 0; n < values.length; n++) {
            manualPresets.add(values[n] & 0xff);
            D.logd(TAG, "manual preset update: " + n + " percentage: " + (values[n] & 0xff));
        }

        // Three outcomes: a read posts only PMManualRead; an unprompted change posts
        // PMManualUpdate and uploads to the cloud; a change while ignoreManualModeUpdates is set
        // posts PMManualUpdate and then PMManualRead without uploading.
        if (!isRead) {
            EventBus.getDefault().post(new XFNotification("PMManualUpdate"));

            if (!ignoreManualModeUpdates) {
                XFAccountParentFragment.sendSettingsToCloud();
            } else {
                EventBus.getDefault().post(new XFNotification("PMManualRead"));
            }

        } else {
            EventBus.getDefault().post(new XFNotification("PMManualRead"));
        }
    }

    /**
     * Maps a five-position control to labels. Segment 0 is "Closed" and 4 is "Open". Segments 1 to
     * 3 show the matching manual percentage, so segment 2 with presets 25, 50 and 75 gives "50%".
     * Any other value gives an empty string.
     */
    public String manualModeValueForSegment(final int segment) {
        if (segment == 0) return "Closed";
        else if (segment >= 1 && segment <= 3) {
            int idx = segment - 1;
            return String.valueOf(manualPresets.get(idx)) + "%";
        } else if (segment == 4) return "Open";
        else return "";
    }

    /**
     * Fills a geo slot from user input; passing null builds a fresh slot, while passing an
     * existing one keeps its enabled flag and preset index.
     */
    public XFGeoModeData prepareGeoModeData(byte preset, LatLng coords, float radius,
                                            byte insideSetting, byte outsideSetting, XFGeoModeData geoModeData)
    {
        XFGeoModeData result = geoModeData;
        if(result == null) {
            result = new XFGeoModeData();
        }
        XFStructs.GeoModeData settings = result.getGeoModeData();

        settings.setUserDataVisible((byte) 1);
        settings.setUserDataTitle(preset);
        settings.valveSettings().setValveSettingInsideSetting(insideSetting);
        settings.valveSettings().setValveSettingOutsideSetting(outsideSetting);
        // Converts the radius in metres to firmware units by dividing by the conversion factor;
        // the cast to short drops the fraction.
        settings.radius().setAsWord((short) (radius/D.RADIUS_FW_UNITS_TO_METRES_CONVERSION));
        settings.coordinates().latitude = coords.latitude;
        settings.coordinates().longitude = coords.longitude;
        // a newly created region starts disabled
        if (geoModeData == null) {
            settings.valveSettings().setValveSettingEnabled((byte) 0);
        }
        result.setGeoModeData(settings);

        return result;
    }

    /**
     * Returns true once the write request is sent, and false when no invisible slot is free or
     * validation fails; a null geoModeData means the first invisible slot is used.
     */
    public boolean addNewRegion(byte preset, LatLng coords, float radius,
                                byte insideSetting, byte outsideSetting, XFGeoModeData geoModeData)
    {
        if (geoModeData == null) {
            // The first slot whose visible flag is 0 is taken, so with slots 0 and 2 visible and
            // slot 1 hidden, a new region goes into slot 1.
            for (XFGeoModeData gmd : geoPresets) {
                if (gmd.getGeoModeData().userDataVisible() == 0) {
                    geoModeData = gmd;
                    break;
                }
            }
        }

        if (geoModeData == null) return false;

        // geoModeData is non-null at this point, so prepareGeoModeData keeps the slot's existing
        // enabled flag rather than turning it off.
        geoModeData = this.prepareGeoModeData(preset, coords, radius, insideSetting, outsideSetting, geoModeData);

        XFStructs.GeoModeData settings = geoModeData.getGeoModeData();
        // The checker returns true on error, so a true result ends the call before anything is
        // written to the device.
        if (this.checkWriteGeoModeValidUserInputData(settings)) {
            return false;
        }

        // The slot's own preset index selects the device slot, and it matches the slot's list
        // position after any update.
        XFCommsManager.getManager().writeGeoModeDataPreset(geoModeData.getPresetIndex(), settings);
        // fake a response when running without a Varex
        if (D.isNoVarexDebug()) {
            this.geoModeDataPresetUpdate(geoModeData.getPresetIndex(), settings, false);
        }
        return true;
    }

    /**
     * Changes only the enabled flag and writes the slot to the device, unless the range check on
     * the stored location and radius fails.
     */
    public void enableRegion(XFGeoModeData geoModeData, boolean enable) {
        XFStructs.GeoModeData settings = geoModeData.getGeoModeData();
        settings.valveSettings().setValveSettingEnabled((byte)(enable ? 1 : 0));
        if (this.checkWriteGeoModeValidUserInputData(settings)) {
            return;
        }
        geoModeData.setGeoModeData(settings);
        XFCommsManager.getManager().writeGeoModeDataPreset(geoModeData.getPresetIndex(), settings);
    }

    /**
     * Deleting clears both the enabled and visible flags, which makes the slot free for
     * addNewRegion's search and for nextNonVisibleGeoIndex; location and radius stay in the
     * struct.
     */
    public void deleteRegion(XFGeoModeData geoModeData) {
        XFStructs.GeoModeData settings = geoModeData.getGeoModeData();
        settings.valveSettings().setValveSettingEnabled((byte) 0);
        settings.setUserDataVisible((byte) 0);

        if (this.checkWriteGeoModeValidUserInputData(settings)) {
            return;
        }
        geoModeData.setGeoModeData(settings);
        XFCommsManager.getManager().writeGeoModeDataPreset(geoModeData.getPresetIndex(), settings);
        if (D.isNoVarexDebug()) {
            this.geoModeDataPresetUpdate(geoModeData.getPresetIndex(), settings, false);
        }
    }

    /**
     * The new value is cast to byte; an index that matches neither D.VALVE_INSIDE nor
     * D.VALVE_OUTSIDE changes nothing, but the preset is still written.
     */
    public void updateValveSetting(XFMatrixModeData matrixModeData, int index, int newValue) {
        XFStructs.MatrixModeData raw = matrixModeData.getMatrixModeData();
        if (index == D.VALVE_INSIDE) { // 0 = inside, 1 = outside
            raw.valveSettings().setValveSettingInsideSetting((byte)newValue);
        } else if (index == D.VALVE_OUTSIDE) {
           raw.valveSettings().setValveSettingOutsideSetting((byte)newValue);
        }

        // Matrix writes pass the wrapper object, unlike geo writes, which pass the raw struct, and
        // no range check runs first.
        XFCommsManager.getManager().writeMatrixModeDataPreset(matrixModeData.getPresetIndex(), matrixModeData);
    }

    public void updateMatrixPresetEnabled(XFMatrixModeData matrixModeData, boolean enabled) {
        matrixModeData.getMatrixModeData().valveSettings().setValveSettingEnabled(enabled? (byte)1: (byte)0);
        XFCommsManager.getManager().writeMatrixModeDataPreset(matrixModeData.getPresetIndex(), matrixModeData);
    }

    /**
     * Copies every band limit and the valve byte from newValues into the stored preset, then
     * writes it.
     */
    public void updateMatrixPresetBandSnap(XFMatrixModeData matrixModeData, XFStructs.MatrixModeData newValues) {
        XFStructs.MatrixModeData raw = matrixModeData.getMatrixModeData();
        raw.setValveSettings(newValues.valveSettingsAsByte());
        // Runs after setValveSettings because that call replaces the whole valve byte, enabled bit
        // included, so this order turns the preset on whatever newValues held.
        raw.valveSettings().setValveSettingEnabled((byte)1);
        raw.setMinRPM(newValues.minRPM());
        raw.setMaxRPM(newValues.maxRPM());
        raw.setMinThrottle(newValues.minThrottle());
        raw.setMaxThrottle(newValues.maxThrottle());
        raw.setMinSpeed(newValues.minSpeed());
        raw.setMaxSpeed(newValues.maxSpeed());

        XFCommsManager.getManager().writeMatrixModeDataPreset(matrixModeData.getPresetIndex(), matrixModeData);
    }

    /**
     * Each call moves one end of one band and writes the whole preset; a row outside 0 to 2 leaves
     * the data unchanged but still sends it.
     */
    public void updateMatrixSliderValue(XFMatrixModeData modeData, int row, XFRangeSeekBar.Thumb thumb, int newValue) {
        // here we update a particular slider on change
        XFStructs.MatrixModeData modeRawData = modeData.getMatrixModeData();

        // 0 = RPM, 1 = Throttle, 2 = Speed
        if (row == 0) {
            if (thumb == XFRangeSeekBar.Thumb.MAX) {
                // RPM is stored divided by 50
                modeRawData.setMaxRPM((byte)(newValue/XFMatrixModeData.RPM_CONVERSION_FACTOR));
            } else {
                // Integer division drops any remainder before the byte cast, and a quotient above
                // 127 wraps when cast, so a quotient of 200 is stored as -56.
                modeRawData.setMinRPM((byte)(newValue/XFMatrixModeData.RPM_CONVERSION_FACTOR));
            }
        } else if (row == 1) {
            if (thumb == XFRangeSeekBar.Thumb.MAX) {
                // Throttle and speed are cast straight to byte with no scaling, so only their low
                // eight bits are kept.
                modeRawData.setMaxThrottle((byte)newValue);
            } else {
                modeRawData.setMinThrottle((byte)newValue);
            }
        } else if (row == 2) {
            if (thumb == XFRangeSeekBar.Thumb.MAX) {
                modeRawData.setMaxSpeed((byte)newValue);
            } else {
                modeRawData.setMinSpeed((byte)newValue);
            }
        }

        XFCommsManager.getManager().writeMatrixModeDataPreset(modeData.getPresetIndex(), modeData);
    }

    /**
     * Serialises with the shared Jackson mapper; any exception yields null instead of being
     * thrown.
     */
    private String objectToJSONString(Object object) {
        StringWriter sw = new StringWriter();

        try {
            jsonObjectMapper.writeValue(sw, object);
            return sw.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Jackson reads JSON objects as maps and small integers as Integer; any parse failure yields
     * null.
     */
    private ArrayList arrayListFromJSONString(String json) {
        try {
            return jsonObjectMapper.readValue(json, ArrayList.class);
        } catch (Exception e) {
            return null;
        }
    }

    // we store the manual settings as json
    public String manualModeDataAsJSON() {
        // Produces a JSON array of the percentages, for example [25,50,75] for the default list.
        return objectToJSONString(manualPresets);
    }

    public ArrayList<Integer> manualModeDataFromJSON(String str) {
        ArrayList ret = arrayListFromJSONString(str);
        // Input that fails to parse, or whose length differs from D.CUSTOMISABLE_PRESETS, yields
        // an empty list; the elements are not checked to be integers.
        if (ret == null || ret.size() != D.CUSTOMISABLE_PRESETS) return new ArrayList<>();

        return (ArrayList<Integer>)ret;
    }

    /**
     * Writes the values to consecutive manual slots starting at 0, in list order.
     */
    public void writeManualModePresetsToVarex(ArrayList<Integer> newPresets) {
        // While this flag is set, changes echoed back by the Varex still update manualPresets and
        // post PMManualUpdate, and PMManualRead so the bars show them, but they are not pushed to
        // the cloud, so a cloud-driven write does not loop back into a cloud upload.
        ignoreManualModeUpdates = true;

        int i = 0;
        for(int val : newPresets) {
            XFCommsManager.getManager().writeManualModePreset(i++, val);
        }

        // Clears the flag through getManager, which returns this same instance.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                XFPresetsManager.getManager().ignoreManualModeUpdates = false;
            }
        };

        // ignore manual mode updates from the varex for a short time
        mHandler.postDelayed(r, 3000);
    }

    public String stringForManualPreset(final int idx) {
        // Uses the same five positions as manualModeValueForSegment but in upper case; indexes of
        // 5 or more give an empty string, and negative ones reach the final "OPEN".
        if (idx >= 5) return "";
        if (idx == 0) return "CLOSED";
        if (idx >= 1 && idx <= 3)
            return String.format("%d%%", manualPresets.get(idx-1));
        return "OPEN";
    }

    /**
     * The same shallow copy that getMatrixPresets returns.
     */
    public ArrayList<XFMatrixModeData> currentMatrixPresets() {
        return new ArrayList<>(matrixPresets);
    }

    /**
     * Sends one write per element, using each element's stored index rather than its position in
     * the argument list.
     */
    public void writeMatrixPresetsToVarex(ArrayList<XFMatrixModeData> presets) {
        for(XFMatrixModeData p : presets) {
            XFCommsManager.getManager().writeMatrixModeDataPreset(p.getPresetIndex(), p);
        }
    }

    /**
     * Create representation of presets as JSON for storage
     * */
    public String matrixPresetsAsJSON() {
        // Each slot becomes a flat map whose keys matrixModeDataFromJSON reads back; the array
        // keeps slot order.
        ArrayList<Object> arr = new ArrayList<>();

        for (XFMatrixModeData mmd : matrixPresets) {
            arr.add(D.hashWithKV(
                    "index", mmd.getPresetIndex(),
                    "enabled", mmd.getEnabled(),
                    "vis", mmd.getValveInsideSetting(),
                    "vos", mmd.getValveOutsideSetting(),
                    "min_rpm", mmd.getMinRPM(),
                    "max_rpm", mmd.getMaxRPM(),
                    "min_spd", mmd.getMinSpeed(),
                    "max_spd", mmd.getMaxSpeed(),
                    "min_thr", mmd.getMinThrottle(),
                    "max_thr", mmd.getMaxThrottle()
            ));
        }

        return objectToJSONString(arr);
    }

    public ArrayList<XFMatrixModeData> matrixModeDataFromJSON(String matrixCloudPresetsAsJSON) {
        // Raw types: each element is taken as a map from key to the value Jackson parsed.
        ArrayList<HashMap> presets = arrayListFromJSONString(matrixCloudPresetsAsJSON);
        ArrayList<XFMatrixModeData> decodedPresets = new ArrayList<>();

        // ensure at least 4 elements when return to make sure we populate default values to preset
        for (int i = 0; i < 4; i++) {
            decodedPresets.add(new XFMatrixModeData());
        }

        // Input that cannot be parsed returns the four default presets instead of null.
        if (presets == null) return decodedPresets;

        // Every key must be present with the expected boxed type; a missing key, or an "enabled"
        // value that is not a boolean, throws during the cast or unboxing.
        for (HashMap m : presets) {
            XFMatrixModeData mmd = new XFMatrixModeData();
            // match to preset index
            mmd.setPresetIndex((Integer)m.get("index"));

            XFStructs.MatrixModeData raw = mmd.getMatrixModeData();
            raw.valveSettings().setValveSettingEnabled((byte)(((Boolean)m.get("enabled")) ? 1: 0));
            raw.valveSettings().setValveSettingInsideSetting(((Integer)m.get("vis")).byteValue());
            raw.valveSettings().setValveSettingOutsideSetting(((Integer)m.get("vos")).byteValue());
            // rpm is stored divided by 50
            raw.setMinRPM((byte)(((Integer)m.get("min_rpm"))/XFMatrixModeData.RPM_CONVERSION_FACTOR));
            // RPM values are divided by RPM_CONVERSION_FACTOR here, so the JSON is taken to hold
            // full RPM figures, the same units updateMatrixSliderValue receives.
            raw.setMaxRPM((byte)(((Integer)m.get("max_rpm"))/XFMatrixModeData.RPM_CONVERSION_FACTOR));

            // byteValue keeps only the low eight bits, so 200 becomes -56 as a signed byte.
            raw.setMinThrottle(((Integer)m.get("min_thr")).byteValue());
            raw.setMaxThrottle(((Integer)m.get("max_thr")).byteValue());

            raw.setMinSpeed(((Integer)m.get("min_spd")).byteValue());
            raw.setMaxSpeed(((Integer)m.get("max_spd")).byteValue());

            mmd.setMatrixModeData(raw);

            // The index must be 0 to 3, because set replaces an existing position; if two entries
            // share an index, the later one wins, and slots with no entry keep their defaults.
            decodedPresets.set(mmd.getPresetIndex(), mmd);
        }

        return decodedPresets;
    }

    // populate a XFGeoModeData object from the stored JSON
    public XFGeoModeData geoModeDataFromJSON (String str)
    {
        // Rebuilds a region as hidden and disabled whatever the stored "visible" and "enabled"
        // entries say, so those flags have to be set separately.
        HashMap params = D.hashMapFromJSONString(str);
        XFGeoModeData ret = new XFGeoModeData();
        XFStructs.GeoModeData geoDat = ret.getGeoModeData();
        geoDat.setUserDataVisible((byte)0);
        geoDat.valveSettings().setValveSettingEnabled((byte) 0);
        geoDat.valveSettings().setValveSettingInsideSetting(((Integer)params.get("vis")).byteValue());
        geoDat.valveSettings().setValveSettingOutsideSetting(((Integer)params.get("vos")).byteValue());
        geoDat.setUserDataTitle(((Integer)params.get("title")).byteValue());
        // The stored radius must come back as a Double; the division and short cast match the
        // conversion in prepareGeoModeData.
        double rad = (Double)params.get("radius");
        geoDat.radius().setAsWord((short) (rad/D.RADIUS_FW_UNITS_TO_METRES_CONVERSION));
        geoDat.coordinates().latitude = (Double)params.get("lat");
        geoDat.coordinates().longitude = (Double)params.get("lon");
        ret.setGeoModeData(geoDat);
        return ret;
    }

    /**
     * "name" holds the caller's title string and "title" the struct's title byte; "enabled" is
     * always written as 0, in line with the disabled slot geoModeDataFromJSON builds.
     */
    public String geoModeDataAsJSON(XFGeoModeData geoModeData, String title) {
        XFStructs.GeoModeData settings = geoModeData.getGeoModeData();

        return D.objectToJSONString(
                D.hashWithKV(
                        "name", title,
                        "enabled", 0,
                        "visible", settings.userDataVisible(),
                        "title", settings.userDataTitle(),
                        "vis", settings.valveSettings().valveSettingInsideSetting(),
                        "vos", settings.valveSettings().valveSettingOutsideSetting(),
                        "radius", geoModeData.getRadius(),
                        "lat", settings.coordinates().latitude,
                        "lon", settings.coordinates().longitude
                ));
    }

    /**
     * Check if the provided data is valid.
     * @param geoData
     * @return true if error
     */
    public static boolean checkWriteGeoModeValidUserInputData(XFStructs.GeoModeData geoData)
    {
        // check radius is within limits
        String message = "";
        boolean hasError = false;
        // Checks run in order and stop at the first failure, so only one problem is logged; each
        // bound is inclusive, so a value equal to a limit passes.
        if (geoData.radius().asWord() < D.MIN_GEO_RADIUS) {
            message = String.format("Radius minimum is %.2fkm", 0.0f);
            hasError = true;
        }
        else if (geoData.radius().asWord() > D.MAX_GEO_RADIUS) {
            message = String.format("Radius maximum is %.0fkm", 20.0f);
            hasError = true;
        }
        else if (geoData.coordinates().latitude < -D.LATITUDE_MAX) {
            message = String.format("Latitude minimum is %d degrees - stored %f",
                    -D.LATITUDE_MAX, geoData.coordinates().latitude);
            hasError = true;
        }
        else if (geoData.coordinates().latitude > D.LATITUDE_MAX) {
            message = String.format("Latitude maximum is %d degrees - stored %f",
                    D.LATITUDE_MAX, geoData.coordinates().latitude);
            hasError = true;
        }
        else if (geoData.coordinates().longitude < -D.LONGITUDE_MAX) {
            message = String.format("Longitude minimum is %d degrees - stored %f",
                    -D.LONGITUDE_MAX, geoData.coordinates().longitude);
            hasError = true;
        }
        else if (geoData.coordinates().longitude > D.LONGITUDE_MAX) {
            message = String.format("Longitude maximum is %d degrees - stored %f",
                    D.LONGITUDE_MAX, geoData.coordinates().longitude);
            hasError = true;
        }
        if (hasError) {
            // The message goes only to the debug log; callers see just the boolean result.
            D.logd(TAG, "Error on save " + message);
        }

        return hasError;
    }

    /**
     * Returns the first hidden slot's preset index, or -1 when all slots are visible; this is the
     * slot addNewRegion would choose.
     */
    public int nextNonVisibleGeoIndex() {
        // looks for the next available preset that's not showing
        for (XFGeoModeData g : geoPresets) {
            if (!g.isVisible()) return g.getPresetIndex();
        }
        return -1;
    }


    /**
     * Logs the preset number one-based and the radius both in kilometres and as the converted
     * metre value.
     */
    private void logGeoModeData(final int preset, XFStructs.GeoModeData presetSettings, boolean isRead) {
        D.logd(TAG, String.format("presetUpdate: Preset =%d, Enable =%d, VIR =%d, VOR =%d, " +
                        "Visible =%d, Title =%d, Radius= %.2fkm (%d), Latitude= %.6f and Longitude= %.6f isRead: %s",
                preset+1,
                presetSettings.valveSettings().valveSettingEnable(),
                presetSettings.valveSettings().valveSettingInsideSetting(),
                presetSettings.valveSettings().valveSettingOutsideSetting(),
                presetSettings.userDataVisible(),
                presetSettings.userDataTitle(),
                (presetSettings.radius().asWord()*D.RADIUS_FW_UNITS_TO_METRES_CONVERSION)/1000f,
                presetSettings.radius().asWord()*D.RADIUS_FW_UNITS_TO_METRES_CONVERSION,
                presetSettings.coordinates().latitude,
                presetSettings.coordinates().longitude,
                isRead));
    }

    private void logMatrixModeData(final int preset, XFStructs.MatrixModeData presetSettings, boolean isRead) {
        D.logd(TAG, String.format("matrixModeData presetUpdate: Preset =%d, Enable =%d, VIR =%d, VOR =%d, " +
                        "minRPM =%d, maxRPM =%d, minThrottle=%d, maxThrottle=%d, minSpeed=%d, maxSpeed=%d isRead: %s",
                preset+1,
                presetSettings.valveSettings().valveSettingEnable(),
                presetSettings.valveSettings().valveSettingInsideSetting(),
                presetSettings.valveSettings().valveSettingOutsideSetting(),
                presetSettings.minRPM(),
                presetSettings.maxRPM(),
                presetSettings.minThrottle(),
                presetSettings.maxThrottle(),
                presetSettings.minSpeed(),
                presetSettings.maxSpeed(),
                isRead));
    }

    /**
     * Debug only: overwrites all four matrix slots with fixed values, then passes each through
     * matrixModeDataPresetUpdate as a read so listeners react as if the device had replied.
     */
    private void loadDebugMatrix() {
        XFStructs.MatrixModeData modeDat = matrixPresets.get(0).getMatrixModeData();
        modeDat.valveSettings().setValveSettingEnabled((byte) 1);
        modeDat.valveSettings().setValveSettingInsideSetting((byte)0);
        modeDat.valveSettings().setValveSettingOutsideSetting((byte)1);
        modeDat.setMinRPM((byte) 20);
        modeDat.setMaxRPM((byte) 100);
        modeDat.setMinThrottle((byte) 20);
        modeDat.setMaxThrottle((byte) 40);
        modeDat.setMinSpeed((byte) 100);
        modeDat.setMaxSpeed((byte) 0xA0);
        matrixPresets.get(0).setMatrixModeData(modeDat);

        XFStructs.MatrixModeData modeDat2 = matrixPresets.get(1).getMatrixModeData();
        modeDat2.valveSettings().setValveSettingEnabled((byte) 0);
        modeDat2.valveSettings().setValveSettingInsideSetting((byte)2);
        modeDat2.valveSettings().setValveSettingOutsideSetting((byte)3);
        modeDat2.setMinRPM((byte) 60);
        modeDat2.setMaxRPM((byte) 80);
        modeDat2.setMinThrottle((byte) 50);
        modeDat2.setMaxThrottle((byte) 90);
        modeDat2.setMinSpeed((byte) 30);
        modeDat2.setMaxSpeed((byte) 80);
        matrixPresets.get(1).setMatrixModeData(modeDat2);

        XFStructs.MatrixModeData modeDat3 = matrixPresets.get(2).getMatrixModeData();
        modeDat3.valveSettings().setValveSettingEnabled((byte) 1);
        modeDat3.valveSettings().setValveSettingInsideSetting((byte)3);
        modeDat3.valveSettings().setValveSettingOutsideSetting((byte)2);
        modeDat3.setMinRPM((byte) 50);
        modeDat3.setMaxRPM((byte) 100);
        modeDat3.setMinThrottle((byte) 50);
        modeDat3.setMaxThrottle((byte) 90);
        modeDat3.setMinSpeed((byte) 20);
        modeDat3.setMaxSpeed((byte) 50);
        matrixPresets.get(2).setMatrixModeData(modeDat3);

        XFStructs.MatrixModeData modeDat4 = matrixPresets.get(3).getMatrixModeData();
        modeDat4.valveSettings().setValveSettingEnabled((byte) 0);
        modeDat4.valveSettings().setValveSettingInsideSetting((byte)0);
        modeDat4.valveSettings().setValveSettingOutsideSetting((byte)4);
        modeDat4.setMinRPM((byte) 0);
        modeDat4.setMaxRPM((byte) 0);
        modeDat4.setMinThrottle((byte) 0);
        modeDat4.setMaxThrottle((byte) 0);
        modeDat4.setMinSpeed((byte) 0);
        modeDat4.setMaxSpeed((byte) 0);
        matrixPresets.get(3).setMatrixModeData(modeDat4);


        // Going through the update path also sets each slot's preset index and logs its contents.
        matrixModeDataPresetUpdate(0, matrixPresets.get(0).getMatrixModeData(), true);
        matrixModeDataPresetUpdate(1, matrixPresets.get(1).getMatrixModeData(), true);
        matrixModeDataPresetUpdate(2, matrixPresets.get(2).getMatrixModeData(), true);
        matrixModeDataPresetUpdate(3, matrixPresets.get(3).getMatrixModeData(), true);
    }

    /**
     * Geo counterpart of loadDebugMatrix: fixed coordinates, radii and flags for all four slots,
     * with slot 2 hidden so it counts as free, then passed through the update path as reads.
     */
    private void loadDebugGeo() {
        // debug settings for presets 1-4
        XFStructs.GeoModeData geoModeData = geoPresets.get(0).getGeoModeData();
        geoModeData.coordinates().latitude = -33.832252;
        geoModeData.coordinates().longitude = 151.221855;
        geoModeData.radius().setAsWord((short)560);
        geoModeData.setUserDataVisible((byte)1);
        geoModeData.valveSettings().setValveSettingEnabled((byte)0);
        geoModeData.valveSettings().setValveSettingInsideSetting((byte) 2);
        geoModeData.valveSettings().setValveSettingOutsideSetting((byte) 4);
        geoPresets.get(0).setGeoModeData(geoModeData);

        XFStructs.GeoModeData geoModeData2 = geoPresets.get(1).getGeoModeData();
        geoModeData2.coordinates().latitude = -33.750048;
        geoModeData2.coordinates().longitude = 151.226243;
        geoModeData2.radius().setAsWord((short)100);
        geoModeData2.setUserDataVisible((byte)1);
        geoModeData2.valveSettings().setValveSettingEnabled((byte) 1);
        // Slots 1 to 3 set no inside or outside valve settings, so those keep whatever the slot
        // already held.
        geoPresets.get(1).setGeoModeData(geoModeData2);

        XFStructs.GeoModeData geoModeData3 = geoPresets.get(2).getGeoModeData();
        geoModeData3.coordinates().latitude = -33.762388;
        geoModeData3.coordinates().longitude = 151.271273;
        geoModeData3.radius().setAsWord((short)100);
        geoModeData3.setUserDataVisible((byte)0);
        geoModeData3.valveSettings().setValveSettingEnabled((byte) 1);
        geoPresets.get(2).setGeoModeData(geoModeData3);

        XFStructs.GeoModeData geoModeData4 = geoPresets.get(3).getGeoModeData();
        geoModeData4.coordinates().latitude = -33.7164002;
        geoModeData4.coordinates().longitude = 151.1676517;
        geoModeData4.radius().setAsWord((short)50);
        geoModeData4.setUserDataVisible((byte)1);
        geoModeData4.valveSettings().setValveSettingEnabled((byte) 1);
        geoPresets.get(3).setGeoModeData(geoModeData4);

        geoModeDataPresetUpdate(0, geoPresets.get(0).getGeoModeData(), true);
        geoModeDataPresetUpdate(1, geoPresets.get(1).getGeoModeData(), true);
        geoModeDataPresetUpdate(2, geoPresets.get(2).getGeoModeData(), true);
        geoModeDataPresetUpdate(3, geoPresets.get(3).getGeoModeData(), true);
    }
}
