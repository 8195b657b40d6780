/*
 * Drives the account calls of Ralnevan.__private against a StandInServer on the loopback address.
 * One server serves the whole class, and the SDK is initialized again in DEVELOPMENT mode on a
 * fresh activity before each test. Each call reports through a callback, so call() bridges it into
 * a CompletableFuture and blocks the test thread until the callback runs. The callback's arguments
 * are packed into a list, so one assertEquals checks status, error and any extra value together.
 * Accounts live on the shared server across tests, which is why each test registers different
 * gamernames and email addresses.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.ralnevan.global.android.Ralnevan.__private;
import com.ralnevan.global.android.Ralnevan.__private.RalnevanFacebookLoginStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.standin.StandInServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Static so one server outlives every test in the class; accounts and sessions made by one
     * test are still there in the next.
     */
    private static StandInServer server;
    private Activity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        // The key and secret must match those passed to initialize below, or the server refuses
        // every account call with "Unknown consumer key or secret".
        server = new StandInServer("consumer-key", "consumer-secret");
        // All four URLs point at the same server because it answers every path on its one url().
        ServerMode.DEVELOPMENT.setDevelopmentUrls(server.url(), server.url(), server.url(), server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initialize() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before every test, which also undoes the wrong secret that
        // refusalsComeBackAsErrorsWithTheServersMessage installs.
        Ralnevan.getInstance().initialize(activity, ServerMode.DEVELOPMENT, "app-key", "1.0", "consumer-key", "consumer-secret");
    }

    /**
     * Hands the lambda the future its callback must complete, and lets it throw checked
     * exceptions.
     */
    private interface Call {
        void start(CompletableFuture<List<Object>> result) throws Exception;
    }

    /**
     * Starts an account call and waits for what its callback is given.
     */
    private static List<Object> call(Call call) throws Exception {
        CompletableFuture<List<Object>> result = new CompletableFuture<>();
        call.start(result);
        // A callback that never runs fails the test with a TimeoutException after ten seconds
        // instead of hanging it; a second call of the same callback is ignored because the future
        // is already complete.
        return result.get(10, TimeUnit.SECONDS);
    }

    private static String message(List<Object> result) {
        // Checks the status first, so a success fails as an assertion instead of as a
        // ClassCastException on a null second element.
        assertEquals(SimpleAPIStatus.error, result.get(0));
        return ((Error) result.get(1)).getMessage();
    }

    @Test
    public void userRegistersLogsInAndKeepsTheSession() throws Exception {
        // Arrays.asList is needed because the error slot is null on success, and List.of rejects
        // null elements.
        List<Object> success = Arrays.asList(SimpleAPIStatus.success, null);
        assertEquals(success, call(r -> __private.registerUser("alice", "secret", "alice@example.com", 30, (s, e) -> r.complete(Arrays.asList(s, e)))));
        assertEquals(success, call(r -> __private.loginWithUsernameAndPassword("alice", "secret", (s, e) -> r.complete(Arrays.asList(s, e)))));
        assertTrue(__private.isSessionActive());
        // The third callback argument is true only when a kept session was found and the server
        // accepted it.
        assertEquals(Arrays.asList(SimpleAPIStatus.success, null, true),
                call(r -> __private.attemptToReestablishSession((s, e, ok) -> r.complete(Arrays.asList(s, e, ok)))));
        assertEquals(success, call(r -> __private.registerGuestUser((s, e) -> r.complete(Arrays.asList(s, e)))));
        assertEquals(success, call(r -> __private.forgotPasswordForEmail("alice@example.com", (s, e) -> r.complete(Arrays.asList(s, e)))));
        // Exactly one entry is expected whatever order the tests run in, because the only other
        // forgotten-password request, in the refusals test, names an unknown address and is not
        // recorded.
        assertEquals(List.of("alice@example.com"), server.passwordResets());
        assertEquals(success, call(r -> __private.testRemoteEmailAddress("new@example.com", (s, e) -> r.complete(Arrays.asList(s, e)))));
    }

    @Test
    public void refusalsComeBackAsErrorsWithTheServersMessage() throws Exception {
        // The result is not checked; this call only creates bob for the refusals that follow.
        call(r -> __private.registerUser("bob", "secret", "bob@example.com", 30, (s, e) -> r.complete(Arrays.asList(s, e))));
        assertEquals("Wrong gamername or password", message(call(r -> __private.loginWithUsernameAndPassword("bob", "wrong", (s, e) -> r.complete(Arrays.asList(s, e))))));
        List<Object> taken = call(r -> __private.testRemoteGamername("bob", (s, e, names) -> r.complete(Arrays.asList(s, e, names))));
        assertEquals("Gamername is taken", message(taken));
        // The suggestions come as the third callback argument; bob1 to bob3 are all free, so they
        // are the first three tried.
        assertEquals(List.of("bob1", "bob2", "bob3"), taken.get(2));
        assertEquals("Email address is taken", message(call(r -> __private.testRemoteEmailAddress("bob@example.com", (s, e) -> r.complete(Arrays.asList(s, e))))));
        assertEquals("Unknown email address", message(call(r -> __private.forgotPasswordForEmail("nobody@example.com", (s, e) -> r.complete(Arrays.asList(s, e))))));

        // Initializing again with a secret the server does not know makes every following account
        // call come back refused.
        Ralnevan.getInstance().initialize(activity, ServerMode.DEVELOPMENT, "app-key", "1.0", "consumer-key", "wrong-secret");
        assertEquals("Unknown consumer key or secret", message(call(r -> __private.loginWithUsernameAndPassword("bob", "secret", (s, e) -> r.complete(Arrays.asList(s, e))))));
    }

    @Test
    public void sessionIsReestablishedOnlyWhenOneWasKept() throws Exception {
        // Robolectric gives each test fresh shared preferences, so no session is kept here; the
        // absence is reported as success with false, not as an error.
        assertEquals(Arrays.asList(SimpleAPIStatus.success, null, false),
                call(r -> __private.attemptToReestablishSession((s, e, ok) -> r.complete(Arrays.asList(s, e, ok)))));
        // Writes a session token the server never issued under the preferences file and key the
        // SDK reads its kept session from.
        activity.getSharedPreferences("com.ralnevan.global.android", Context.MODE_PRIVATE).edit().putString("session", "forged").commit();
        List<Object> refused = call(r -> __private.attemptToReestablishSession((s, e, ok) -> r.complete(Arrays.asList(s, e, ok))));
        assertEquals("Unknown session", message(refused));
        // A refused session still reports false in the third slot, next to the error.
        assertEquals(false, refused.get(2));
    }

    @Test
    public void facebookUserLogsInOnceRegistered() throws Exception {
        // One Call is reused for every Facebook login below; each call() gives it a new future.
        Call facebookLogin = r -> __private.loginToRalnevanWithFacebook((s, e, json) -> r.complete(Arrays.asList(s, e, json)));
        // No Facebook user has been signed in on this server yet, so the login reports cancelled.
        assertEquals(RalnevanFacebookLoginStatus.cancelled, call(facebookLogin).get(0));

        server.signInToFacebook("fb-carol", "carol@example.com");
        List<Object> newEmail = call(facebookLogin);
        // The Facebook uid belongs to no account and its email is unused, so the third argument
        // carries the Facebook details needed to register.
        assertEquals(RalnevanFacebookLoginStatus.newEmailAddress, newEmail.get(0));
        JSONObject facebook = (JSONObject) newEmail.get(2);
        assertEquals("carol@example.com", facebook.getString("email"));
        assertEquals(Arrays.asList(SimpleAPIStatus.success, null), call(r -> __private.registerUserWithFacebook(facebook.getString("facebook_uid"), facebook.getString("access_token"),
                facebook.getString("expires_in"), "carol", "secret", facebook.getString("email"), true, (s, e) -> r.complete(Arrays.asList(s, e)))));
        // Carol's account now carries the Facebook uid, so the same login succeeds.
        assertEquals(RalnevanFacebookLoginStatus.success, call(facebookLogin).get(0));

        call(r -> __private.registerUser("dave", "secret", "dave@example.com", 30, (s, e) -> r.complete(Arrays.asList(s, e))));
        server.signInToFacebook("fb-dave", "dave@example.com");
        // No account has dave's Facebook uid, but his email address already belongs to the account
        // registered above, so the login reports takenEmailAddress.
        assertEquals(RalnevanFacebookLoginStatus.takenEmailAddress, call(facebookLogin).get(0));
    }
}
