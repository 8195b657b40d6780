/*
 * Example activity that initializes the SDK, registers itself as UI host and prints the SDK
 * version, vendor id and webview URL. It then counts the launch, sends a launch ping and runs a
 * chain of account calls. The latch lets the runner wait for both asynchronous branches: the ping
 * and the end of the account chain each count it down once. Pause, resume and destroy are
 * forwarded to the SDK.
 */
package com.ralnevan.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ralnevan.android.ads.AtlData;
import com.ralnevan.android.ads.reporter.ISendTrackingCallback;
import com.ralnevan.android.ads.reporter.RetriableAsyncLaunchReporter;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.Ralnevan.__private;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.lang.Error;

import java.util.concurrent.CountDownLatch;

/**
 * An app's activity using the SDK as an app developer would; ExampleRunner starts it.
 */
public class ExampleActivity extends Activity {
    /**
     * Name of the intent extra that holds the URL LaunchPing posts to.
     */
    static final String EXTRA_TRACKING_URL = "tracking_url";

    /**
     * Counted down when the launch ping has ended and when the account calls have ended.
     */
    final CountDownLatch finished = new CountDownLatch(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes first, because the vendor id and the account calls below depend on state that
        // initialize sets.
        __private.initializeUnchecked(this, ServerMode.DEVELOPMENT, "example-app-key", "1.0", "example-consumer-key", "example-consumer-secret");
        Ralnevan.registerAsUIHostingActivity(this);
        System.out.println("SDK version: " + Ralnevan.getInstance().getSDKVersion());
        System.out.println("Vendor id: " + Ralnevan.getRalnevanVendorId());
        System.out.println("Webview URL: " + ServerMode.DEVELOPMENT.getWebviewUrl(this));

        AtlData atlData = AtlData.load(this);
        // Saved before the ping, so both the printed count and the data the reporter receives
        // include this launch.
        atlData.incNumberOfAppLaunches(1).save(this);
        System.out.println("App launches: " + atlData.getNumberOfAppLaunches());
        new LaunchPing().onAppLaunch(this, atlData);

        // Nested so each call starts only after the previous one answered: register, a login meant
        // to fail, the real login, a check of the gamername just taken, then Facebook login, whose
        // end counts down the latch.
        __private.registerUser("player-one", "correct horse", "player-one@example.com", 25, (status, error) -> {
            print("Register player-one", status, error, null);
            __private.loginWithUsernameAndPassword("player-one", "wrong horse", (status2, error2) -> {
                print("Log in with a wrong password", status2, error2, null);
                __private.loginWithUsernameAndPassword("player-one", "correct horse", (status3, error3) -> {
                    print("Log in", status3, error3, "session active " + __private.isSessionActive());
                    __private.testRemoteGamername("player-one", (status4, error4, suggestions) -> {
                        print("Test gamername player-one", status4, error4, suggestions);
                        __private.loginToRalnevanWithFacebook((status5, error5, json) -> {
                            print("Log in with Facebook", status5, error5, json);
                            finished.countDown();
                        });
                    });
                });
            });
        });
    }

    /**
     * Prints the step and status, the error message in brackets when there is one, and any data
     * after a comma, for example "Log in: success, session active true".
     */
    private static void print(String step, Object status, Error error, Object data) {
        System.out.println(step + ": " + status + (error == null ? "" : " (" + error.getMessage() + ")") + (data == null ? "" : ", " + data));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ralnevan.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ralnevan.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        // The SDK releases this activity before the platform's own destroy; the line after prints
        // whether the SDK still counts as initialized.
        Ralnevan.getInstance().onDestroy();
        super.onDestroy();
        System.out.println("Destroyed; SDK initialized: " + Ralnevan.isInitialized());
    }

    /**
     * The app's launch ping to its tracking URL.
     */
    private class LaunchPing extends RetriableAsyncLaunchReporter {
        @Override
        protected String tag() {
            return "Example";
        }

        @Override
        protected String customDataId() {
            return "example-launch";
        }

        @Override
        protected String constructPostUrl(Context context, AtlData atlData) {
            // getStringExtra gives null when the starting intent has no such extra.
            return getIntent().getStringExtra(EXTRA_TRACKING_URL);
        }

        @Override
        protected void sendTracking(String url, ISendTrackingCallback callback) {
            super.sendTracking(url, (successful, data) -> {
                // Forwarded first, so the base reporter records the result before the stored data
                // is printed and the latch counts down.
                callback.onComplete(successful, data);
                System.out.println("Launch ping " + data + ", stored: " + AtlData.load(ExampleActivity.this).getCustomData(customDataId()));
                finished.countDown();
            });
        }
    }
}
