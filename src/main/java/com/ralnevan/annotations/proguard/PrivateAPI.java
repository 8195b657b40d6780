package com.ralnevan.annotations.proguard;

/**
 * Marks a type that only the platform's own code calls; ProGuard keeps its names.
 */
public @interface PrivateAPI {
}
