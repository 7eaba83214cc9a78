// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes.selenium;

import com.applitools.eyes.EyesBase;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.Region;
import com.applitools.eyes.selenium.fluent.SeleniumCheckSettings;
import com.applitools.eyes.selenium.fluent.Target;
import com.applitools.eyes.selenium.positioning.ImageRotation;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Eyes for a page in a browser: checkpoints are taken from the driver's screenshots, a full page
 * stitched from viewport shots, and an element, region or frame cut out of the page.
 */
public class Eyes extends EyesBase {

    private static final int VIEWPORT_ATTEMPTS = 3;

    private WebDriver driver;
    private boolean forceFullPageScreenshot = false;
    private StitchMode stitchMode = StitchMode.SCROLL;
    private int stitchOverlap = 50;
    private boolean hideScrollbars = true;
    private int waitBeforeScreenshots = 100;

    public void setForceFullPageScreenshot(boolean forceFullPageScreenshot) {
        this.forceFullPageScreenshot = forceFullPageScreenshot;
    }

    public void setStitchMode(StitchMode stitchMode) {
        this.stitchMode = stitchMode;
    }

    public StitchMode getStitchMode() {
        return stitchMode;
    }

    public void setStitchOverlap(int stitchOverlap) {
        this.stitchOverlap = stitchOverlap;
    }

    public void setHideScrollbars(boolean hideScrollbars) {
        this.hideScrollbars = hideScrollbars;
    }

    public void setWaitBeforeScreenshots(int waitBeforeScreenshots) {
        this.waitBeforeScreenshots = waitBeforeScreenshots;
    }

    public void setRotation(ImageRotation rotation) {
        setRotationDegrees(rotation.getRotation());
    }

    /**
     * Starts a session at the page's viewport size; the browser names the host where it is not set.
     */
    public void open(WebDriver driver, String appName, String testName) {
        // This stub's open returns nothing and goes on using the driver as given, unlike the Eyes
        // SDK's open, which returns a WebDriver that wraps it.
        this.driver = driver;
        if (driver instanceof HasCapabilities) {
            Capabilities capabilities = ((HasCapabilities) driver).getCapabilities();
            hostApp = hostApp != null ? hostApp : capabilities.getBrowserName();
            hostOS = hostOS != null ? hostOS : String.valueOf(capabilities.getPlatform());
        }
        openBase(appName, testName, getViewportSize(driver));
    }

    public void checkWindow(String tag) {
        check(tag, forceFullPageScreenshot ? Target.window().fully() : Target.window());
    }

    public void check(String tag, SeleniumCheckSettings settings) {
        checkBase(tag, getMatchTimeout(), ignoreRegions -> capture(settings, ignoreRegions));
    }

    public void checkRegion(Region region, int matchTimeout, String tag) {
        checkBase(tag, matchTimeout, ignoreRegions -> cut(fullPage(), region));
    }

    public void checkRegion(WebElement element, String tag) {
        check(tag, Target.region(element));
    }

    public void checkFrame(String frameNameOrId, String tag) {
        List<WebElement> frames = driver.findElements(By.name(frameNameOrId));
        if (frames.isEmpty()) {
            frames = driver.findElements(By.id(frameNameOrId));
        }
        if (frames.isEmpty()) {
            throw new NoSuchElementException("No frame named or with the id '" + frameNameOrId + "'");
        }
        check(tag, Target.frame(frames.get(0)));
    }

    /**
     * Sizes the window so that the page inside it gets the size asked for.
     */
    public static void setViewportSize(WebDriver driver, RectangleSize size) {
        RectangleSize current = getViewportSize(driver);
        for (int attempt = 0; attempt < VIEWPORT_ATTEMPTS && !current.toString().equals(size.toString()); attempt++) {
            Dimension window = driver.manage().window().getSize();
            driver.manage().window().setSize(new Dimension(window.getWidth() + size.getWidth() - current.getWidth(),
                    window.getHeight() + size.getHeight() - current.getHeight()));
            current = getViewportSize(driver);
        }
        if (!current.toString().equals(size.toString())) {
            throw new IllegalStateException("Could not set the viewport size to " + size + ": it is " + current);
        }
    }

    public static RectangleSize getViewportSize(WebDriver driver) {
        List<Number> size = (List<Number>) script(driver, "return [window.innerWidth, window.innerHeight];");
        return new RectangleSize(size.get(0).intValue(), size.get(1).intValue());
    }

    private static Object script(WebDriver driver, String script, Object... args) {
        return ((JavascriptExecutor) driver).executeScript(script, args);
    }

