/*
 * Exposes the SDK as a one-constant enum whose instance and static methods forward each call to a
 * static RalnevanImpl. A nested __private class does the same for account and login calls through
 * a separate RalnevanAccountImpl. Both implementation fields are filled only through
 * package-private setters, and the class initializers first try to load and initialize a class by
 * name via loadImpl. Lifecycle methods such as onPause and onResume pass through unchanged, so any
 * call order they need is set by the implementation. The callback-style getters in __private
 * answer synchronously.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.content.Context;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.core.RalnevanLogger;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;

import java.util.List;

import org.json.JSONObject;

@PublicAPI
public enum Ralnevan {
    /**
     * The single enum constant serves as the singleton that getInstance returns.
     */
    INSTANCE;
    
    /**
     * Stays null until setRalnevanImpl is called. Until then, every forwarding call, including the
     * static isInitialized, throws NullPointerException.
     */
    private static RalnevanImpl impl;
    
    /**
     * A compile-time constant, so reading Ralnevan.TAG from another class is inlined and does not
     * by itself run this class's static initializer or loadImpl.
     */
    public final static String TAG = "Ralnevan";
    
    /**
     * Class.forName with one argument loads the named class and runs its static initializers. If
     * the class is absent, the ClassNotFoundException is logged as a warning and swallowed, so
     * initializing Ralnevan still completes and the impl fields keep whatever value a setter gave
     * them, null if none ran. Errors raised while initializing that class are not caught here.
     */
    static void loadImpl() {
    	try {
    		Class.forName("com.ralnevan.global.android.d");
    	}
    	catch (ClassNotFoundException e) {
    		RalnevanLogger.warnException(TAG, "Not implemented", e);
    	}
    }
    
    /**
     * Package-private, so only code in com.ralnevan.global.android can install the implementation;
     * a later call replaces an earlier one without any check.
     */
    static void setRalnevanImpl(RalnevanImpl impl) {
    	Ralnevan.impl = impl;
    }
    
    static {
    	// Runs once, the first time Ralnevan is used, before any forwarding call can reach impl.
    	Ralnevan.loadImpl();
    }
    
    /**
     * Passes every argument through unchanged, and the declared checked exceptions surface from
     * the implementation; __private.initializeUnchecked offers a variant that wraps them.
     */
    public final void initialize(Activity activity, ServerMode serverMode, String appKey, String appVersion, String socialConsumerKey, String socialConsumerSecret)
    		throws IEventReporter.EventReportException, InvalidParameterException {
        impl.initialize(activity, serverMode, appKey, appVersion, socialConsumerKey, socialConsumerSecret);
    }

    /**
     * This and the following lifecycle methods keep no state of their own, and nothing here checks
     * that initialize ran before them.
     */
    public final void onPause() {
        impl.onPause();
    }

    public final void onResume() {
        impl.onResume();
    }

    public final void onStop() {
        impl.onStop();
    }

    public final void onDestroy() {
        impl.onDestroy();
    }

    public final void onRestart() {
        impl.onRestart();
    }

    public final String getSDKVersion() {
        return impl.getSDKVersion();
    }

    public final String getAppVersion() {
        return impl.getAppVersion();
    }

    public final String getAppKey() {
        return impl.getAppKey();
    }

    /**
     * Equivalent to reading Ralnevan.INSTANCE; the first access to either runs the static block
     * and therefore loadImpl.
     */
    public static Ralnevan getInstance() {
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return impl.isInitialized();
    }

    public final IAnalyticsActivity newAnalyticsActivity() {
        return impl.newAnalyticsActivity();
    }

    public final IAnalyticsActivity newAnalyticsActivity(String activity) {
        return impl.newAnalyticsActivity(activity);
    }

    public final ServerMode getServerMode() {
        return impl.getServerMode();
    }

    /**
     * Static like isInitialized and getApplicationContext, so it can be called without the
     * instance, but it still dereferences impl.
     */
    public static String getRalnevanVendorId() {
        return impl.getRalnevanVendorId();
    }

    public static Context getApplicationContext() {
        return impl.getApplicationContext();
    }
    
    /**
     * Reuses the emitter that getEmitterForHostActivity finds for this activity and builds a new
     * ActivityLifeCycleEmitter only when the lookup returns null. Whether that new emitter is
     * recorded for later lookups is decided by ActivityLifeCycleEmitter, not here.
     */
    public static ActivityLifeCycleEmitter registerAsUIHostingActivity(Activity activity) {
    	ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        if (emitter == null) {
        	emitter = new ActivityLifeCycleEmitter(activity);
        }
        return emitter;
    }
    
    /**
     * Groups the account, login and registration calls with their callback types in a class marked
     * PrivateAPI, backed by its own implementation field rather than Ralnevan.impl.
     */
    @PrivateAPI
    public static class __private {
        
        /**
         * Kept apart from Ralnevan.impl and set only through setImpl. Methods here that use it fail
         * the same way while it is null.
         */
        private static RalnevanImpl.RalnevanAccountImpl impl;
        
        static {
            // Using Ralnevan here first runs Ralnevan's own static block. A class is initialized only
            // once, so this second forName call does not repeat that work.
            Ralnevan.loadImpl();
        }
        
        /**
         * Package-private like setRalnevanImpl; it installs only the account implementation and
         * leaves Ralnevan.impl unchanged, so the two fields are set independently.
         */
        static void setImpl(RalnevanImpl.RalnevanAccountImpl impl) {
            __private.impl = impl;
        }

        /**
         * Catches Exception, so checked exceptions and runtime ones alike, including a
         * NullPointerException while Ralnevan.impl is null, come out wrapped in a RuntimeException
         * with the original as its cause. Errors are not caught.
         */
        public static void initializeUnchecked(Activity activity, ServerMode serverMode, String appKey, String appVersion, String socialConsumerKey, String socialConsumerSecret) {
            try {
                getInstance().initialize(activity, serverMode, appKey, appVersion, socialConsumerKey, socialConsumerSecret);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * This and the following account methods forward to __private.impl and pass the callback
         * along; when and on which thread it runs is up to the implementation.
         */
        public static void attemptToReestablishSession(IAttemptToReestablishSessionCallback callback) {
            impl.attemptToReestablishSession(callback);
        }

        public static void setLanguage(String language) {
            impl.setLanguage(language);
        }

        public static void loginWithUsernameAndPassword(final String username, final String password, final ILoginWithUsernameAndPasswordCallback callback) {
            impl.loginWithUsernameAndPassword(username, password, callback);
        }

        public static void registerUser(String username, String password, String email, int age, IRegisterUserCallback callback) {
            impl.registerUser(username, password, email, age, callback);
        }

        public static void registerGuestUser(IRegisterGuestUserCallback callback) {
            impl.registerGuestUser(callback);
        }

        public static void forgotPasswordForEmail(String email, IForgotPasswordForEmailCallback callback) {
            impl.forgotPasswordForEmail(email, callback);
        }

        public static void loginToRalnevanWithFacebook(ILoginToRalnevanWithFacebookCallback callback) {
            impl.loginToRalnevanWithFacebook(callback);
        }

        public static void registerUserWithFacebook(String facebookUID, String facebookAccessToken, String facebookExpiresIn, String username, String password, String email, boolean tosChecked, IRegisterUserWithFacebookCallback callback) {
            impl.registerUserWithFacebook(facebookUID, facebookAccessToken, facebookExpiresIn, username, password, email, tosChecked, callback);
        }

        public static void testRemoteGamername(String gamername, ITestRemoteGamernameCallback callback) {
            impl.testRemoteGamername(gamername, callback);
        }

        public static void testRemoteEmailAddress(String email, ITestRemoteEmailAddressCallback callback) {
            impl.testRemoteEmailAddress(email, callback);
        }

        /**
         * Returns the implementation's answer directly instead of through a callback.
         */
        public static boolean isSessionActive() {
            return impl.isSessionActive();
        }
        
        /**
         * Reads Ralnevan.impl, not __private.impl. The callback runs at once on the caller's thread
         * and always reports success with a null error.
         */
        public static void requestRalnevanVendorId(IGetRalnevanVendorIdCallback callback) {
            callback.onResult(SimpleAPIStatus.success, null, Ralnevan.impl.getRalnevanVendorId());
        }
        
        /**
         * Like requestRalnevanVendorId, it reads Ralnevan.impl and calls back synchronously with
         * success and a null error.
         */
        public static void requestSdkVersion(IGetSDKVersionCallback callback) {
            callback.onResult(SimpleAPIStatus.success, null, Ralnevan.impl.getSDKVersion());
        }
        
        @PrivateAPI
        public interface IAttemptToReestablishSessionCallback {
            void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, boolean wasSuccessful);            
        }

        @PrivateAPI
        public interface ILoginWithUsernameAndPasswordCallback {
            void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
        }

        @PrivateAPI
        public interface IRegisterUserCallback {
            void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
        }

        @PrivateAPI
        public interface IRegisterGuestUserCallback {
            void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
        }

        @PrivateAPI
        public interface IForgotPasswordForEmailCallback {
            void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
        }

        @PrivateAPI
        public interface ILoginToRalnevanWithFacebookCallback {
            void onResult(RalnevanFacebookLoginStatus status, com.ralnevan.global.android.lang.Error error, JSONObject jsonObject);
        }

        /**
         * Five outcomes reported to ILoginToRalnevanWithFacebookCallback along with an error and a
         * JSONObject.
         */
        @PrivateAPI
        public enum RalnevanFacebookLoginStatus {
            success,
            error,
            newEmailAddress,
            takenEmailAddress,
            cancelled
        }

        /**
         * Holds the same constants as RalnevanFacebookLoginStatus except success.
         */
        @PrivateAPI
        public enum RalnevanFacebookGuestUserStatus {
            error,
            newEmailAddress,
            takenEmailAddress,
            cancelled
        }

        @PrivateAPI
        public interface IRegisterUserWithFacebookCallback {
            void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
        }

        @PrivateAPI
        public interface ITestRemoteGamernameCallback {
            /**
             * Besides status and error, the callback receives a list of strings.
             */
            void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> suggestedGamernames);
        }

        @PrivateAPI
        public interface ITestRemoteEmailAddressCallback {
            void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
        }

        @PrivateAPI
        public interface IGetRalnevanVendorIdCallback {
            void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String vendorId);
        }
        
        @PrivateAPI
        public interface IGetSDKVersionCallback {
            void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String sdkVersion);
        }
    }
}
