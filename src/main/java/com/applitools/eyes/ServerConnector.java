package com.applitools.eyes;

import java.net.URI;

/**
 * A facade to the Applitools REST API.
 */
public interface ServerConnector {

    /**
     * Sets the API key of your applitools Eyes account.
     *
     * @param value The API key of your applitools Eyes account.
     */
    void setApiKey(String value);

    /**
     *
     * @return The current API key or {@code null} if no key is set.
     */
    String getApiKey();

    /**
     * Sets the current server URL used by the rest client.
     *
     * @param url The URI of the rest server.
     */
    void setServerUrl(URI url);

    /**
     * @return The currently set server URL.
     */
    URI getServerUrl();

    /**
     * Sets the proxy settings to be used by the rest client.
     *
     * @param proxySettings The proxy settings to be used by the rest client.
     *                      If {@code null} then no proxy is set.
     */
    void setProxy(ProxySettings proxySettings);

    /**
     * @return The currently set proxy settings.
     */
    ProxySettings getProxy();

    /**
     * @return The currently set timeout of the rest client.
     */
    int getTimeout();

    /**
     * Starts a new running session in the agent.
     * Based on the given parameters, this running session will either be linked to
     * an existing session, or to a new session in case this is the first test for this
     * app/OS/viewport size.
     *
     * @param runningSessionSettings The settings to use.
     * @return A RunningSession object which represents the current running test.
     */
    RunningSession startSession(SessionStartInfo runningSessionSettings);

    /**
     * Stops the running session.
     *
     * @param runningSession The running session to be stopped.
     * @param isAborted <code>true</code> if the session was aborted, <code>false</code> otherwise.
     * @param save Whether or not the test results should be saved in the server.
     * @return The test results.
     */
    TestResults stopSession(RunningSession runningSession, boolean isAborted, boolean save);

    /**
     * Deletes a test result.
     *
     * @param testResults The test result to delete.
     */
    void deleteSession(TestResults testResults);

    /**
     * Replaced the updated baseline with the existing one (if exists). In case baseline does not exist -
     * the rest client will create a new baseline for the given parameters.
     *
     * @param runningSession The running session to perform match with
     * @param matchWindowData The window data to match.
     * @return The result of the match.
     */
    MatchResult matchWindow(RunningSession runningSession, MatchWindowData matchWindowData);
}
