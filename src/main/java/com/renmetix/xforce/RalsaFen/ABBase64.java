package com.renmetix.xforce.RalsaFen;

import android.util.Base64;

/**
 * Standard Base64 with padding and without line breaks, so the result can go into a header or a
 * form field as it is.
 */
public class ABBase64 {
    public static byte[] encodeBase64(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
