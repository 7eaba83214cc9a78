// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes.selenium.fluent;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * What a check takes: the window, or an element or frame of the page; whole or as seen; what it ignores.
 */
public class SeleniumCheckSettings {

    private final WebElement target;
    private boolean isFully = false;
    private final List<WebElement> ignoreElements = new ArrayList<>();

    SeleniumCheckSettings(WebElement target) {
        this.target = target;
    }

    public SeleniumCheckSettings fully() {
        isFully = true;
        return this;
    }

    public SeleniumCheckSettings ignore(WebElement element) {
        ignoreElements.add(element);
        return this;
    }

    /**
     * The element or frame checked; null for the window.
     */
    public WebElement getTarget() {
        return target;
    }

    public boolean getIsFully() {
        return isFully;
    }

    public List<WebElement> getIgnoreElements() {
        return ignoreElements;
    }
}
