/*
 * Sends SDK log messages to Android's Log. Each message type maps to a priority and to a rule:
 * either it always prints, or it prints only when ATL logging is switched on. The tag is built
 * from makeAtlTag plus the type name. A single lazily created instance holds the enable flag.
 * Separately, atld writes raw debug lines through Log.w, but only when a compile-time constant
 * allows it.
 */
package com.ralnevan.android.ads.log;

import android.util.Log;

public class AtlLogImpl implements IAtlLogger {
    /**
     * Off by default, so ConfigData, APIEntryPoint, RequestResponseData, GeneralInfo and
     * GeneralDebug messages stay silent until setAtlLoggingEnabled(true) is called on the shared
     * instance.
     */
    private boolean mAtlLoggingEnabled = false;

    /**
     * Because this constant is false, every atld call prints nothing, whatever the enable flag
     * says.
     */
    private static final boolean ATL_DEBUG_OUTPUT = false;

    private static AtlLogImpl mInstance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so the
     * enable flag set through it is seen by every caller of getInstance.
     */
    public static AtlLogImpl getInstance() {
        if (mInstance == null) {
            mInstance = new AtlLogImpl();
        }

        return mInstance;
    }

    private AtlLogImpl() {
    }

    public void setAtlLoggingEnabled(boolean enabled) {
        mAtlLoggingEnabled = enabled;
    }

    public boolean getAtlLoggingEnabled() {
        return mAtlLoggingEnabled;
    }

    @Override
    public void log(MessageType messageType, String tag, String message) {
        // Passes a null throwable, so the Log call writes only the message.
        log(messageType, tag, message, null);
    }

    @Override
    public void atld(String tag, String message) {
        if (ATL_DEBUG_OUTPUT) {
            Log.w("ATLD " + tag, message);
        }
    }

    @Override
    public void log(MessageType messageType, String tag, String message, Throwable tr) {
        boolean allowMessageToBeLogged = false;
        // A type that reaches the default branch keeps allow false and priority 0, so it is not
        // written.
        int messagePriority = 0;

        // Errors, warnings and status messages always log; detail messages only when logging is enabled.
        switch (messageType) {
            case IntegrationStatus:
                allowMessageToBeLogged = true;
                messagePriority = Log.DEBUG;
                break;

            case Event:
                allowMessageToBeLogged = true;
                messagePriority = Log.INFO;
                break;

            case ConfigProblem:
                allowMessageToBeLogged = true;
                messagePriority = Log.ERROR;
                break;

            case ConfigData:
                allowMessageToBeLogged = getAtlLoggingEnabled();
                messagePriority = Log.DEBUG;
                break;

            case IntegrationProblem:
                allowMessageToBeLogged = true;
                messagePriority = Log.ERROR;
                break;

            case APIEntryPoint:
                allowMessageToBeLogged = getAtlLoggingEnabled();
                messagePriority = Log.DEBUG;
                break;

            case IntegrationPoint:
                allowMessageToBeLogged = true;
                messagePriority = Log.DEBUG;
                break;

            case RequestResponseData:
                allowMessageToBeLogged = getAtlLoggingEnabled();
                messagePriority = Log.DEBUG;
                break;

            case RequestResponseError:
                allowMessageToBeLogged = true;
                messagePriority = Log.ERROR;
                break;

            case RequestResponseStatus:
                allowMessageToBeLogged = true;
                messagePriority = Log.INFO;
                break;

            case Header:
                allowMessageToBeLogged = true;
                messagePriority = Log.INFO;
                break;

            case GeneralError:
                allowMessageToBeLogged = true;
                messagePriority = Log.ERROR;
                break;

            case GeneralWarning:
                allowMessageToBeLogged = true;
                messagePriority = Log.WARN;
                break;

            case GeneralInfo:
                allowMessageToBeLogged = getAtlLoggingEnabled();
                messagePriority = Log.INFO;
                break;

            case GeneralDebug:
                allowMessageToBeLogged = getAtlLoggingEnabled();
                messagePriority = Log.DEBUG;
                break;
            default:
                break;
        }

        if (allowMessageToBeLogged) {
            // For example, tag "AtlData" with GeneralWarning gives "ATL AtlData GeneralWarning",
            // and the line is written with Log.w.
            String combinedTag = makeAtlTag(tag) + " " + messageType;
            switch (messagePriority) {
                case Log.VERBOSE: {
                    Log.v(combinedTag, message, tr);
                    break;
                }

                case Log.DEBUG: {
                    Log.d(combinedTag, message, tr);
                    break;
                }

                case Log.INFO: {
                    Log.i(combinedTag, message, tr);
                    break;
                }

                case Log.WARN: {
                    Log.w(combinedTag, message, tr);
                    break;
                }

                case Log.ERROR: {
                    Log.e(combinedTag, message, tr);
                    break;
                }
            }
        }
    }

    /**
     * Adds the "ATL " prefix, so "AtlData" becomes "ATL AtlData"; log then appends the message
     * type to it.
     */
    public static String makeAtlTag(String tag) {
        return "ATL " + tag;
    }
}
