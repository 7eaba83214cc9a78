// Stand-in for the Eyes SDK enum of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

/**
 * How strictly a checkpoint is compared with its baseline.
 */
public enum MatchLevel {
    /**
     * Fewer constants than the SDK's enum, which also has LAYOUT2.
     */
    NONE, LAYOUT, CONTENT, STRICT, EXACT
}
