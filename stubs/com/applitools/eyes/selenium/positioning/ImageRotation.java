// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes.selenium.positioning;

/**
 * Turns each screenshot clockwise by a number of degrees (a multiple of 90).
 */
public class ImageRotation {

    private final int rotation;

    public ImageRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }
}
