package com.ralnevan.android.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds key data about Atl behavior.
 * <p>
 * The data is persisted in SharedPreferences and the loaded object is cached per package name.
 * Changes are only persisted when save is called.
 */
public class AtlData {
	private static final String TAG = "AtlData";
	private static final String PREFS_PACKAGE_PREFIX = "com.ralnevan.ads.";	
	
	/**
	 * Keyed by preferences name, so every load for the same package returns the same instance and
	 * its unsaved edits are visible to all callers.
	 */
	private static HashMap<String,AtlData> mAtlDataCache = new HashMap<String,AtlData>();
	
	// ***** Start of constants	
	private static final String KEY_INSTALL_REFERRER = "install_referrer";
	/**
	 * These defaults are used both by the field initializers and by load for missing keys, so a
	 * first run reads an empty referrer and zero counts.
	 */
	private static String DEFAULT_INSTALL_REFERRER = "";
	
	private static final String KEY_INSTALL_INTENTS_RECEIVED = "install_intents_received";
	private static int DEFAULT_NUM_INSTALL_INTENTS_RECEIVED = 0;
	
	private static final String KEY_NUMBER_OF_APP_LAUNCHES = "num_app_launches";
	private static int DEFAULT_NUMBER_OF_APP_LAUNCHES = 0;

	private static final String KEY_CUSTOM_DATA = "custom_data";
	// ***** End of Constants
	
	private String mRawInstallReferrer = DEFAULT_INSTALL_REFERRER; 

	/**
	 * Plain int counters; adding past Integer.MAX_VALUE wraps to a negative value.
	 */
	private int mNumInstallIntentsReceived = DEFAULT_NUM_INSTALL_INTENTS_RECEIVED;
	private int mNumAppLaunches = DEFAULT_NUMBER_OF_APP_LAUNCHES;
	/**
	 * Maps each custom data unique ID to its own JSONObject, e.g. {"someId":{"flag":true}}.
	 */
	private JSONObject mCustomData = new JSONObject();
	
	private AtlData() {
		
	}
	
	// ***** start of accessors
	
