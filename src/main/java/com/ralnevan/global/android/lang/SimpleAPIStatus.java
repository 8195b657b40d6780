/*
 * Two outcomes; RalnevanImpl's post reports error exactly when it also passes a non-null Error.
 */
package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Outcome of a platform call, as given to its callback.
 */
@PublicAPI
public enum SimpleAPIStatus {
    success,
    error
}
