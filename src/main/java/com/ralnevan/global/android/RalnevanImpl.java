/*
 * Holds the SDK's state: initialize validates and stores the host activity, server mode and keys,
 * and the presence of the activity is what counts as initialized. The app's preferences file keeps
 * the vendor id and the account session across runs. Anything that reads preferences or the server
 * mode needs initialize to have run first. The inner RalnevanAccountImpl is bound to one instance
 * and reads its keys and server mode. Each account call goes through post, which sends a form on a
 * new thread, keeps any session the server returns and then calls back exactly once.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.ads.AdsVersion;
import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.Ralnevan.__private.RalnevanFacebookLoginStatus;
import com.ralnevan.global.android.core.RalnevanLogger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What Ralnevan forwards to: the state of the SDK after initialize, and in RalnevanAccountImpl the
 * account calls to the social server.
 */
class RalnevanImpl {
    private static final String TAG = Ralnevan.TAG;
    /**
     * One preferences file holds both the vendor id and the kept session.
     */
    private static final String PREFS_NAME = "com.ralnevan.global.android";
    private static final String KEY_VENDOR_ID = "vendor_id";
    private static final String KEY_SESSION = "session";

    /**
     * Non-null exactly while initialized; onDestroy sets it back to null.
     */
    private Activity activity;
    private Context applicationContext;
    private ServerMode serverMode;
    private String appKey;
    private String appVersion;
    private String socialConsumerKey;
    private String socialConsumerSecret;

    void initialize(Activity activity, ServerMode serverMode, String appKey, String appVersion, String socialConsumerKey, String socialConsumerSecret)
            throws IEventReporter.EventReportException, InvalidParameterException {
        // All arguments are checked before any field is assigned, so a rejected call leaves the
        // earlier state as it was.
        checkParameter("activity", activity);
        checkParameter("serverMode", serverMode);
        checkParameter("appKey", appKey);
        checkParameter("appVersion", appVersion);
        checkParameter("socialConsumerKey", socialConsumerKey);
        checkParameter("socialConsumerSecret", socialConsumerSecret);
        this.activity = activity;
        this.applicationContext = activity.getApplicationContext();
        this.serverMode = serverMode;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.socialConsumerKey = socialConsumerKey;
        this.socialConsumerSecret = socialConsumerSecret;
        RalnevanLogger.info(TAG, "Initialized " + appKey + " " + appVersion + " in server mode " + serverMode);
    }

    private static void checkParameter(String name, Object value) throws InvalidParameterException {
        // "".equals matches only an empty String, so for serverMode and activity only null is
        // rejected; an empty appKey throws "appKey must be neither null nor empty".
        if (value == null || "".equals(value)) {
            throw new InvalidParameterException(name + " must be neither null nor empty");
        }
    }

    void onPause() {
        RalnevanLogger.info(TAG, "onPause");
    }

    void onResume() {
        RalnevanLogger.info(TAG, "onResume");
    }

    void onStop() {
        RalnevanLogger.info(TAG, "onStop");
    }

    void onRestart() {
        RalnevanLogger.info(TAG, "onRestart");
    }

    /**
     * Lets go of the host activity; the SDK is then uninitialized until initialize is called again.
     */
    void onDestroy() {
        RalnevanLogger.info(TAG, "onDestroy");
        activity = null;
    }

    boolean isInitialized() {
        return activity != null;
    }

    String getSDKVersion() {
        return AdsVersion.VERSION;
    }

    String getAppVersion() {
        return appVersion;
    }

    String getAppKey() {
        return appKey;
    }

    ServerMode getServerMode() {
        return serverMode;
    }

    Context getApplicationContext() {
        return applicationContext;
    }

    IAnalyticsActivity newAnalyticsActivity() {
        // Uses the host activity's simple class name, so it needs initialize and no onDestroy
        // since; with activity null this call throws.
        return newAnalyticsActivity(activity.getClass().getSimpleName());
    }

    IAnalyticsActivity newAnalyticsActivity(String activity) {
        return new AnalyticsActivity(activity);
    }

