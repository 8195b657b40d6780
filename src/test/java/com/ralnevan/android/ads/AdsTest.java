/*
 * Robolectric tests of the ads SDK's saved tracking data, its log filtering, the retry behaviour
 * of launch reporters and the per-tracker result counts. One StandInServer serves the whole class
 * and records tracking hits. Ping points a launch reporter at that server and waits for each
 * request to end. All tests use the application context, so they share one preferences file and
 * one AtlData instance, and data one test saves stays visible to the others.
 */
package com.ralnevan.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger.MessageType;
import com.ralnevan.android.ads.reporter.ISendTrackingCallback;
import com.ralnevan.android.ads.reporter.RetriableAsyncLaunchReporter;
import com.ralnevan.android.ads.util.CustomDataUtil;
import com.ralnevan.standin.StandInServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Created once before and stopped once after all tests in the class.
     */
    private static StandInServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws IOException {
        server = new StandInServer("consumer-key", "consumer-secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Opens the file the assertions expect AtlData to save to; there is one per package name, so
     * the other-app context below gets a separate file.
     */
    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.ralnevan.ads." + context.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void trackingDataIsKeptPerAppAndSaved() throws Exception {
        AtlData atlData = AtlData.load(context);
        // load must return the same instance again for the same context, not a fresh copy.
        assertSame(atlData, AtlData.load(context));
        // Setting the referrer to null must keep the value set just before, as checked below;
        // install intents go to 2 and then down by one to 1; the NaN double must later read back
        // as the caller's default.
        atlData.setRawInstallReferrer("utm_source%3Dads%26utm_term%3Dtwo+words").setRawInstallReferrer(null)
                .setNumberOfAppLaunches(0).setNumberOfInstallIntentsReceived(2).incNumberOfInstallIntentsReceived(-1)
                .setCustomInt("kept", "count", 3).setCustomString("kept", "name", "x").setCustomDouble("kept", "ratio", Double.NaN);
        // Zero launches counts as the first launch; after incNumberOfAppLaunches(1) it no longer
        // does.
        assertTrue(atlData.isFirstAppLaunch());
        atlData.incNumberOfAppLaunches(1).save(context);

        // Decoding turns %3D into =, %26 into & and + into a space.
        assertEquals("utm_source=ads&utm_term=two words", atlData.getDecodedInstallReferrer());
        assertFalse(atlData.isFirstAppLaunch());
        assertEquals(1, atlData.getNumberOfInstallIntentsReceived());
        assertEquals("x", atlData.getCustomString("kept", "name", ""));
        assertEquals(0.5, atlData.getCustomDouble("kept", "ratio", 0.5), 0);
        // Changing the object that getCustomData returns must not change the stored data, so the
        // read gives the default 0.
        atlData.getCustomData("fresh").put("lost", 1);
        assertEquals(0, atlData.getCustomInt("fresh", "lost", 0));
        assertEquals(1, prefs(context).getInt("num_app_launches", 0));
        assertEquals("utm_source%3Dads%26utm_term%3Dtwo+words", prefs(context).getString("install_referrer", ""));
        assertEquals(3, new JSONObject(prefs(context).getString("custom_data", "")).getJSONObject("kept").getInt("count"));
        // clearCustomData returns the same AtlData for chaining and leaves an empty object under
        // that id.
        assertTrue(atlData.clearCustomData("kept").getCustomData("kept").length() == 0);
        // Text that isn't valid percent-encoding is still saved unchanged.
        atlData.setRawInstallReferrer("100%").save(context);
        assertEquals("100%", prefs(context).getString("install_referrer", ""));

        // A different package name means a separate preferences file, filled by hand below.
        Context otherApp = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        // Broken custom_data JSON must load as empty rather than fail, while the count and
        // referrer still load as saved.
        prefs(otherApp).edit().putInt("num_app_launches", 5).putString("install_referrer", "a%20b").putString("custom_data", "not json").commit();
        AtlData other = AtlData.load(otherApp);
        assertEquals(5, other.getNumberOfAppLaunches());
        assertEquals("a b", other.getDecodedInstallReferrer());
        assertEquals(0, other.getCustomInt("kept", "count", 0));
    }

    @Test
    public void logShowsDetailTypesOnlyWhenEnabled() {
        AtlLogImpl log = AtlLogImpl.getInstance();
        log.log(MessageType.GeneralError, "Test", "error");
        log.log(MessageType.RequestResponseStatus, "Test", "status");
        log.log(MessageType.GeneralDebug, "Test", "hidden");
        log.setAtlLoggingEnabled(true);
        log.log(MessageType.GeneralDebug, "Test", "shown");
        // Turned off again so the enabled state doesn't carry over into later logging.
        log.setAtlLoggingEnabled(false);

        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("ATL Test GeneralError").get(0).type);
        assertEquals("status", ShadowLog.getLogsForTag("ATL Test RequestResponseStatus").get(0).msg);
        List<ShadowLog.LogItem> debug = ShadowLog.getLogsForTag("ATL Test GeneralDebug");
        assertEquals(1, debug.size());
        assertEquals("shown", debug.get(0).msg);
    }

    @Test
    public void launchPingIsSentUntilOneSucceeds() throws Exception {
        AtlData atlData = AtlData.load(context);
        Ping sent = new Ping("/track/launch");
        sent.launch(atlData);
        sent.launch(atlData);
        assertEquals(1, sent.pings);
        assertEquals(List.of("/track/launch"), server.trackingHits());
        sent.reset(atlData);
        sent.launch(atlData);
        assertEquals(2, sent.pings);

        // A path the server doesn't know fails, so every launch retries: two pings, two failures
        // in this run, and the failure total saved under that path.
        Ping failing = new Ping("/unknown");
        failing.launch(atlData);
        failing.launch(atlData);
        assertEquals(2, failing.pings);
        assertEquals(2, atlData.getCustomInt("/unknown", "failed-pings-in-run", 0));
        assertFalse(atlData.getCustomBoolean("/unknown", "ping-successfully-sent", false));
        assertEquals(2, new JSONObject(prefs(context).getString("custom_data", "")).getJSONObject("/unknown").getInt("total-failed-pings"));

        // A null path, which is also the custom data id, must make onAppLaunch throw.
        assertThrows(RuntimeException.class, () -> new Ping(null).launch(atlData));
    }

    @Test
    public void pingResultsAreCountedPerTracker() throws Exception {
        AtlData atlData = AtlData.load(context);
        CustomDataUtil.storeDataForResult(context, atlData, "tracker-a", true);
        CustomDataUtil.storeDataForResult(context, atlData, "tracker-a", false);
        CustomDataUtil.storeDataForResult(context, atlData, "tracker-b", true);

        JSONObject saved = new JSONObject(prefs(context).getString("custom_data", ""));
        // Whole JSON strings are compared, so the order of keys in the saved object matters.
        assertEquals("{\"last-ping-successfully-sent\":false,\"total-successful-pings\":1,\"total-failed-pings\":1}", saved.getJSONObject("tracker-a").toString());
        assertEquals("{\"last-ping-successfully-sent\":true,\"total-successful-pings\":1}", saved.getJSONObject("tracker-b").toString());
    }

    /**
     * A launch reporter as an app writes one, pinging the stand-in; launch waits for a ping's end.
     */
    private class Ping extends RetriableAsyncLaunchReporter {
        private final String path;
        /**
         * Released once for each request that ends; launch takes one permit.
         */
        private final Semaphore ended = new Semaphore(0);
        /**
         * Counts requests started, not finished.
         */
        private int pings;

        Ping(String path) {
            this.path = path;
        }

        @Override
        protected String tag() {
            return "Test";
        }

        @Override
        protected String customDataId() {
            return path;
        }

        @Override
        protected String constructPostUrl(Context context, AtlData atlData) {
            // The path is appended so the server records it as the hit.
            return server.url() + path;
        }

        @Override
        protected void sendTracking(String url, ISendTrackingCallback callback) {
            // Counted before sending, so launch can tell whether this launch started a request.
            pings++;
            super.sendTracking(url, (successful, data) -> {
                // Forwarded first and released after, so the reporter has stored the result before
                // launch returns and the assertions read it.
                callback.onComplete(successful, data);
                ended.release();
            });
        }

        void launch(AtlData atlData) throws InterruptedException {
            int before = pings;
            onAppLaunch(context, atlData);
            // With no request started there is nothing to wait for; otherwise the test fails
            // unless the request ends within ten seconds.
            assertTrue(pings == before || ended.tryAcquire(10, TimeUnit.SECONDS));
        }

        void reset(AtlData atlData) {
            // The path doubles as the custom data id, so this clears what the launches stored
            // under it.
            reset(context, atlData, path);
        }
    }
}
