/*
 * Declares one hook for reporters to act on an app launch, given the app context and the launch's
 * AtlData.
 */
package com.ralnevan.android.ads.reporter;

import android.content.Context;

import com.ralnevan.android.ads.AtlData;

/**
 * A reporter that the app calls once on each launch.
 */
public interface ILaunchReporter {
    public void onAppLaunch(Context context, AtlData atlData);
}
