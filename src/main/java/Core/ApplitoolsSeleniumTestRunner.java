/*
 * Runs one visual test as a Runnable. Each attempt builds a Selenium Eyes instance with batch
 * settings and starts a browser through the DriverConfigurator taken from the run configuration.
 * It then hands every child of a private copy of the test's XML node to an ActionsHandler, closes
 * Eyes and processes the results. Result handling can publish the result URL into the process
 * environment and download baseline, current, diff and JSON artifacts to locations listed in the
 * TestRunConfiguration. TestUtils is given this runner, so its local variables, split indexes and
 * attempt count are reachable from the step code.
 */
package Core;

import Actions.ActionsHandler;

import Logs.ApplitoolsSimpleTestRunnerLogger;

import Utils.ASTRApplitoolsTestResultsHandler;
import Utils.ASTRConsts;
import Utils.BatchesHandler;
import Utils.TestUtils;

import com.applitools.eyes.BatchInfo;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.TestResults;
import com.applitools.eyes.selenium.Eyes;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.openqa.selenium.WebDriver;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplitoolsSeleniumTestRunner implements Runnable{

    private String batchName;
    private String appName;
    private String testName;
    /**
     * Deep copy of the test's XML node; its children are the steps replayed on every attempt.
     */
    private Node executeNode;
    private EyesConfigurator eyesConfigurator;
    private DriverConfigurator driverConfigurator;
    private TestRunConfiguration testRunConfiguration;
    /**
     * When non-null, this id wins over every other batch id, including APPLITOOLS_BATCH_ID.
     */
    private String userSpecifiedBatchId;
    /**
     * Per-runner variables, exposed to step code through getLocalVariables and addLocalVariable.
     */
    private HashMap<String, String> localVariables;
    /**
     * Stays null until addSmartSplitIndex is first called; run() treats null and empty
     * differently.
     */
    private LinkedList<Integer> smartSplitIndexes;
    /**
     * Attempts left; run() lowers it by one after each attempt.
     */
    private int maxAttempts = 1;

    public ApplitoolsSeleniumTestRunner(TestRunConfiguration runConfiguration, String batchName, String batchId, String appName, String testName, Node executeNode, HashMap<String, String> testProperties) throws Exception {

        this.batchName = batchName;
        this.userSpecifiedBatchId = batchId;
        this.appName = appName;
        this.testName = testName;
        // cloneNode(true) copies the whole subtree, so later changes to the source document do not
        // reach this runner's steps.
        this.executeNode = executeNode.cloneNode(true);

        // Each runner builds its own EyesConfigurator from the configured Applitools file plus
        // this test's properties.
        this.eyesConfigurator = new EyesConfigurator(runConfiguration.getApplitoolsConfigFile(), testProperties);
        this.driverConfigurator = runConfiguration.getDriverConfigurator();
        this.testRunConfiguration = runConfiguration;
        this.localVariables = new HashMap<>();
    }

    @Override
    public void run() {

        // Keeps going while attempts remain and either no split list exists yet or the list is
        // non-empty. Once the list has been created but is empty, the loop stops even with
        // attempts left. Example: with the default of 1 and no split indexes, one pass is made,
        // unless maxAttempts is changed during it.
        while((maxAttempts > 0 && smartSplitIndexes != null && !smartSplitIndexes.isEmpty()) ||
                (smartSplitIndexes == null && maxAttempts > 0)) {

            Eyes eyes = null;
            try {
                eyes = generateSeleniumEyesInstance();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                ApplitoolsSimpleTestRunnerLogger.getInstance().log(ExceptionUtils.getStackTrace(e));
                // Without Eyes the attempt cannot run.
                maxAttempts--;
                continue;
            }
            ApplitoolsSimpleTestRunnerLogger.getInstance().log(eyesConfigurator.toString());

            try {
                executeTest(eyes);
            } catch (Exception e) {
                e.printStackTrace();
                ApplitoolsSimpleTestRunnerLogger.getInstance().log(ExceptionUtils.getStackTrace(e));
            }

            maxAttempts--;
        }
    }

    /**
     * Each call creates a fresh Eyes from the configurator and attaches the batch chosen by
     * getBatchInfo.
     */
    public Eyes generateSeleniumEyesInstance() throws URISyntaxException {

        Eyes eyes = eyesConfigurator.createSeleniumEyes();
        eyes.setBatch(getBatchInfo());
        return eyes;
    }

    /**
     * Same batch handling as the Selenium variant, for the images flavour of Eyes.
     */
    public com.applitools.eyes.images.Eyes generateImagesEyesInstance() throws URISyntaxException {

        com.applitools.eyes.images.Eyes eyes = eyesConfigurator.createImagesEyes();
        eyes.setBatch(getBatchInfo());
        return eyes;
    }

    /**
     * Chooses the batch name first, then the id. Example: batchName null, JOB_NAME=nightly,
     * APPLITOOLS_BATCH_ID=42 gives BatchInfo("nightly") with id 42; with a user batch id "abc" the
     * id becomes "abc".
     */
    private BatchInfo getBatchInfo() {

        BatchInfo batchInfo = null;

        String ciBatchId = System.getenv("APPLITOOLS_BATCH_ID");
        String jenkinsBatchName = System.getenv("JOB_NAME");
        String teamcityBatchName = System.getenv("APPLITOOLS_BATCH_NAME");

        // An explicit batch name wins. The Jenkins or TeamCity name is used only when a CI batch
        // id is also set, and the test name is the last fallback.
        if(batchName != null){
            batchInfo = BatchesHandler.getInstance().getBatch(batchName);
        }
        else if(jenkinsBatchName != null && ciBatchId != null){
            batchInfo = new BatchInfo(jenkinsBatchName);
        }
        else if(teamcityBatchName != null && ciBatchId != null){
            batchInfo = new BatchInfo(teamcityBatchName);
        }
        else{
            batchInfo = new BatchInfo(testName);
        }

        // A CI id is applied even to a named batch, and the user id applied next overrides it.
        if(ciBatchId != null){
            batchInfo.setId(ciBatchId);
        }

        if(userSpecifiedBatchId != null){
            batchInfo.setId(userSpecifiedBatchId);
        }

        return batchInfo;

    }

    private void executeTest(Eyes eyes) throws Exception {


        // A null driver is thrown before the try below starts, so the finally block that quits the
        // browser is not reached.
        WebDriver driver = driverConfigurator.createDriver();

        if(driver == null){
            throw new NullPointerException("Could not instantiate webdriver at line");
        }

        try {

            // The viewport is sized before any step runs, so every check sees the same size.
            if(testRunConfiguration.getViewPort() != null){
                Eyes.setViewportSize(driver, testRunConfiguration.getViewPort().getRectangleSize());
            }

            NodeList testNodeChildren = executeNode.getChildNodes();

            TestUtils testUtils = new TestUtils(eyes, driver, this);
            ActionsHandler actionHandler = new ActionsHandler(testUtils, testRunConfiguration.getLables());

            // Every child node, text and comment nodes included, is passed in document order;
            // filtering is left to the handler.
            for (int temp = 0; temp < testNodeChildren.getLength(); temp++) {
                Node nNode = testNodeChildren.item(temp);
                actionHandler.handle(nNode);
            }
            // Reached only if every step returned normally; otherwise the finally block aborts the
            // still-open Eyes test.
            closeEyes(eyes);
        } finally {

            // Close the browser
            try {
                eyes.abortIfNotClosed();
            } finally {
                // The browser is quit whether the test passed, failed or threw, and also when
                // aborting the Eyes throws.
                driver.quit();
            }


        }
    }

    /**
     * close(false) returns the results without throwing on visual differences; null is returned
     * and nothing is processed when Eyes is not open.
     */
    public TestResults closeEyes(Eyes eyes) throws Exception, IOException, InterruptedException, JSONException {

        TestResults testResults = null;

        if(eyes.getIsOpen()){
            testResults = eyes.close(false);
            handleTestResults(testResults);
        }

        return testResults;
    }

    /**
     * Images variant of the same close-then-handle path; the results are not returned.
     */
    public void closeEyes(com.applitools.eyes.images.Eyes eyes) throws Exception, IOException, InterruptedException, JSONException {

        if(eyes.getIsOpen()){
            TestResults testResults = eyes.close(false);
            handleTestResults(testResults);
        }
    }

    /**
     * Static, so numbering continues across all runners and attempts in the process, and atomic,
     * so parallel runners never take the same index. Example: two reports give json1-... and json2-....
     */
    private static final AtomicInteger jsonDownloadIndex = new AtomicInteger(1);
    /**
     * Runs after every successful close. It can publish the result URL, then downloads baselines,
     * currents, diffs and JSON reports, each to every configured location, in that order.
     */
    private void handleTestResults(TestResults testResults) throws Exception, IOException, InterruptedException, JSONException {
        // Publishes the result URL into this process's environment map, not the operating
        // system's. The job's consequent script is started with that map.
        if(ASTRConsts.KEEP_ENVS){
            HashMap<String, String> myMap = new HashMap<String, String>();
            myMap.put("RESULT_URL", testResults.getUrl());
            setEnv(myMap);
        }

        if(testRunConfiguration.hasDownloadRequests()){
            String viewkey = eyesConfigurator.getViewKey();
            // One handler, authorised with the view key, serves all downloads for this result.
            ASTRApplitoolsTestResultsHandler testResultsHandler = new ASTRApplitoolsTestResultsHandler(testResults, viewkey);

            for(String location: testRunConfiguration.getDownloadBaselinesLocations()){
                testResultsHandler.downloadBaselineImages(location);
            }

            for(String location: testRunConfiguration.getDownloadCurrentsLocations()){
                testResultsHandler.downloadCurrentImages(location);
            }

            for(String location: testRunConfiguration.getDownloadDiffsLocations()){
                testResultsHandler.downloadDiffs(location);
            }

            for (Map.Entry<String,String> report : testRunConfiguration.getJsonReportsRequest().entrySet()) {

                // File name form: json<index>-<report key>(<viewport>), with (null) when no viewport is set.
                testResultsHandler.downloadJsonResult(report.getValue(), "json" + jsonDownloadIndex.getAndIncrement() + "-" + report.getKey() + "(" + testRunConfiguration.getViewPort() + ")");
            }
        }
    }

    public String getBatchName() {
        return batchName;
    }

    public String getAppName() {
        return appName;
    }

    public String getTestName() {
        return testName;
    }

    /**
     * Needs a configured viewport: getViewPort() is dereferenced here without the null check used
     * in executeTest.
     */
    public RectangleSize getViewportSize() {
        return testRunConfiguration.getViewPort().getRectangleSize();
    }

    /**
     * Adds the given entries to the live environment map through reflection. The first path covers
     * the JDK that keeps both a plain and a case-insensitive map, writing to each; the catch
     * covers the other layout.
     */
    private static void setEnv(HashMap<String, String> newenv) throws Exception {
        try {
            Class<?> processEnvironmentClass = Class.forName("java.lang.ProcessEnvironment");
            Field theEnvironmentField = processEnvironmentClass.getDeclaredField("theEnvironment");
            theEnvironmentField.setAccessible(true);
            // Looked up before any change: only where this field exists does theEnvironment hold
            // plain strings.
            Field theCaseInsensitiveEnvironmentField = processEnvironmentClass.getDeclaredField("theCaseInsensitiveEnvironment");
            HashMap<String, String> env = (HashMap<String, String>) theEnvironmentField.get(null);
            env.putAll(newenv);
            theCaseInsensitiveEnvironmentField.setAccessible(true);
            HashMap<String, String> cienv = (HashMap<String, String>) theCaseInsensitiveEnvironmentField.get(null);
            // Both maps get the entries so lookups through either one see them.
            cienv.putAll(newenv);
        } catch (NoSuchFieldException e) {
            // On other platforms the values go through the map behind System.getenv(), which
            // converts them for the environment.
            Field backingMapField = System.getenv().getClass().getDeclaredField("m");
            backingMapField.setAccessible(true);
            ((Map<String, String>) backingMapField.get(System.getenv())).putAll(newenv);
        }
    }

    /**
     * Returns the live map, so changes made by callers are visible to this runner.
     */
    public HashMap<String, String> getLocalVariables() {
        return localVariables;
    }

    public void addLocalVariable(String key, String value) {
        localVariables.put(key, value);
    }

    /**
     * Creates the list on first use, which switches run() to the rule that also needs a non-empty
     * list.
     */
    public void addSmartSplitIndex(int i){

        if(smartSplitIndexes == null) this.smartSplitIndexes = new LinkedList<>();

        smartSplitIndexes.add(i);
    }

    public LinkedList<Integer> getSmartSplitIndexes() {
        return smartSplitIndexes;
    }


    /**
     * Overrides the default single attempt; a value of 0 or less makes run() skip all attempts.
     */
    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }
}
