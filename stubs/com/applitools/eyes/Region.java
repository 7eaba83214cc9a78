// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

import org.json.JSONObject;

/**
 * A rectangle in image coordinates.
 */
public class Region {

    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public Region(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("left", left).put("top", top).put("width", width).put("height", height);
    }
}
