/*
 * Checked exception carrying only a message; RalnevanImpl.initialize throws it and names the first
 * null or empty argument.
 */
package com.ralnevan.global.android.social.util;

/**
 * Thrown when a call is given a null or empty parameter.
 */
public class InvalidParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }
}
