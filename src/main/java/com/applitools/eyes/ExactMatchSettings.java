package com.applitools.eyes;

/**
 * Container for settings to configure matching the captured data with the baseline image.
 */
public class ExactMatchSettings {

    /**
     * Settings default to zero until set, since nothing else initializes them.
     */
    private int minDiffIntensity;
    private int minDiffWidth;
    private int minDiffHeight;
    private float matchThreshold;

    /**
     *
     * @return The minimal color intensity threshold under which differences will be ignored
     * (the value is relative to the total color scale).
     */
    public int getMinDiffIntensity() {
        return minDiffIntensity;
    }

    /**
     * Sets the minimal color intensity threshold under which differences will be ignored
     * (the value is relative to the total color scale).
     *
     * @param minDiffIntensity Color intensity threshold.
     */
    public void setMinDiffIntensity(int minDiffIntensity) {
        this.minDiffIntensity = minDiffIntensity;
    }

    /**
     *
     * @return The minimal width of a difference to report, in pixels.
     */
    public int getMinDiffWidth() {
        return minDiffWidth;
    }

    /**
     *
     * @param minDiffWidth Sets the minimal width of a difference to report, in pixels.
     */
    public void setMinDiffWidth(int minDiffWidth) {
        this.minDiffWidth = minDiffWidth;
    }

    /**
     *
     * @return The minimal height of a difference to report, in pixels.
     */
    public int getMinDiffHeight() {
        return minDiffHeight;
    }

    /**
     *
     * @param minDiffHeight Sets the minimal height of a difference to report, in pixels.
     */
    public void setMinDiffHeight(int minDiffHeight) {
        this.minDiffHeight = minDiffHeight;
    }

    /**
     *
     * @return The threshold above which two images are considered to match, in percentage.
     * The value 1 (one) means exact match.
     */
    public float getMatchThreshold() {
        return matchThreshold;
    }

    /**
     * Sets The threshold above which two images are considered to match, in percentage.
     * The value 1 (one) means exact match.
     *
     * @param matchThreshold Threshold of the match.
     */
    public void setMatchThreshold(float matchThreshold) {
        this.matchThreshold = matchThreshold;
    }

    /**
     * Formats all four settings, e.g. "[min diff intensity: 0, min diff width 0, min diff height
     * 0, match threshold: 0.000000]" for defaults; width and height lack a colon after their
     * label.
     */
    @Override
    public String toString() {
        return String.format("[min diff intensity: %d, min diff width %d, min diff height %d, " +
                "match threshold: %f]", minDiffIntensity, minDiffWidth, minDiffHeight,
                matchThreshold);
    }
}
