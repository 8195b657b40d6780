/*
 * Declares the logging calls of the ads SDK: each message has a MessageType, which per the enum's
 * own comment decides whether it reaches the log, plus a tag and text, and optionally a Throwable.
 */
package com.ralnevan.android.ads.log;

/**
 * Logger of the ads SDK; AtlLogImpl decides per message type what reaches the Android log.
 */
public interface IAtlLogger {

    /**
     * Errors, warnings and status types always log; detail types only when logging is enabled.
     */
    public enum MessageType {
        IntegrationStatus,
        Event,
        ConfigProblem,
        ConfigData,
        IntegrationProblem,
        APIEntryPoint,
        IntegrationPoint,
        RequestResponseData,
        RequestResponseError,
        RequestResponseStatus,
        Header,
        GeneralError,
        GeneralWarning,
        GeneralInfo,
        GeneralDebug
    }

    public void log(MessageType messageType, String tag, String message);

    /**
     * Same as the three-argument form, with a Throwable logged along with the message.
     */
    public void log(MessageType messageType, String tag, String message, Throwable tr);

    /**
     * Debug output of the SDK itself.
     */
    public void atld(String tag, String message);
}
