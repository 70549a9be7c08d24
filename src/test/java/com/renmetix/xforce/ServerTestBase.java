package com.renmetix.xforce;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renmetix.xforce.Fragments.XFAccountParentFragment;
import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.RalsaFen.ABUserSettings;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Server;
import varex.Varex;

/**
 * The main screen with the stand-in server running and the xf.server setting pointing the app at it.
 */
public abstract class ServerTestBase extends MainTestBase {

    static final String PASSWORD = "secret1";
    static Server server;
    private static int accounts;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Server(0).start();
        System.setProperty("xf.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("xf.server");
    }

    /** A new email address, so that each test has its own account on the shared server. */
    static String newEmail() {
        return "user" + (++accounts) + "@example.com";
    }

    /** Signs up on the server through the app's client, with imperial units, large bands and presets 10/20/30. */
    static void createAccount(String email) {
        createAccount(email, "imperial", 2);
    }

    static void createAccount(String email, String units, int bandSize) {
        HashMap settings = D.hashWithKV("units", units, "band_size", bandSize, "manual_mode", "[10,20,30]");
        HashMap request = ABAPIClient.getClient().makeRequest("signup", D.hashWithKV(
                "auth", ABUserSettings.getSettings().createAuthStringFromAccount(email, PASSWORD),
                "first_name", "Ann", "last_name", "Lee", "username", email.substring(0, email.indexOf('@')),
                "receive_promo", "false", "varex_settings", settings));
        final boolean[] done = {false};
        ABAPIClient.getClient().sendJSONObject(request, (response, isError) -> done[0] = true);
        await(() -> done[0]);
    }

    void accountTab() {
        tab(3);
    }

    /** Signs in through the Account tab's LOG IN form and waits for the answer. */
    void signIn(String email, String password) {
        accountTab();
        click("LOG IN");
        type("EMAIL", email);
        type("PASSWORD", password);
        click("LOGIN");
        await(() -> XFAccountParentFragment.isLoggedIn() || dialogTitle() != null);
    }

    /** The payload's obj of a user_request sent through the app's client with the stored session. */
    static Object userRequest(String category, String command) {
        HashMap request = ABAPIClient.getClient().makeRequest("user_request", D.hashWithKV(
                "req", D.hashWithKV("req", category, "cmd", command, "data", new HashMap())));
        final HashMap[] reply = {null};
        ABAPIClient.getClient().sendJSONObject(request, (response, isError) ->
                reply[0] = ABAPIClient.extractResponseMapForCmd("user_request", (ArrayList) response.get("resp"), null));
        await(() -> reply[0] != null);
        return reply[0].get("obj");
    }

    /** Taps the right-hand button of the navigation bar with this title. */
    void navigationAction(String title) {
        ViewGroup bar = (ViewGroup) view(main.getWindow().getDecorView(), TextView.class,
                v -> title.contentEquals(v.getText()) && v.getParent() instanceof XFNavigationBar).getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        Varex.idle(500);
    }

    /** Types into the shown field with this hint ("" for none). */
    void type(String hint, String text) {
        EditText field = view(main.getWindow().getDecorView(), EditText.class,
                f -> hint.contentEquals(f.getHint() == null ? "" : f.getHint()));
        assertTrue("no " + hint, field != null);
        field.setText(text);
    }

    /** The last shown view of this type under root that passes the test, or null. */
    static <T extends View> T view(View root, Class<T> type, Predicate<T> test) {
        return views(root, type).stream().filter(test).reduce((first, second) -> second).orElse(null);
    }

    /** Lets the app and the boxes run until done holds, waiting in real time for the server's answers (400 rounds of 50 ms at most). */
    static void await(BooleanSupplier done) {
        for (int i = 0; !Varex.idleUntil(done, 50); i++) {
            assertTrue("timed out", i < 400);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Taps the positive button of the latest alert and lets the app answer. */
    static void confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Varex.idle(500);
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The title of the latest alert, or null if there is none or it has none (a progress dialog). */
    static String dialogTitle() {
        AlertDialog d = latestDialog();
        CharSequence title = d == null ? null : shadowOf(d).getTitle();
        return title == null || title.length() == 0 ? null : title.toString();
    }

    static String dialogMessage() {
        return shadowOf(latestDialog()).getMessage().toString();
    }
}
