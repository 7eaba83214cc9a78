// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

import java.awt.image.BufferedImage;

/**
 * Cuts fixed numbers of pixels off the sides of each screenshot.
 */
public class FixedCutProvider {

    private final int header;
    private final int footer;
    private final int left;
    private final int right;

    public FixedCutProvider(int header, int footer, int left, int right) {
        this.header = header;
        this.footer = footer;
        this.left = left;
        this.right = right;
    }

    public BufferedImage cut(BufferedImage image) {
        return image.getSubimage(left, header, image.getWidth() - left - right, image.getHeight() - header - footer);
    }

    /**
     * Moves a region of the uncut image into the cut one.
     */
    public Region cut(Region region) {
        return new Region(region.getLeft() - left, region.getTop() - header, region.getWidth(), region.getHeight());
    }
}
