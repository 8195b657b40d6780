package com.ralnevan.annotations.proguard;

/**
 * Marks a type that apps call; ProGuard keeps its names.
 */
public @interface PublicAPI {
}
