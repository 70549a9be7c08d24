/*
 * Static helpers and constants shared across the app: dp-to-pixel conversion tuned by screen
 * density, a log sink feeding logBuffer, small map and list builders, GZIP byte compression and
 * JSON conversion through one shared Jackson ObjectMapper. init must run before the pixel helpers
 * reflect the real screen; until then density is 1 and isDensityScaling is false, so the int pxInt
 * returns its argument. IO failures in compression and any exception in JSON conversion come back
 * as null instead of being thrown.
 */
package com.renmetix.xforce;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.renmetix.xforce.Misc.XFCyclicBuffer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class D {

    /**
     * Each debug switch is a compile-time false constant read only by its is…Debug method below,
     * so those methods return false and their true branches never run.
     */
    private static final boolean DEBUG = false;
    private static final boolean GEO_DEBUG = false;
    private static final boolean UI_DEBUG = false;
    private static final boolean NO_LOCKOUT_DEBUG = false;
    private static final boolean NO_VAREX_DEBUG = false;
    private static final boolean LOCALHOST_DEBUG = false;
    private static final boolean RELEASE = true;


    public static final String KEY_AGREE = "agreed";

    public static int SDK = Build.VERSION.SDK_INT;
    public static float density = 1;

    /**
     * Defaults match the 160 dpi baseline, where one dp is one pixel; they hold until init
     * replaces them.
     */
    private static int densityDpi = 160;
    private static boolean isDensityScaling = false;
    /**
     * Added before the int cast so truncation rounds to nearest: at density 1.5, 15 dp gives
     * (int)(22.5 + 0.5) = 23 px.
     */
    private static float densityRounding = 0.5f;

    public static int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    public static int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    public static int smallestScreenWidthDp = 0;
    public static int smallestScreenWidthPx = 0;

    public static int smallestScreenHeightDp = 0;
    public static int smallestScreenHeightPx = 0;

    public static int recommendedScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public static final int CUSTOMISABLE_PRESETS = 3;

    public static final int METERS_CONV = 10000;

    public static final int NAV_BAR_SIZE_DP = 64;
    public static final int SEGMENT_BAR_SIZE_DP = 64;



    public static final int MAX_SPEED_RANGE = 255;
    public static final int MIN_SPEED_RANGE = 0;

    public static final int MAX_THROTTLE_RANGE = 100;
    public static final int MIN_THROTTLE_RANGE = 0;

    public static final int MAX_RPM_RANGE = 10000;
    public static final int MIN_RPM_RANGE = 0;

    public static final int MAX_GEO_MODE_TITLE_LOOKUP = 127;

    public static final int VALVE_INSIDE = 0;
    public static final int VALVE_OUTSIDE = 1;
    public static final int KILOMETERS_TO_METRES = 1000;

    public static final int UNIT_METRIC = 0;
    public static final int UNIT_IMPERIAL = 1;

    public static final int MIN_GEO_RADIUS = 10;
    public static final int MAX_GEO_RADIUS = 2000;
    /**
     * MAX_GEO_RADIUS times RADIUS_FW_UNITS_TO_METRES_CONVERSION gives MAX_GEO_RADIUS_METERS: 2000
     * × 10 = 20000.
     */
    public static final int MAX_GEO_RADIUS_METERS = 20000;

    public static final int MAX_MANUAL_MODE_PERCENT_SETTING = 99;
    public static final int MIN_MANUAL_MODE_PERCENT_SETTING = 1;

    public static final int GEO_MODE_BYTES = 12;
    public static final int MAX_DATA_PAYLOAD_SIZE = 18;
    public static final int MAX_CHARACTERISTIC_SIZE = 20;

    public static final int RADIUS_FW_UNITS_TO_METRES_CONVERSION = 10;
    public static final int LATITUDE_MAX = 90;
    public static final int LONGITUDE_MAX = 180;
    /**
     * Both equal the matching degree limit times GPS_DEGREES_CONVERSION_FACTOR: 90 × 600000 =
     * 54000000 and 180 × 600000 = 108000000.
     */
    public static final int NINETY_DEGREES_RAW_GPS = 54000000;
    public static final int ONE_EIGHTY_DEGREES_RAW_GPS = 108000000;

    public static final int GPS_CORRECTION_CONVERSION_FACTOR = 100000;
    public static final int GPS_DEGREES_CONVERSION_FACTOR = 600000;



    private static XFCyclicBuffer logBuffer = new XFCyclicBuffer(1000);

    public static void init(Resources resources)
    {
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        D.density = dm.density;
        D.densityDpi = dm.densityDpi;
        // Only exactly 160 dpi turns scaling off; the int pxInt and pxIntNoRounding then return
        // their input unchanged.
        D.isDensityScaling = D.densityDpi != 160;

        if(D.densityDpi == 160 || D.densityDpi == 320 || D.densityDpi == 480 || D.densityDpi == 640) {
            // need less rounding because conversion will be perfectly integral
            D.densityRounding = 0.f;
        }

        // init smallest screen widths
        logd("D","SMALLEST SCREEN WIDTH: " + config.smallestScreenWidthDp);
        D.smallestScreenWidthDp = config.smallestScreenWidthDp;
        {
            // compute smallestScreenHeightDp
            D.smallestScreenHeightDp = config.screenHeightDp;
            // E.g. with smallest width 360: held upright, the width 360 matches and 360 replaces
            // the tall height; turned sideways, the width differs and the current screenHeightDp
            // is kept.
            if(config.screenWidthDp == config.smallestScreenWidthDp) {
                D.smallestScreenHeightDp = D.smallestScreenWidthDp;
            }
            // A phone with smallest width 360 lands under 520 and gets portrait, while a tablet at
            // 600 held upright keeps UNSPECIFIED.
            if(D.smallestScreenHeightDp < 520) {
                // on short screens, recommend portrait orientation
                D.recommendedScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

        // At 213 dpi density is 213/160 = 1.33125; with exactly 4/3, 600 dp becomes 799.9998 + 0.5
        // → 800 px rather than 798.75 + 0.5 → 799.
        if(densityDpi == 213 && density > 1.33f && density < 1.34f) {
            // tvdpi screens use an exact 4/3 scale
            D.smallestScreenWidthPx = Math.round((D.smallestScreenWidthDp *  1.333333f) + densityRounding);

        } else {
            D.smallestScreenWidthPx = Math.round(D.smallestScreenWidthDp * density + densityRounding);
        }
    }

    /**
     * The cast truncates toward zero, so negative input rounds differently: −15 dp at density 1.5
     * gives (int)(−22.5 + 0.5) = −22, while 15 dp gives 23.
     */
    public static int pxInt(int dps)
    {
        if(!isDensityScaling) {
            return dps;
        }

        return (int)(dps * density + densityRounding);
    }

    public static int pxIntNoRounding(int dps)
    {
        if(!isDensityScaling) {
            return dps;
        }

        return (int)(dps * density);
    }

    /**
     * Unlike the int overload it skips the isDensityScaling check, so fractional dp are scaled and
     * truncated even at 160 dpi, where init sets rounding to 0 and 2.7f gives 2.
     */
    public static int pxInt(float dps)
    {
        return (int) (dps * density + densityRounding);
    }

    /**
     * No int cast follows, so no densityRounding offset is added.
     */
    public static float pxFloat(float dps)
    {
        return (dps * density);
    }


    public static String getCyclicBuffer() {
        return logBuffer.toString();
    }

    /**
     * Only hands the message to logBuffer at level Log.DEBUG; it does not call Log itself.
     */
    public static void logd(String tag, String message)
    {
        logBuffer.add(tag, Log.DEBUG, message);
    }

    public static void logd_nobuffer(String tag, String message)
    {
    }

    /**
     * Takes alternating keys and values: an odd count returns null, each even-position argument
     * must be a String or the cast throws ClassCastException, and a repeated key keeps its last
     * value; e.g. ("a", 1, "b", 2) gives {a=1, b=2}.
     */
    public static HashMap hashWithKV(Object ... kvPairs)
    {
        if(kvPairs.length % 2 != 0) return null;

        int hashSize = kvPairs.length / 2;
        HashMap map = new HashMap(hashSize);

        String key;
        for(int kv = 0; kv < kvPairs.length; kv += 2) {
            key = (String)kvPairs[kv];
            map.put(key, kvPairs[kv+1]);
        }

        return map;
    }

    /**
     * Copies the arguments into a new list in order; no arguments gives an empty list, not null.
     */
    public static ArrayList<Object> arrayWithObjects(Object ... objArray)
    {
        if(objArray.length == 0) {
            return new ArrayList<>();
        }

        ArrayList<Object> retval = new ArrayList<>();

        for(int i = 0;i < objArray.length;i++) {
            retval.add(objArray[i]);
        }
        return retval;
    }

    /**
     * Returns "" for a missing key, a null value or any non-String value, so an Integer 5 gives ""
     * rather than "5"; the map itself must not be null.
     */
    public static String stringOrEmpty(HashMap map, String key)
    {
        Object value = map.get(key);
        if(value == null) {
            return "";
        }

        if(value instanceof String) {
            return (String)value;
        }
        return "";
    }

    /**
     * Parses through double and casts, so "12.9" gives 12 and "-3.7" gives -3; null gives 0, while
     * non-numeric text throws NumberFormatException.
     */
    public static long stringToLong(String str)
    {
        if(str == null) {
            return 0;
        }

        return (long)(Double.valueOf(str).doubleValue());
    }

    /**
     * Inflates GZIP data into memory in BUFFER_SIZE chunks; an IOException, such as input that is
     * not GZIP, gives null. Closing a ByteArrayOutputStream has no effect, so toByteArray still
     * returns the data after the close.
     */
    public static byte[] decompress(byte[] compressed) {
        // perform decompression
        ByteArrayInputStream bIn = null;
        ByteArrayOutputStream bOut = null;
        GZIPInputStream gIn = null;
        try {
            bOut = new ByteArrayOutputStream();
            bIn = new ByteArrayInputStream(compressed);
            gIn = new GZIPInputStream(bIn, BUFFER_SIZE);

            int len = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((len = gIn.read(buffer)) > 0) {
                bOut.write(buffer, 0, len);
            }
            // Clean up:
            try { bOut.close(); bIn.close(); gIn.close(); } catch (Exception ioe) { }

            return bOut.toByteArray();
        } catch (IOException e) {
        } finally {
            try {
                if (bOut != null) bOut.close();
                if (bIn != null) bIn.close();
                if (gIn != null) gIn.close();
            } catch (Exception ioe) {
            }
        }
        return null;
    }

    public static byte[] compress(byte[] decompressed) {
        ByteArrayInputStream bIn = null;
        ByteArrayOutputStream bOut = null;
        GZIPOutputStream gOut = null;
        try {
            bOut = new ByteArrayOutputStream();
            bIn = new ByteArrayInputStream(decompressed);
            gOut = new GZIPOutputStream(bOut, BUFFER_SIZE);
            int len = 0;
            byte[] buf = new byte[BUFFER_SIZE];

            while ((len = bIn.read(buf)) > 0) {
                gOut.write(buf, 0, len);
            }

            // gOut.close() finishes the deflater and writes the GZIP trailer into bOut; bOut still
            // accepts it after its own close, so the size logged and the bytes returned below
            // include the trailer.
            try { bOut.close(); bIn.close(); gOut.close(); } catch (Exception ioe) { }

            logd("XFCompress", "COMPRESS: input len = " + decompressed.length + ", output len = " + bOut.size());

            return bOut.toByteArray();
        } catch (IOException e) {
        } finally {
            try {
                if (bOut != null) bOut.close();
                if (bIn != null) bIn.close();
                if (gOut != null) gOut.close();
            } catch (Exception ioe) {
            }
        }
        return null;
    }

    private static final int BUFFER_SIZE = 1024 * 8;


    private static final ObjectMapper jsonObjectMapper = new ObjectMapper();

    public static String objectToJSONString(Object obj) {
        StringWriter writer = new StringWriter();
        try {
            jsonObjectMapper.writeValue(writer, obj);

            return writer.toString();
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Untyped Jackson reading fills the list with default types, such as LinkedHashMap for JSON
     * objects and Integer, Long or Double for numbers; malformed JSON or a top-level value that is
     * not an array returns null.
     */
    public static ArrayList arrayListFromJSONString(String str) {
        try {
            return jsonObjectMapper.readValue(str, ArrayList.class);
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Same as above for a top-level JSON object, with nested objects coming back as LinkedHashMap.
     */
    public static HashMap hashMapFromJSONString(String str) {
        try {
            return jsonObjectMapper.readValue(str, HashMap.class);
        } catch (Exception exc) {
            return null;
        }
    }



    /**
     * The scheme, host and port that the web API and geocoding URLs start with: the system property
     * "xf.server" when it is set (e.g. http://127.0.0.1:8081, the stand-in server in stubs/server),
     * else the given address. Read at each call.
     */
    public static String server(String address) {
        return System.getProperty("xf.server", address);
    }

    public static boolean isDebug()
    {
        if(DEBUG)
            return true;
        return false;
    }

    public static boolean isGEODebug()
    {
        if(GEO_DEBUG) {
            return true;
        }
        return false;
    }

    public static boolean isUIDebug()
    {
        if(UI_DEBUG) {
            return true;
        }
        return false;
    }

    public static boolean isLocalhostDebug()
    {
        if(LOCALHOST_DEBUG) {
            return true;
        }
        return false;
    }

    public static boolean isNoVarexDebug()
    {
        if(NO_VAREX_DEBUG) {
            return true;
        }
        return false;
    }

    public static boolean isNoLockoutDebug()
    {
        if(NO_LOCKOUT_DEBUG) {
            return true;
        }
        return false;
    }

}
