// Stand-in for the Eyes SDK enum of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes.selenium;

/**
 * How a full page is stitched: by scrolling the window, or by moving the document with CSS.
 */
public enum StitchMode {
    SCROLL, CSS
}
