/*
 * Lazily loads two typefaces from the app's assets on first request and caches them in static
 * fields, so later calls return the same Typeface. Loading goes through
 * XFApplication.getApplication(), so it must not run before the Application is constructed.
 */
package com.renmetix.xforce;

import android.graphics.Typeface;

public class XFFontProvider {

    private static Typeface oswaldLight = null;
    private static Typeface dosis = null;

    public static Typeface getOswaldLight(){

        if ( oswaldLight == null ){

            String oswaldLightURI = "oswald-light.otf";

            oswaldLight = Typeface.createFromAsset(XFApplication.getApplication().getAssets(),  oswaldLightURI);
        }

        return oswaldLight;
    }

    public static Typeface getDosis(){

        if ( dosis == null ){

            String dosisURI = "dosis-regular.otf";

            dosis = Typeface.createFromAsset(XFApplication.getApplication().getAssets(),  dosisURI);
        }

        return dosis;
    }
}
