/*
 * Exercises the account flows against a local HTTP server: sign up, sign in with right and wrong
 * passwords, sign out, profile, sending a diagnostics log, and how the app reacts when the server
 * forgets the session, cuts a reply short or sends a reply without its expected entry. Tests
 * create accounts directly on the server, drive the UI through the base class helpers, and check
 * both the app's static login state and what the server stored. Two tests put a new server on the
 * same port mid-test, so the app keeps using the same address.
 */
package com.renmetix.xforce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.view.View;
import android.widget.TextView;

import com.renmetix.xforce.Fragments.XFAccountFragment;
import com.renmetix.xforce.Fragments.XFAccountParentFragment;
import com.renmetix.xforce.Fragments.XFSignUpFragment;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import server.Server;
import varex.Varex;

/** The account jobs against the stand-in server: sign up, sign in and out, profile, log, lost session. */
public class AccountServerTest extends ServerTestBase {

    private void signUp(String email) {
        accountTab();
        click("SIGN UP");
        type("FIRST NAME", "Ann");
        type("LAST NAME", "Lee");
        // The username takes the email's characters from index 4 up to the '@', so each fresh
        // email gives its own username; substring throws if the '@' comes before index 4.
        type("USERNAME", "ann" + email.substring(4, email.indexOf('@')));
        type("EMAIL", email);
        type("PASSWORD", PASSWORD);
        // The terms text holds links, so the tap goes to its row, beside them.
        ((View) view(main.getWindow().getDecorView(), TextView.class,
                v -> v.getText().toString().startsWith("I agree to the Terms")).getParent()).performClick();
        click("SIGN UP");
        // Returns once the login succeeds or any dialog appears, so both the success test and the
        // taken-email test can use this helper.
        await(() -> XFAccountParentFragment.isLoggedIn() || dialogTitle() != null);
    }

    @Test
    public void signUpLogsInAndShowsTheAccount() {
        start();
        signUp(newEmail());

        assertTrue(XFAccountParentFragment.isLoggedIn());
        // Gives the account view time to swap from the login form to the account screen before its
        // text is checked.
        Varex.idle(1000);
        assertTrue(shows("ACCOUNT"));
        assertFalse(shows("LOG IN"));
    }

    @Test
    public void signUpWithATakenEmailShowsWhy() {
        start();
        String email = newEmail();
        createAccount(email);

        signUp(email);

        assertEquals("Sign Up Failed", dialogTitle());
        assertTrue(dialogMessage().contains("Email address in use, you can reset password on the login screen."));
        assertFalse(XFAccountParentFragment.isLoggedIn());
    }

    @Test
    public void signInAppliesTheStoredSettings() {
        Varex varex = connected("Home");
        String email = newEmail();
        createAccount(email);

        signIn(email, PASSWORD);

        assertTrue(XFAccountParentFragment.isLoggedIn());
        // An account made by createAccount with no settings comes back with units 1, band size 2
        // and presets 10, 20 and 30, which signing in applies to the app and the box.
        assertEquals("1", XFAccountParentFragment.getUnitsValue());
        assertEquals("2", XFAccountParentFragment.getBandSizeValue());
        // Presets reach the box asynchronously, so the first one is awaited before the whole array
        // is compared.
        assertTrue(idleUntil(() -> varex.manualPresets[0] == 10));
        assertArrayEquals(new int[]{10, 20, 30}, varex.manualPresets);
        tab(0);
        assertTrue(shows("10%") && shows("30%"));
    }

    @Test
    public void signInWithAWrongPasswordFails() {
        start();
        String email = newEmail();
        createAccount(email);

        signIn(email, "wrong-password");

        assertEquals("Login Failed", dialogTitle());
        assertFalse(XFAccountParentFragment.isLoggedIn());
    }

