package com.ralnevan.android.ads.reporter;

import android.content.Context;

import com.ralnevan.android.ads.AtlData;
import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that wraps ILaunchReporter functionality in an asynchronous, retriable
 * process. A failed ping will be retried the next time the application is launched.
 */
public abstract class RetriableAsyncLaunchReporter extends AsyncTrackingReporter implements ILaunchReporter {

    /**
     * Key for custom data signifying whether or not this ping type has ever been successfully sent.
     */
    private static final String CUSTOM_DATA_KEY_PING_SENT = "ping-successfully-sent";
    
    /**
     * Key for custom data storing the total number of tries that have failed
     * for this ping type.
     */
    private static final String CUSTOM_DATA_KEY_TOTAL_FAILED_PINGS_COUNT = "total-failed-pings";
    
    /**
     * Key for custom data storing the number of pings that have been tried and failed
     * since the last successful ping.
     */
    private static final String CUSTOM_DATA_KEY_FAILED_PINGS_IN_RUN = "failed-pings-in-run";
    
    /**
     * Sends the ping only until one attempt succeeds. A failure saves the counters but leaves the
     * sent flag false, so the next launch tries again.
     */
    @Override
    public void onAppLaunch(final Context context, final AtlData atlData) {
        final String TAG = tag() + " RetriableAsyncLaunchReporter";
        final String CUSTOM_DATA_ID = customDataId();
        
        // Every flag and counter below is keyed by this ID, so a missing ID stops here before
        // anything is read, logged or sent.
        if (CUSTOM_DATA_ID == null) {
            throw new RuntimeException("Custom data ID is not set for " + tag());
        }
        boolean hasSuccessfullyPinged = atlData.getCustomBoolean(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_PING_SENT, false);
        
        if (hasSuccessfullyPinged == true) {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralDebug,
                    TAG,
                    "Ping was previously sent successfully. Not re-pinging.");        
        } else {
            // 0 means no failure has been recorded for this ID.
            int totalFailedPingsSoFar = atlData.getCustomInt(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_TOTAL_FAILED_PINGS_COUNT, 0);
            if (totalFailedPingsSoFar > 0) {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event,
                        TAG,
                        "Sending ping. (Tried and failed " + totalFailedPingsSoFar + " times before.)");
            } else {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event,
                        TAG,
                        "Sending ping.");        
            }
            
            String postUrl = constructPostUrl(context, atlData);
            AtlLogImpl.getInstance().atld(TAG, "Hitting url: " + postUrl);
            
            // Runs when the request finishes and reads atlData again at that point, so it picks up
            // any changes made to the custom data in the meantime.
            ISendTrackingCallback callback = new ISendTrackingCallback() {
                @Override
                public void onComplete(boolean successful, HashMap<String, Object> data) {
                    if (successful == true) {
                        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.RequestResponseStatus,
                                TAG,
                                "Ping sent successfully.");
                        
                        atlData.setCustomBoolean(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_PING_SENT, true);
                        // Only the in-run count is cleared on success; the total failure count is
                        // kept.
                        atlData.setCustomInt(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_FAILED_PINGS_IN_RUN, 0);
                        atlData.save(context);
                    } else {
                        // Both counters are bumped on this JSON object, which is then written back
                        // and saved.
                        JSONObject customData = atlData.getCustomData(CUSTOM_DATA_ID);
                        try {
                            // For example, stored totals of 2 failed overall and 0 in this run
                            // become 3 and 1.
                            int totalFailedPings = customData.optInt(CUSTOM_DATA_KEY_TOTAL_FAILED_PINGS_COUNT, 0) + 1;
                            int failedPingsInRun = customData.optInt(CUSTOM_DATA_KEY_FAILED_PINGS_IN_RUN, 0) + 1;
                            customData.put(CUSTOM_DATA_KEY_TOTAL_FAILED_PINGS_COUNT, totalFailedPings);
                            customData.put(CUSTOM_DATA_KEY_FAILED_PINGS_IN_RUN, failedPingsInRun);
                        } catch (JSONException e) {
                            
                        }
                        atlData.setCustomData(CUSTOM_DATA_ID, customData);
                        atlData.save(context);
                        
                        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.RequestResponseError,
                                TAG,
                                "Ping failed. Retry on next launch.");
                        AtlLogImpl.getInstance().atld(TAG, "Data: " + data.toString());
                    }
                }                
            };
            
            sendTracking(postUrl, callback);
        }
    }
    
    /**
     * Returns the unique identifier used to identify the custom data containing the state
     * of this launch reporter.
     * @return the custom data ID.
     */
    protected abstract String customDataId();
    
    /**
     * Returns the URL to ping;
     * @param context the current context.
     * @param atlData the current {@code AtlData} object.
     * @return the URL to be pinged.
     */
    protected abstract String constructPostUrl(final Context context, final AtlData atlData);

    /**
     * Clears the sent flag and the in-run count so the next onAppLaunch pings again, and keeps the
     * total failure count. The ID is taken as a parameter rather than from customDataId().
     */
    protected void reset(Context context, AtlData atlData, String customDataId) {
        final String TAG = tag() + " RetriableAsyncLaunchReporter";
        AtlLogImpl.getInstance().atld(TAG, "Resetting.");
        atlData.setCustomBoolean(customDataId, CUSTOM_DATA_KEY_PING_SENT, false);
        atlData.setCustomInt(customDataId, CUSTOM_DATA_KEY_FAILED_PINGS_IN_RUN, 0);
        atlData.save(context);
    }
}