    private BufferedImage capture(SeleniumCheckSettings settings, List<Region> ignoreRegions) {
        BufferedImage image;
        Region area;
        if (settings.getTarget() == null && !settings.getIsFully()) {
            image = viewportScreenshot();
            List<Number> scroll = (List<Number>) script(driver, "return [window.scrollX, window.scrollY];");
            area = new Region(scroll.get(0).intValue(), scroll.get(1).intValue(), image.getWidth(), image.getHeight());
        } else {
            image = fullPage();
            area = settings.getTarget() == null ? new Region(0, 0, image.getWidth(), image.getHeight()) : pageRegion(settings.getTarget());
            image = cut(image, area);
        }
        for (WebElement element : settings.getIgnoreElements()) {
            Region region = pageRegion(element);
            ignoreRegions.add(new Region(region.getLeft() - area.getLeft(), region.getTop() - area.getTop(), region.getWidth(), region.getHeight()));
        }
        return image;
    }

    private Region pageRegion(WebElement element) {
        List<Number> rect = (List<Number>) script(driver, "var r = arguments[0].getBoundingClientRect();"
                + "return [r.left + window.scrollX, r.top + window.scrollY, r.width, r.height];", element);
        return new Region((int) Math.round(rect.get(0).doubleValue()), (int) Math.round(rect.get(1).doubleValue()),
                (int) Math.round(rect.get(2).doubleValue()), (int) Math.round(rect.get(3).doubleValue()));
    }

    private static BufferedImage cut(BufferedImage image, Region region) {
        int left = Math.max(0, region.getLeft());
        int top = Math.max(0, region.getTop());
        int right = Math.min(image.getWidth(), region.getLeft() + region.getWidth());
        int bottom = Math.min(image.getHeight(), region.getTop() + region.getHeight());
        if (right <= left || bottom <= top) {
            throw new IllegalStateException("The region " + region.toJSON() + " is outside the page");
        }
        return image.getSubimage(left, top, right - left, bottom - top);
    }

    /**
     * A screenshot of the viewport, in the page's CSS pixels.
     */
    private BufferedImage viewportScreenshot() {
        try {
            Thread.sleep(waitBeforeScreenshots);
            byte[] png = ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
            BufferedImage shot = ImageIO.read(new ByteArrayInputStream(png));
            int width = getViewportSize(driver).getWidth();
            return shot.getWidth() == width ? shot : scale(shot, (double) width / shot.getWidth());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stitches the whole page from viewport shots, each overlapping the one above by the stitch
     * overlap, then puts the page back as it was.
     */
    private BufferedImage fullPage() {
        List<Object> state = (List<Object>) script(driver, "var d = document.documentElement;"
                + "return [window.scrollX, window.scrollY, d.style.overflow, d.style.transform];");
        if (hideScrollbars) {
            script(driver, "document.documentElement.style.overflow = 'hidden';");
        }
        try {
            List<Number> page = (List<Number>) script(driver, "var d = document.documentElement, b = document.body || d;"
                    + "return [Math.max(d.scrollWidth, b.scrollWidth), Math.max(d.scrollHeight, b.scrollHeight)];");
            RectangleSize viewport = getViewportSize(driver);
            int width = Math.max(page.get(0).intValue(), viewport.getWidth());
            int height = Math.max(page.get(1).intValue(), viewport.getHeight());
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            int stepDown = Math.max(1, viewport.getHeight() - stitchOverlap);
            for (int y = 0; ; y += stepDown) {
                int top = Math.min(y, height - viewport.getHeight());
                for (int x = 0; ; x += viewport.getWidth()) {
                    int left = Math.min(x, width - viewport.getWidth());
                    int[] at = moveTo(left, top);
                    graphics.drawImage(viewportScreenshot(), at[0], at[1], null);
                    if (left + viewport.getWidth() >= width) {
                        break;
                    }
                }
                if (top + viewport.getHeight() >= height) {
                    break;
                }
            }
            graphics.dispose();
            return image;
        } finally {
            script(driver, "var d = document.documentElement; d.style.overflow = arguments[2]; d.style.transform = arguments[3];"
                    + "window.scrollTo(arguments[0], arguments[1]);", state.toArray());
        }
    }

    /**
     * Brings the part of the page at (left, top) into the viewport; gives where it really is.
     */
    private int[] moveTo(int left, int top) {
        if (stitchMode == StitchMode.CSS) {
            script(driver, "window.scrollTo(0, 0);"
                    + "document.documentElement.style.transform = 'translate(' + (-arguments[0]) + 'px, ' + (-arguments[1]) + 'px)';", left, top);
            return new int[]{left, top};
        }
        List<Number> at = (List<Number>) script(driver, "window.scrollTo(arguments[0], arguments[1]);"
                + "return [window.scrollX, window.scrollY];", left, top);
        return new int[]{at.get(0).intValue(), at.get(1).intValue()};
    }
}