    @Test
    public void signOutShowsTheLoggedOutAccountAndTheNextAccountsSettings() {
        start();
        String email = newEmail();
        createAccount(email);
        signIn(email, PASSWORD);

        click("SIGN OUT");
        confirm();

        assertFalse(XFAccountParentFragment.isLoggedIn());
        assertTrue(shows("LOG IN"));

        String next = newEmail();
        // Metric with band size 0 differs from the first account's settings, so METRIC and SMALL
        // on screen show that the second sign-in replaced them.
        createAccount(next, "metric", 0);
        signIn(next, PASSWORD);
        assertTrue(shows("METRIC") && shows("SMALL"));
    }

    @Test
    public void profileShowsTheUsersData() {
        start();
        String email = newEmail();
        createAccount(email);
        signIn(email, PASSWORD);

        click("Profile");
        await(() -> shows(email));

        assertTrue(shows("Ann"));
        assertTrue(shows("Lee"));
        assertTrue(shows(email.substring(0, email.indexOf('@'))));
    }

    @Test
    public void sendingALogStoresItDecoded() {
        start();
        String email = newEmail();
        createAccount(email);
        signIn(email, PASSWORD);

        click("SEND DIAGNOSTICS LOG");
        type("", "The valve sticks at 40%.");
        click("SEND LOG");
        confirm();
        await(() -> shows("Log sent!"));

        // Takes the most recently stored log, which is the one this test just sent.
        Map<String, Object> stored = server.logs().get(server.logs().size() - 1);
        assertEquals("The valve sticks at 40%.", stored.get("issue_text"));
        assertTrue(((String) stored.get("log_text")).length() > 0);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsSignsTheAppOut() throws Exception {
        start();
        String email = newEmail();
        createAccount(email);
        signIn(email, PASSWORD);

        // A new Server on the same port holds no sessions, so the app's saved session is unknown
        // to it on the next request.
        int port = server.port();
        server.stop();
        server = new Server(port).start();

        click("Profile");
        await(() -> dialogTitle() != null);

        assertEquals("Service Issues", dialogTitle());
        assertFalse(XFAccountParentFragment.isLoggedIn());
        Varex.idle(1000);
        assertTrue(shows("LOG IN"));
    }

    @Test
    public void aReplyCutShortShowsTheServiceError() throws Exception {
        start();
        int port = server.port();
        server.stop();
        // In the server's place, one that promises 100 bytes, sends 8 and hangs up.
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        cut.createContext("/", ex -> {
            // Drains the request body before answering.
            ex.getRequestBody().readAllBytes();
            // Declares a body of 100 bytes but writes only 8 before closing, so the app's read
            // ends early.
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write("{\"resp\":".getBytes());
            ex.getResponseBody().flush();
            ex.close();
        });
        cut.start();
        try {
            signIn(newEmail(), PASSWORD);
        } finally {
            cut.stop(0);
            server = new Server(port).start();
        }

        assertEquals("Service Issues", dialogTitle());
        assertFalse(XFAccountParentFragment.isLoggedIn());
    }

    @Test
    public void aSignUpReplyWithoutItsEntryShowsAFailure() {
        start();
        accountTab();
        click("SIGN UP");

        // Calls the sign-up screen's reply handler directly, bypassing the server, so only the
        // handling of this malformed reply is tested.
        fragment(XFSignUpFragment.class).OnABAPIClientResponse(D.hashWithKV("resp", new ArrayList()), false);

        assertEquals("Service Issues", dialogTitle());
        assertFalse(XFAccountParentFragment.isLoggedIn());
    }

    @Test
    public void theAccountViewThatSigningInAgainReplacesLeavesTheBus() {
        start();
        String email = newEmail();
        createAccount(email);
        signIn(email, PASSWORD);
        // Keeps the account view from the first sign-in so the test can check, after signing in
        // again, that it no longer listens on the event bus.
        XFAccountFragment first = views(main.getWindow().getDecorView(), XFAccountFragment.class).get(0);

        click("SIGN OUT");
        confirm();
        signIn(email, PASSWORD);

        assertFalse(EventBus.getDefault().isRegistered(first));
    }
}
