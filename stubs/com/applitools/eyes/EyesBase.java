// Stand-in for the Eyes SDK's common base of both Eyes classes, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The settings both Eyes classes share, and the session flow: open, checkpoints, close or abort.
 */
public abstract class EyesBase {

    private static final int DEFAULT_MATCH_TIMEOUT = 2000;
    private static final int MATCH_RETRY_INTERVAL = 500;

    /**
     * Takes a checkpoint image and adds the regions of it that the match ignores.
     */
    protected interface Capture {
        BufferedImage take(List<Region> ignoreRegions);
    }

    private final ServerConnector serverConnector = new RestServerConnector();
    private LogHandler logHandler = null;
    private String agentId;
    private MatchLevel matchLevel = MatchLevel.STRICT;
    protected String hostOS;
    protected String hostApp;
    private String baselineEnvName;
    private String branchName;
    private String parentBranchName;
    private int matchTimeout = DEFAULT_MATCH_TIMEOUT;
    private FixedCutProvider imageCut;
    private double scaleRatio = 1;
    private int rotationDegrees = 0;
    private boolean ignoreCaret = true;
    private boolean saveFailedTests = false;
    private boolean saveNewTests = true;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private BatchInfo batch;
    private RunningSession runningSession;

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setApiKey(String apiKey) {
        serverConnector.setApiKey(apiKey);
    }

    public void setLogHandler(LogHandler logHandler) {
        this.logHandler = logHandler;
        logHandler.open();
    }

    public void setProxy(ProxySettings proxySettings) {
        serverConnector.setProxy(proxySettings);
    }

    public void setServerUrl(URI serverUrl) {
        serverConnector.setServerUrl(serverUrl);
    }

    public void setMatchLevel(MatchLevel matchLevel) {
        this.matchLevel = matchLevel;
    }

    public void setHostOS(String hostOS) {
        this.hostOS = hostOS;
    }

    public void setHostApp(String hostApp) {
        this.hostApp = hostApp;
    }

    public void setBaselineEnvName(String baselineEnvName) {
        this.baselineEnvName = baselineEnvName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public void setParentBranchName(String parentBranchName) {
        this.parentBranchName = parentBranchName;
    }

    /**
     * In milliseconds: how long a mismatching checkpoint is taken again before it is reported.
     */
    public void setMatchTimeout(int matchTimeout) {
        this.matchTimeout = matchTimeout;
    }

    protected int getMatchTimeout() {
        return matchTimeout;
    }

    public void setImageCut(FixedCutProvider imageCut) {
        this.imageCut = imageCut;
    }

    public void setScaleRatio(double scaleRatio) {
        this.scaleRatio = scaleRatio;
    }

    protected void setRotationDegrees(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    public void setIgnoreCaret(boolean ignoreCaret) {
        this.ignoreCaret = ignoreCaret;
    }

    public void setSaveFailedTests(boolean saveFailedTests) {
        this.saveFailedTests = saveFailedTests;
    }

    public void setSaveNewTests(boolean saveNewTests) {
        this.saveNewTests = saveNewTests;
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setBatch(BatchInfo batch) {
        this.batch = batch;
    }

    public boolean getIsOpen() {
        return runningSession != null;
    }

    protected void openBase(String appName, String testName, RectangleSize viewport) {
        runningSession = serverConnector.startSession(new SessionStartInfo(agentId, appName, testName, batch, viewport,
                hostOS, hostApp, baselineEnvName, branchName, parentBranchName, properties));
        log(false, "Started '" + testName + "' of '" + appName + "' at " + viewport + (runningSession.getIsNew() ? " (new test)" : ""));
    }

    /**
     * Sends the checkpoint; while it mismatches and the timeout has not run out, takes it again every
     * half second without keeping it, then sends it a last time to be kept whatever it shows.
     */
    protected void checkBase(String tag, int timeout, Capture capture) {
        if (!getIsOpen()) {
            throw new IllegalStateException("Eyes are not open");
        }
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            if (match(tag, capture, true)) {
                return;
            }
            try {
                Thread.sleep(MATCH_RETRY_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        match(tag, capture, false);
    }

    private boolean match(String tag, Capture capture, boolean ignoreMismatch) {
        List<Region> ignoreRegions = new ArrayList<>();
        BufferedImage image = capture.take(ignoreRegions);
        if (imageCut != null) {
            image = imageCut.cut(image);
            ignoreRegions.replaceAll(imageCut::cut);
        }
        if (scaleRatio != 1) {
            image = scale(image, scaleRatio);
            ignoreRegions.replaceAll(r -> new Region((int) (r.getLeft() * scaleRatio), (int) (r.getTop() * scaleRatio),
                    (int) Math.ceil(r.getWidth() * scaleRatio), (int) Math.ceil(r.getHeight() * scaleRatio)));
        }
        for (int turns = Math.floorMod(Math.round(rotationDegrees / 90f), 4); turns > 0; turns--) {
            image = rotateClockwise(image, ignoreRegions);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MatchWindowData data = new MatchWindowData(tag, png.toByteArray(), ignoreMismatch, matchLevel, ignoreCaret, ignoreRegions);
        boolean asExpected = serverConnector.matchWindow(runningSession, data).getAsExpected();
        log(true, "Checkpoint '" + tag + "' " + (asExpected ? "matched" : "did not match") + (!asExpected && ignoreMismatch ? ", taking it again" : ""));
        return asExpected;
    }

    protected static BufferedImage scale(BufferedImage image, double ratio) {
        BufferedImage scaled = new BufferedImage((int) Math.round(image.getWidth() * ratio),
                (int) Math.round(image.getHeight() * ratio), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        graphics.dispose();
        return scaled;
    }

    private static BufferedImage rotateClockwise(BufferedImage image, List<Region> regions) {
        int height = image.getHeight();
        BufferedImage rotated = new BufferedImage(height, image.getWidth(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                rotated.setRGB(height - 1 - y, x, image.getRGB(x, y));
            }
        }
        regions.replaceAll(r -> new Region(height - r.getTop() - r.getHeight(), r.getLeft(), r.getHeight(), r.getWidth()));
        return rotated;
    }

    /**
     * Ends the session; the baseline is updated by a new test when new tests are saved, else when
     * failed tests are.
     */
    public TestResults close(boolean throwEx) {
        if (!getIsOpen()) {
            throw new IllegalStateException("Eyes are not open");
        }
        RunningSession session = runningSession;
        runningSession = null;
        TestResults results = serverConnector.stopSession(session, false, session.getIsNew() ? saveNewTests : saveFailedTests);
        log(false, "Test " + results);
        // Any status other than Passed ends here in an IllegalStateException, where the Eyes SDK
        // throws exception types of its own.
        if (throwEx && !results.getStatus().equals("Passed")) {
            throw new IllegalStateException("Test " + results);
        }
        return results;
    }

    public void abortIfNotClosed() {
        if (getIsOpen()) {
            RunningSession session = runningSession;
            runningSession = null;
            log(false, "Test aborted: " + serverConnector.stopSession(session, true, false));
        }
    }

    protected void log(boolean isVerbose, String message) {
        if (logHandler != null) {
            logHandler.onMessage(isVerbose, message);
        }
    }
}
