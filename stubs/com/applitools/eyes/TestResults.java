// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

import org.json.JSONObject;

/**
 * The outcome of a test as the service gave it when the session ended.
 */
public class TestResults {

    private final JSONObject results;
    private final ServerConnector serverConnector;

    public TestResults(JSONObject results, ServerConnector serverConnector) {
        this.results = results;
        this.serverConnector = serverConnector;
    }

    public String getId() {
        return results.getString("id");
    }

    public String getBatchId() {
        return results.getString("batchId");
    }

    public String getStatus() {
        // This stub gives a plain string; the SDK returns a TestResultsStatus enum.
        return results.getString("status");
    }

    public String getUrl() {
        return results.getString("url");
    }

    /**
     * Deletes this result from the service.
     */
    public void delete() {
        serverConnector.deleteSession(this);
    }

    @Override
    public String toString() {
        return "'" + results.getString("name") + "' of '" + results.getString("appName") + "': " + getStatus()
                + (results.getBoolean("isNew") ? " (new)" : "") + ", steps: " + results.getInt("steps")
                + ", matches: " + results.getInt("matches") + ", mismatches: " + results.getInt("mismatches")
                + ", missing: " + results.getInt("missing") + ", " + getUrl();
    }
}
