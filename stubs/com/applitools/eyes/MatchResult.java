// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

public class MatchResult {

    private final boolean asExpected;

    public MatchResult(boolean asExpected) {
        this.asExpected = asExpected;
    }

    public boolean getAsExpected() {
        return asExpected;
    }
}
