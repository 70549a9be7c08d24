/*
 * Stores app-wide string and long values in one Android SharedPreferences file, chosen in init and
 * reached through a lazily created singleton. init must run before any other accessor, because
 * every getter and setter reads userPreferences. The password and JWT keys can only be written
 * once an auth id or username is stored. getAuthentication joins the stored id and password into
 * "id:password" and encodes it with ABBase64.
 */
package com.renmetix.xforce.RalsaFen;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class ABUserSettings {

    /**
     * Read from the map passed to init, not from the preferences themselves.
     */
    public static final String RALSAFEN_KEY_PREF_ID = "pref.id";

    /* RALSAFEN REQUIRED! */
    static public final String RALSAFEN_KEY_AUTH_USERNAME = "auth.username";
    static public final String RALSAFEN_KEY_AUTH_ID = "auth.id";
    static public final String RALSAFEN_KEY_AUTH_PWD = "auth.pwd";
    static public final String RALSAFEN_KEY_AUTH_JWT = "auth.jwt";

    /* The SharedPreferences persistent storage corresponding to the fields above */
    private SharedPreferences userPreferences;


    //////////// Stuff for solid thread safe singleton in Java
    static public ABUserSettings getSettings() {
        // The holder class is loaded only on the first call, so JVM class initialisation creates
        // the single instance lazily without explicit locking.
        return ABUserSettingsHolder.INSTANCE;
    }
    private static class ABUserSettingsHolder {
        private static final ABUserSettings INSTANCE = new ABUserSettings();
    }
    private ABUserSettings() {}
    //////////////////////////////////////////////////////////////////////////////////

    public void init(Context context, HashMap adtDict) {
        // RALSAFEN_KEY_PREF_ID picks the preferences file name. A null or empty value falls back to a
        // fixed default file.
        String prefreencesId = (String) adtDict.get(RALSAFEN_KEY_PREF_ID);
        if (prefreencesId != null && prefreencesId.length() > 0) {
            this.userPreferences = context.getSharedPreferences(prefreencesId, Context.MODE_PRIVATE);
        } else {
            this.userPreferences = context.getSharedPreferences("ralsafen.default.prefs", Context.MODE_PRIVATE);
        }
    }

    /**
     * A stored auth id wins; when it is absent the stored username is returned instead, and null
     * is returned if neither exists.
     */
    public String getAuthId() {
        String auth_id_from_prefs = this.userPreferences.getString(RALSAFEN_KEY_AUTH_ID, null);
        if (auth_id_from_prefs == null) {
            return this.userPreferences.getString(RALSAFEN_KEY_AUTH_USERNAME, null);
        }
        return auth_id_from_prefs;
    }

    public String stringForKey(String key) {
        return this.userPreferences.getString(key, null);
    }

    /**
     * Returns false only for the password or JWT key when getAuthId finds nothing. A null value
     * removes the key whatever the flag, even for those keys: setString(auth.pwd, null) with no id
     * removes the password and still returns false. apply() updates the in-memory values at once
     * and writes to disk in the background.
     */
    public boolean setString(String key, String value) {
        boolean write_authorized = true;
        if (key.equals(RALSAFEN_KEY_AUTH_PWD) || key.equals(RALSAFEN_KEY_AUTH_JWT)) {
            if (getAuthId() == null) {
                write_authorized = false;
            }
        }
        if (value == null) {
            this.userPreferences.edit().remove(key).apply();
        } else {
            if (write_authorized) {
                this.userPreferences.edit().putString(key, value).apply();
            }
        }
        return write_authorized;
    }

    public void setLong(String key, long value) {
        this.userPreferences.edit().putLong(key, value).apply();
    }
    public long longForKey(String key) {
        // An absent key reads as 0, which the firmware check treats as never having checked.
        return this.userPreferences.getLong(key, 0);
    }

    public String getJWT() {
        return this.stringForKey(RALSAFEN_KEY_AUTH_JWT);
    }
    public String createAuthStringFromAccount(String username, String password) {
        // For example, "alice" and "s3cret" become "alice:s3cret"; a colon inside the username is
        // not escaped. The UTF-8 bytes are encoded, and the result is turned back into a String
        // with the platform default charset.
        String creds = String.format("%s:%s", username,password);
        byte[] rawBytes = EncodingUtils.getBytes(creds, "UTF-8");
        byte[] output = ABBase64.encodeBase64(rawBytes);
        return new String(output);
    }
    public String getAuthentication() {
        String proposedAuthId = getAuthId();
        String proposedAuthPwd = this.stringForKey(RALSAFEN_KEY_AUTH_PWD);
        // Both parts are required; a missing id or password yields null rather than a partial
        // string.
        if (proposedAuthId != null && proposedAuthPwd != null) {
            return createAuthStringFromAccount(proposedAuthId, proposedAuthPwd);
        }
        return null;
    }

    public HashMap getAuthenticationData() {
        // Callers always get a map: it is empty when there are no credentials, otherwise it holds
        // the single "auth" entry.
        HashMap retDict = new HashMap();
        String auth_string = this.getAuthentication();
        if (auth_string != null) {
            retDict.put("auth", auth_string);
        }
        return retDict;
    }
}
