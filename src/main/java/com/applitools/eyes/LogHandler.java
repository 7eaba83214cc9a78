package com.applitools.eyes;

/**
 * Receives log output between open and close; onMessage is the only method for writing, with a
 * verbose flag to filter on.
 */
public interface LogHandler {
    /**
     * Called when the log handler is opened and we have log messages that can be written.
     */
    void open();

    /**
     * Callback a writer can use for writing messages.
     *
     * @param isVerbose Flag whether this is a verbose log message.
     * @param message   The message to write.
     */
    void onMessage(boolean isVerbose, String message);

    /**
     * Called when the log handler is closed and will no longer be used. This is a chance to perform
     * any clean-up work.
     */
    void close();
}
