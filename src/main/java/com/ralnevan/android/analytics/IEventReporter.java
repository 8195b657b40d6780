/*
 * Only holds the checked exception that event reporting declares; RalnevanImpl.initialize lists it
 * among its throws.
 */
package com.ralnevan.android.analytics;

/**
 * Reports analytics events.
 */
public interface IEventReporter {

    /**
     * Thrown when events can't be reported.
     */
    public static class EventReportException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
