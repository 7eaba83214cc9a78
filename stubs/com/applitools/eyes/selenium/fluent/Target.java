// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes.selenium.fluent;

import org.openqa.selenium.WebElement;

public class Target {

    public static SeleniumCheckSettings window() {
        return new SeleniumCheckSettings(null);
    }

    public static SeleniumCheckSettings region(WebElement element) {
        return new SeleniumCheckSettings(element);
    }

    /**
     * The SDK switches into the frame and checks its content, but this stub builds the same
     * settings as region.
     */
    public static SeleniumCheckSettings frame(WebElement frame) {
        return new SeleniumCheckSettings(frame);
    }
}