	/**
	 * Sets the raw install referrer for this AtlData object.
	 * <p>
	 * A null referrer is ignored.
	 * 
	 * @return This object.  Can be used to chain operations.
	 */
	public synchronized AtlData setRawInstallReferrer(String rawReferrer) {
		if (rawReferrer == null) {
			AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralWarning, TAG, "Ignore setting null raw install referrer.");
		} else {		
			AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralDebug, TAG, "Set raw install referrer: " + rawReferrer);
			mRawInstallReferrer = rawReferrer;
		}
		return this;
	}

	/**
	 * Returns the raw install referrer for this AtlData object.
	 * <p>
	 * The install referrer is stored as it was received.
	 * 
	 * @return The raw install referrer.
	 */
	public String getRawInstallReferrer() {
		return mRawInstallReferrer;
	}

	/**
	 * Returns the decoded install referrer for this AtlData object.
	 * <p>
	 * The result is the raw install referrer, URL-decoded on the fly.
	 * 
	 * @return The decoded install referrer.
	 */
	public String getDecodedInstallReferrer() {
		// Decodes %XX escapes and turns '+' into a space, e.g. "a%3Db%26c%3Dd" becomes "a=b&c=d".
		// A malformed escape such as a trailing '%' throws IllegalArgumentException; reportData,
		// which calls this during both load and save, catches it.
		return URLDecoder.decode(mRawInstallReferrer);
	}

	public synchronized AtlData setNumberOfInstallIntentsReceived(int numIntents) {
		AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralDebug, TAG, "Set number of install intents received: " + numIntents);
		mNumInstallIntentsReceived = numIntents;
		return this;
	}
	
	/**
	 * Increase the stored number of install intents received.
	 * <p>
	 * Calculates the value relative to the current value.
	 */
	public synchronized AtlData incNumberOfInstallIntentsReceived(int delta) {
		AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralDebug, TAG, "Increment number of install intents received by " + delta + " (from " + mNumInstallIntentsReceived + " to " + (mNumInstallIntentsReceived + delta) + ")");
		// A negative delta lowers the count; no range check is made.
		mNumInstallIntentsReceived += delta;
		return this;
	}
	
	/**
	 * @return The number of install intents received that have been recorded previously.
	 */
	public int getNumberOfInstallIntentsReceived() {
		return mNumInstallIntentsReceived;
	}

	public synchronized AtlData setNumberOfAppLaunches(int numAppLaunches) {
		AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralDebug, TAG, "Set number of app launches: " + numAppLaunches);
		mNumAppLaunches = numAppLaunches;
		return this;
	}
	
	/**
	 * Increase the stored number of app launches.
	 * <p>
	 * Calculates the value relative to the current value.
	 */
	public synchronized AtlData incNumberOfAppLaunches(int delta) {
		AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralDebug, TAG, "Increment number of app launches by " + delta + " (from " + mNumAppLaunches + " to " + (mNumAppLaunches + delta) + ")");
		mNumAppLaunches += delta;
		return this;
	}
	
	/**
	 * @return The number of app launches recorded.
	 */
	public int getNumberOfAppLaunches() {
		return mNumAppLaunches;
	}
	
	/**
	 * @return true if no app launch has been recorded yet.
	 */
	public boolean isFirstAppLaunch() {
		// Any count below 1, including a negative one, counts as a first launch.
		return mNumAppLaunches < 1;
	}

	/**
	 * Returns the custom data object for the specified unique ID.
	 * <p>
	 * The method will always return a non-null JSONObject.
	 * 
	 * @return The custom data object stored under the given uniqueId, or a new JSONObject if no object has been stored.
	 */
	public synchronized JSONObject getCustomData(String customDataUniqueId) {
		JSONObject data;
		try {
			// Throws when the ID is absent or its value is not a JSONObject; both cases fall back
			// to a fresh object. A stored object is returned as is, so changes to it alter the
			// stored data even without setCustomData.
			data = mCustomData.getJSONObject(customDataUniqueId);
			AtlLogImpl.getInstance().atld(TAG, "Returning stored data object for " + customDataUniqueId);
	    } catch (JSONException notStored) {
			// The fresh object is not stored; callers must pass it to setCustomData to keep it.
			data = new JSONObject();
			AtlLogImpl.getInstance().atld(TAG, "Returning fresh data object for " + customDataUniqueId);
	    }	
	    return data;
	}

	/**
	 * Sets the custom data object for the given uniqueId.
	 * <p>
	 * It does not persist it until calling save.
	 * <p>
	 * The uniqueId is used as a JSON attribute name.
	 *  
	 * @param customDataUniqueId
	 * @param customData
	 * @return This object.  Can be used to chain operations.
	 */
	public AtlData setCustomData(String customDataUniqueId, JSONObject customData) {
		try {
			// A null customData removes the entry.
			mCustomData.put(customDataUniqueId, customData);
		} catch (JSONException invalid) {
			AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralError, TAG, "Error setting custom data for " + customDataUniqueId, invalid);
		}
		return this;
	}
	
	/**
	 * Removes the custom data object stored with the given uniqueId.
	 * <p>
	 * It does not persist it until calling save.
	 * 
	 * @param customDataUniqueId The ID of the item to be cleared.
	 * @return This object.  Can be used to chain operations.
	 */
	public AtlData clearCustomData(String customDataUniqueId) {
		mCustomData.remove(customDataUniqueId);
		return this;
	}

	// Replaces the whole custom data set from its JSON form; invalid JSON leaves the current set in place.
	private AtlData setCustomDataObject(String jsonData) {
		try {
			// Null means nothing was ever saved, so start empty; on a parse failure the current
			// set is kept, which for a freshly loaded object is empty.
			mCustomData = jsonData == null ? new JSONObject() : new JSONObject(jsonData);
		} catch (JSONException invalid) {
			AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralError, TAG, "Ignoring invalid custom JSON data", invalid);
		}
		return this;
	}
	
	private JSONObject getCustomDataObject() {
		return mCustomData;
	}

	private synchronized void setCustomDataItem(String customDataUniqueId, String name, Object value) {
		try {
			// Runs under this object's lock so the read of the item set and the write back cannot
			// interleave with another update. Adding to a stored item changes it in place; a new
			// item is attached by setCustomData.
			setCustomData(customDataUniqueId, getCustomData(customDataUniqueId).put(name, value));
		} catch (JSONException invalid) {
			// Reached for example when a double value is NaN or infinite, which JSON cannot hold;
			// the item is then left unchanged.
			AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralError, TAG, "Unable to set " + name + " in custom data " + customDataUniqueId, invalid);
		}
	}

	public AtlData setCustomBoolean(String customDataUniqueId, String name, boolean value) {
		setCustomDataItem(customDataUniqueId, name, value);
		return this;
	}
	
	public synchronized boolean getCustomBoolean(String customDataUniqueId, String name, boolean defaultValue) {
		return getCustomData(customDataUniqueId).optBoolean(name, defaultValue);
	}

	public AtlData setCustomDouble(String customDataUniqueId, String name, double value) {
		setCustomDataItem(customDataUniqueId, name, value);
		return this;
	}

	public synchronized double getCustomDouble(String customDataUniqueId, String name, double defaultValue) {
		return getCustomData(customDataUniqueId).optDouble(name, defaultValue);
	}

	public AtlData setCustomInt(String customDataUniqueId, String name, int value) {
		setCustomDataItem(customDataUniqueId, name, value);
		return this;
	}

	public synchronized int getCustomInt(String customDataUniqueId, String name, int defaultValue) {
		return getCustomData(customDataUniqueId).optInt(name, defaultValue);
	}

	public AtlData setCustomLong(String customDataUniqueId, String name, long value) {
		setCustomDataItem(customDataUniqueId, name, value);
		return this;
	}

	public synchronized long getCustomLong(String customDataUniqueId, String name, long defaultValue) {
		return getCustomData(customDataUniqueId).optLong(name, defaultValue);
	}

	public AtlData setCustomString(String customDataUniqueId, String name, String value) {
		setCustomDataItem(customDataUniqueId, name, value);
		return this;
	}

	public synchronized String getCustomString(String customDataUniqueId, String name, String defaultValue) {
		return getCustomData(customDataUniqueId).optString(name, defaultValue);
	}

	// ***** end of accessors

	/**
	 * Loads data from persistent storage if not previously loaded.
	 * <p>
	 * The data is loaded into a new AtlData object, or it's pulled from the cache.
	 * 
	 * @param context Android context needed to retrieve package name and shared preferences
	 * @return The cached or newly loaded AtlData instance.
	 */
	public synchronized static AtlData load(Context context) {

		// E.g. package "com.example.game" gives preferences "com.ralnevan.ads.com.example.game".
		String prefsName = PREFS_PACKAGE_PREFIX + context.getPackageName();
		AtlData atlData = mAtlDataCache.get(prefsName);

		if (atlData != null) {
			AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralInfo, TAG, "Return cached data for " + prefsName);
		} else {
			SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralInfo, TAG, "Load data for " + prefsName);
	    
		    // Each missing key falls back to its default, so a first run yields an empty referrer,
		    // zero counts and empty custom data.
		    atlData = new AtlData().setRawInstallReferrer(prefs.getString(KEY_INSTALL_REFERRER, DEFAULT_INSTALL_REFERRER))
		    				.setNumberOfInstallIntentsReceived(prefs.getInt(KEY_INSTALL_INTENTS_RECEIVED, DEFAULT_NUM_INSTALL_INTENTS_RECEIVED))
		    				.setNumberOfAppLaunches(prefs.getInt(KEY_NUMBER_OF_APP_LAUNCHES, DEFAULT_NUMBER_OF_APP_LAUNCHES))
		    				.setCustomDataObject(prefs.getString(KEY_CUSTOM_DATA, null));
		    
		    // Cached before reporting, so later loads return this instance even if reporting
		    // throws.
		    mAtlDataCache.put(prefsName, atlData);
		    
		    reportData("Loaded data:", atlData);
		}
	    
	    return atlData;
	}
	
	/**
	 * Writes all four values in one edit; commit writes to storage before returning.
	 */
	public void save(Context context) {
		String prefsName = PREFS_PACKAGE_PREFIX + context.getPackageName();

		AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralInfo, TAG, "Save data for " + prefsName);
		reportData("Saving data:", this);
		
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		
		editor.putString(KEY_INSTALL_REFERRER, mRawInstallReferrer)
				.putInt(KEY_INSTALL_INTENTS_RECEIVED, mNumInstallIntentsReceived)
				.putInt(KEY_NUMBER_OF_APP_LAUNCHES, mNumAppLaunches)
				.putString(KEY_CUSTOM_DATA, mCustomData.toString())
				.commit();
	}
	
	private static void reportData(String message, AtlData atlData) {
		AtlLogImpl.getInstance().atld(TAG, message);
		AtlLogImpl.getInstance().atld(TAG, "   [" + KEY_INSTALL_REFERRER + "] = " + atlData.getRawInstallReferrer());
		String decodedReferrer = "(bad data)";
		try {
			decodedReferrer = atlData.getDecodedInstallReferrer();
		} catch (IllegalArgumentException badReferrer) {
			// reported with the placeholder value, so load and save go on
		}
		AtlLogImpl.getInstance().atld(TAG, "   [" + KEY_INSTALL_REFERRER + " decoded] = " + decodedReferrer);
		AtlLogImpl.getInstance().atld(TAG, "   [" + KEY_INSTALL_INTENTS_RECEIVED + "] = " + atlData.getNumberOfInstallIntentsReceived());
		AtlLogImpl.getInstance().atld(TAG, "   [" + KEY_NUMBER_OF_APP_LAUNCHES + "] = " + atlData.getNumberOfAppLaunches());

		// Write out each custom data item.
		JSONObject customData = atlData.getCustomDataObject();
		JSONArray customDataIDs = customData.names();
		if (customDataIDs != null) {
			// Names come from a JSONObject, so they follow no defined order.
			for (int i = customDataIDs.length() - 1; i >= 0; --i) {
				String customDataID = "?";
				String customDataItem = "(bad data)";
				try {
					customDataID = customDataIDs.getString(i); 
					// An entry whose value is not a JSONObject is reported as "(bad data)".
					customDataItem = customData.getJSONObject(customDataID).toString();
				} catch (JSONException badData) {
					// reported with the placeholder values
				}
				AtlLogImpl.getInstance().atld(TAG, "   [" + KEY_CUSTOM_DATA + ":" + customDataID + "] = " + customDataItem);
			}
		}
	}
}
