package com.ralnevan.android.analytics;

/**
 * A named activity that analytics events are reported under.
 */
public interface IAnalyticsActivity {
}
