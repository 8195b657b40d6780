/*
 * Checks the Ralnevan singleton without any server: what initialize keeps and refuses, the
 * lifecycle calls, the vendor id and SDK version, analytics activity names, the emitter per
 * UI-hosting activity, and the URLs each ServerMode gives. Before each test a Robolectric activity
 * is set up and the SDK is initialized in SANDBOX mode. ServerMode URL tests read the activity's
 * resources, so one test repeats under a landscape configuration.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnevan.android.ads.AdsVersion;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RalnevanTest {
    private Activity activity;

    @Before
    public void initialize() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initializing before every test is required because lifecycleIsFollowedUntilDestroy
        // leaves the SDK uninitialized after onDestroy.
        Ralnevan.getInstance().initialize(activity, ServerMode.SANDBOX, "app-key", "1.0", "consumer-key", "consumer-secret");
    }

    @Test
    public void initializeKeepsWhatItIsGiven() {
        assertTrue(Ralnevan.isInitialized());
        assertEquals("app-key", Ralnevan.getInstance().getAppKey());
        assertEquals("1.0", Ralnevan.getInstance().getAppVersion());
        assertEquals(ServerMode.SANDBOX, Ralnevan.getInstance().getServerMode());
        // The application context is kept, not the activity passed to initialize.
        assertSame(activity.getApplicationContext(), Ralnevan.getApplicationContext());
        assertEquals(AdsVersion.VERSION, Ralnevan.getInstance().getSDKVersion());
    }

    @Test
    public void initializeRefusesNullOrEmptyParameters() {
        InvalidParameterException empty = assertThrows(InvalidParameterException.class,
                () -> Ralnevan.getInstance().initialize(activity, ServerMode.SANDBOX, "", "1.0", "consumer-key", "consumer-secret"));
        // The message starts with the name of the refused parameter.
        assertTrue(empty.getMessage().startsWith("appKey"));
        RuntimeException unchecked = assertThrows(RuntimeException.class,
                () -> Ralnevan.__private.initializeUnchecked(activity, ServerMode.SANDBOX, "app-key", "1.0", "consumer-key", null));
        // initializeUnchecked wraps the refusal in a RuntimeException, so the parameter name is
        // found in the cause's message.
        assertTrue(unchecked.getCause().getMessage().startsWith("socialConsumerSecret"));
    }

    @Test
    public void lifecycleIsFollowedUntilDestroy() {
        Ralnevan.getInstance().onPause();
        Ralnevan.getInstance().onResume();
        Ralnevan.getInstance().onStop();
        Ralnevan.getInstance().onRestart();
        assertTrue(Ralnevan.isInitialized());
        Ralnevan.getInstance().onDestroy();
        assertFalse(Ralnevan.isInitialized());

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Ralnevan.TAG)) {
            logged.add(item.msg);
        }
        // The first message logged under the tag comes before these calls and is skipped; each
        // lifecycle call must then log its own name, in call order.
        assertEquals(List.of("onPause", "onResume", "onStop", "onRestart", "onDestroy"), logged.subList(1, logged.size()));
    }

    @Test
    public void vendorIdAndSdkVersionAreGivenDirectlyAndThroughCallbacks() {
        String vendorId = Ralnevan.getRalnevanVendorId();
        // The parse is the check: UUID.fromString throws on anything that is not in UUID form,
        // which fails the test.
        UUID.fromString(vendorId);
        assertEquals(vendorId, Ralnevan.getRalnevanVendorId());

        String[] given = new String[2];
        Ralnevan.__private.requestRalnevanVendorId((status, error, id) -> given[0] = status + " " + id);
        Ralnevan.__private.requestSdkVersion((status, error, version) -> given[1] = status + " " + version);
        // Nothing waits for the callbacks, so both must have run before their request methods
        // return.
        assertArrayEquals(new String[] { "success " + vendorId, "success " + AdsVersion.VERSION }, given);
    }

    @Test
    public void analyticsActivitiesCarryTheirNames() {
        assertEquals("Activity", ((AnalyticsActivity) Ralnevan.getInstance().newAnalyticsActivity()).getName());
        assertEquals("level-1", ((AnalyticsActivity) Ralnevan.getInstance().newAnalyticsActivity("level-1")).getName());
    }

    @Test
    public void eachUIHostingActivityHasOneEmitter() {
        ActivityLifeCycleEmitter emitter = Ralnevan.registerAsUIHostingActivity(activity);
        // Registering the same activity again returns the same emitter, while a second activity,
        // built but not set up, gets its own.
        assertSame(emitter, Ralnevan.registerAsUIHostingActivity(activity));
        assertNotSame(emitter, Ralnevan.registerAsUIHostingActivity(Robolectric.buildActivity(Activity.class).get()));
    }

    @Test
    public void onlyDevelopmentTakesNewUrls() {
        // SANDBOX ignores new URLs, as the assertion below shows; only DEVELOPMENT takes them.
        ServerMode.SANDBOX.setDevelopmentUrls("social", "bank", "assets", "webview");
        ServerMode.DEVELOPMENT.setDevelopmentUrls("social", "bank", "assets", "webview");
        assertEquals("app-sandbox.gameplatform.example", ServerMode.SANDBOX.getSocialServerUrl());
        assertEquals("bank", ServerMode.DEVELOPMENT.getBankServerUrl());
        // DEVELOPMENT gives the webview URL it was handed directly from the activity.
        assertEquals("webview", ServerMode.DEVELOPMENT.getWebviewUrl(activity));
    }

    @Test
    public void webviewUrlIsProductionsUnlessTheAppOptsIn() {
        assertEquals("webview.sandbox.gameplatform.example", ServerMode.SANDBOX.getWebviewUrl(activity));
        assertEquals("webview.gameplatform.example", ServerMode.PRODUCTION.getWebviewUrl(activity));
    }

    @Test
    @Config(qualifiers = "land")
    public void webviewUrlIsProductionsWhenTheAppOptsOut() {
        // The land qualifier changes the resources Robolectric loads, and under it STAGING is
        // expected to give the same webview URL as PRODUCTION.
        assertEquals("webview.gameplatform.example", ServerMode.STAGING.getWebviewUrl(activity));
    }
}
