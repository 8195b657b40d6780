/*
 * Immutable holder of an activity name; only code in this package can create one, as
 * RalnevanImpl.newAnalyticsActivity does.
 */
package com.ralnevan.global.android;

import com.ralnevan.android.analytics.IAnalyticsActivity;

/**
 * The SDK's analytics activity: it carries the name it was made with.
 */
public class AnalyticsActivity implements IAnalyticsActivity {
    private final String name;

    AnalyticsActivity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
