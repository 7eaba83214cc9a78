// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

/**
 * Prints log messages to stdout; verbose ones only when made verbose.
 */
public class StdoutLogHandler implements LogHandler {

    private final boolean isVerbose;

    public StdoutLogHandler(boolean isVerbose) {
        this.isVerbose = isVerbose;
    }

    @Override
    public void open() {
    }

    @Override
    public void onMessage(boolean verbose, String message) {
        if (!verbose || isVerbose) {
            System.out.println("[Eyes] " + message);
        }
    }

    @Override
    public void close() {
    }
}
