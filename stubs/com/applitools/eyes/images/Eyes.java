// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes.images;

import com.applitools.eyes.EyesBase;
import com.applitools.eyes.RectangleSize;

import java.awt.image.BufferedImage;

/**
 * Eyes for images the caller already has.
 */
public class Eyes extends EyesBase {

    public void open(String appName, String testName, RectangleSize viewportSize) {
        openBase(appName, testName, viewportSize);
    }

    public void checkImage(BufferedImage image) {
        // This stub returns nothing; the SDK's checkImage returns whether the image matched.
        checkBase("", getMatchTimeout(), ignoreRegions -> image);
    }
}
