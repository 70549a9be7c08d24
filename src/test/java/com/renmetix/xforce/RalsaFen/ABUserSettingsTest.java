/*
 * Checks that the account auth string is the standard Base64 of "user:password" in UTF-8,
 * unwrapped and padded.
 */
package com.renmetix.xforce.RalsaFen;

import static org.junit.Assert.assertEquals;

import com.renmetix.xforce.AppTestBase;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class ABUserSettingsTest extends AppTestBase {

    @Test
    public void authStringIsPaddedBase64OnOneLine() {
        // Long enough that a wrapping encoder would break the line, and padded at the end.
        String user = "someone.with.a.rather.long.address@example.com";
        // The "ä" takes two bytes in UTF-8, so the pair is 58 bytes long and encodes to 80
        // characters ending in "==". That is longer than a 76-character MIME line.
        String password = "pässword-1";

        String auth = ABUserSettings.getSettings().createAuthStringFromAccount(user, password);

        assertEquals(Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)), auth);
        // "ann:pw" is six bytes, which fill two Base64 groups exactly, so no padding is expected.
        assertEquals("YW5uOnB3", ABUserSettings.getSettings().createAuthStringFromAccount("ann", "pw"));
    }
}