    private SharedPreferences getPreferences() {
        // applicationContext is set only by initialize, so every preferences read needs initialize
        // first.
        return applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A random UUID made on the first request and kept in the app's preferences.
     */
    synchronized String getRalnevanVendorId() {
        String vendorId = getPreferences().getString(KEY_VENDOR_ID, null);
        if (vendorId == null) {
            vendorId = UUID.randomUUID().toString();
            getPreferences().edit().putString(KEY_VENDOR_ID, vendorId).commit();
        }
        return vendorId;
    }

    /**
     * The account calls: each is one form POST to the social server of the initialized server mode,
     * answered with JSON, and calls back on the thread that sent it.
     */
    class RalnevanAccountImpl {
        /**
         * Both stay null until set; encode leaves null values out of the form, so with no language
         * or session those pairs are simply absent.
         */
        private String language;
        private String session;

        private void post(String path, final String[] parameters, final IResponse response) {
            String server = serverMode.getSocialServerUrl();
            final String url = (server.contains("://") ? server : "https://" + server) + path;
            // The common values are read here on the calling thread, so a setLanguage or a new
            // session after this call doesn't change a request already under way.
            final String[] common = { "app_key", appKey, "consumer_key", socialConsumerKey,
                    "consumer_secret", socialConsumerSecret, "language", language, KEY_SESSION, session };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject json = new JSONObject();
                    Error error = null;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        // Each pair ends in '&', so the body has a trailing '&', for example
                        // "app_key=k&consumer_key=c&consumer_secret=s&username=u&password=p&" when
                        // language and session are null.
                        out.write((encode(common) + encode(parameters)).getBytes("UTF-8"));
                        out.close();
                        int code = connection.getResponseCode();
                        // Answers below 400 are read from the input stream and others from the
                        // error stream; either must parse as a JSON object.
                        json = new JSONObject(read(code < 400 ? connection.getInputStream() : connection.getErrorStream()));
                        if (code / 100 != 2) {
                            // A non-2xx code, including a 3xx read from the input stream, becomes
                            // an Error with the code and the JSON's "error" text.
                            error = new Error(code, json.optString("error"));
                        }
                    } catch (IOException | JSONException e) {
                        // A network or parse failure gives code 0, and json keeps the empty object
                        // unless the parse had already succeeded.
                        error = new Error(0, String.valueOf(e.getMessage()));
                    }
                    // A session is kept only from a successful answer that contains one; failures
                    // are logged with the URL instead.
                    if (error == null && json.has(KEY_SESSION)) {
                        keepSession(json.optString(KEY_SESSION));
                    } else if (error != null) {
                        RalnevanLogger.warn(TAG, url + ": " + error);
                    }
                    // Status is error exactly when an Error is passed, and json is never null.
                    response.onResponse(error == null ? SimpleAPIStatus.success : SimpleAPIStatus.error, error, json);
                }
            }).start();
        }

        private String encode(String[] parameters) throws UnsupportedEncodingException {
            StringBuilder form = new StringBuilder();
            // Reads the array as name/value pairs, so it must have an even length; a pair whose
            // value is null is skipped, and values are URL-encoded as UTF-8, so "correct horse"
            // becomes "correct+horse".
            for (int i = 0; i < parameters.length; i += 2) {
                if (parameters[i + 1] != null) {
                    form.append(URLEncoder.encode(parameters[i], "UTF-8")).append('=')
                            .append(URLEncoder.encode(parameters[i + 1], "UTF-8")).append('&');
                }
            }
            return form.toString();
        }

        private String read(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads the whole answer into memory in 4096-byte chunks, then closes the stream and
            // decodes it as UTF-8.
            for (int count; (count = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return bytes.toString("UTF-8");
        }

        /**
         * Stored both in memory for this run and in preferences, which is where
         * attemptToReestablishSession looks on a later run.
         */
        private synchronized void keepSession(String session) {
            this.session = session;
            getPreferences().edit().putString(KEY_SESSION, session).commit();
        }

        void setLanguage(String language) {
            this.language = language;
        }

        /**
         * Only the in-memory session counts, so a session kept from an earlier run is inactive
         * until a server answer supplies one.
         */
        boolean isSessionActive() {
            return session != null;
        }

        /**
         * Sends the session kept from an earlier run back for checking; with none kept, reports
         * false at once.
         */
        void attemptToReestablishSession(final Ralnevan.__private.IAttemptToReestablishSessionCallback callback) {
            // On a fresh run the in-memory session is null and encode drops it, so the kept
            // session is sent only through the parameters.
            String keptSession = getPreferences().getString(KEY_SESSION, null);
            if (keptSession == null) {
                // No request is made: the result is success with no error and false.
                callback.onResult(SimpleAPIStatus.success, null, false);
                return;
            }
            post("/session/check", new String[] { KEY_SESSION, keptSession }, new IResponse() {
                @Override
                public void onResponse(SimpleAPIStatus status, Error error, JSONObject json) {
                    // Reestablished means only that no error came back; the session becomes active
                    // only if the answer carries a session field, which post stores.
                    callback.onResult(status, error, error == null);
                }
            });
        }

        void loginWithUsernameAndPassword(String username, String password, final Ralnevan.__private.ILoginWithUsernameAndPasswordCallback callback) {
            post("/users/login", new String[] { "username", username, "password", password }, new IResponse() {
                @Override
                public void onResponse(SimpleAPIStatus status, Error error, JSONObject json) {
                    callback.onResult(status, error);
                }
            });
        }

        void registerUser(String username, String password, String email, int age, final Ralnevan.__private.IRegisterUserCallback callback) {
            // The age goes as its decimal text, for example "25".
            post("/users/register", new String[] { "username", username, "password", password, "email", email, "age", String.valueOf(age) }, new IResponse() {
                @Override
                public void onResponse(SimpleAPIStatus status, Error error, JSONObject json) {
                    callback.onResult(status, error);
                }
            });
        }

        void registerGuestUser(final Ralnevan.__private.IRegisterGuestUserCallback callback) {
            // Sends only the common fields.
            post("/users/guest", new String[0], new IResponse() {
                @Override
                public void onResponse(SimpleAPIStatus status, Error error, JSONObject json) {
                    callback.onResult(status, error);
                }
            });
        }

        void forgotPasswordForEmail(String email, final Ralnevan.__private.IForgotPasswordForEmailCallback callback) {
            post("/users/forgot_password", new String[] { "email", email }, new IResponse() {
                @Override
                public void onResponse(SimpleAPIStatus status, Error error, JSONObject json) {
                    callback.onResult(status, error);
                }
            });
        }

        /**
         * The server answers with the status of the Facebook user signed in on this device, and for
         * newEmailAddress with what registerUserWithFacebook needs.
         */
        void loginToRalnevanWithFacebook(final Ralnevan.__private.ILoginToRalnevanWithFacebookCallback callback) {
            post("/facebook/login", new String[0], new IResponse() {
                @Override
                public void onResponse(SimpleAPIStatus status, Error error, JSONObject json) {
                    // On success the server's status text must exactly equal a
                    // RalnevanFacebookLoginStatus constant's name, or valueOf throws on the worker
                    // thread; any failure maps to that enum's error constant, and the JSON is
                    // passed on either way.
                    callback.onResult(error == null ? RalnevanFacebookLoginStatus.valueOf(json.optString("status")) : RalnevanFacebookLoginStatus.error, error, json);
                }
            });
        }

        void registerUserWithFacebook(String facebookUID, String facebookAccessToken, String facebookExpiresIn, String username, String password, String email, boolean tosChecked,
                final Ralnevan.__private.IRegisterUserWithFacebookCallback callback) {
            post("/facebook/register", new String[] { "facebook_uid", facebookUID, "access_token", facebookAccessToken, "expires_in", facebookExpiresIn,
                    "username", username, "password", password, "email", email, "tos", String.valueOf(tosChecked) }, new IResponse() {
                @Override
                public void onResponse(SimpleAPIStatus status, Error error, JSONObject json) {
                    callback.onResult(status, error);
                }
            });
        }

        /**
         * A taken gamername comes back as an error with the server's suggested free names.
         */
        void testRemoteGamername(String gamername, final Ralnevan.__private.ITestRemoteGamernameCallback callback) {
            post("/users/test_gamername", new String[] { "gamername", gamername }, new IResponse() {
                @Override
                public void onResponse(SimpleAPIStatus status, Error error, JSONObject json) {
                    // Suggestions are read whether or not the call failed, and the list is empty
                    // when the answer has none.
                    List<String> suggestions = new ArrayList<String>();
                    JSONArray names = json.optJSONArray("suggestions");
                    for (int i = 0; names != null && i < names.length(); i++) {
                        suggestions.add(names.optString(i));
                    }
                    callback.onResult(status, error, suggestions);
                }
            });
        }

        void testRemoteEmailAddress(String email, final Ralnevan.__private.ITestRemoteEmailAddressCallback callback) {
            post("/users/test_email", new String[] { "email", email }, new IResponse() {
                @Override
                public void onResponse(SimpleAPIStatus status, Error error, JSONObject json) {
                    callback.onResult(status, error);
                }
            });
        }
    }

    /**
     * The internal callback post uses; each account method turns it into its own public callback
     * type.
     */
    private interface IResponse {
        void onResponse(SimpleAPIStatus status, Error error, JSONObject json);
    }
}
