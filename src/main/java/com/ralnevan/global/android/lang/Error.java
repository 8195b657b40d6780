/*
 * Immutable code and message pair; toString joins them with a space, so code 404 with "not found"
 * prints as "404 not found".
 */
package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * What a failed platform call reports: the server's message and the HTTP status code, 0 when no
 * answer came.
 */
@PublicAPI
public class Error {
    private final int code;
    private final String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
