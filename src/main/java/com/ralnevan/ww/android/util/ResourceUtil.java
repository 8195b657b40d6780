/*
 * Static helper that finds a bool resource's id by name in the app's own package at run time,
 * through Resources.getIdentifier.
 */
package com.ralnevan.ww.android.util;

import android.content.Context;

/**
 * Looks up the app's own resources by name.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * @return the id of the named bool resource in the app's package, 0 when there is none.
     */
    public static int getBoolResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "bool", context.getPackageName());
    }
}
