// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a session is started with; app, test, viewport, environment and branch pick its baseline.
 */
public class SessionStartInfo {

    private final JSONObject startInfo;

    public SessionStartInfo(String agentId, String appName, String testName, BatchInfo batch, RectangleSize viewport,
                            String hostOS, String hostApp, String baselineEnvName, String branchName,
                            String parentBranchName, Map<String, String> properties) {
        JSONArray propertiesArray = new JSONArray();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            propertiesArray.put(new JSONObject().put("name", property.getKey()).put("value", property.getValue()));
        }
        startInfo = new JSONObject()
                .put("agentId", agentId).put("appName", appName).put("testName", testName)
                .put("batch", new JSONObject().put("id", batch.getId()).put("name", batch.getName()))
                .put("viewport", new JSONObject().put("width", viewport.getWidth()).put("height", viewport.getHeight()))
                .put("hostOS", hostOS).put("hostApp", hostApp).put("baselineEnvName", baselineEnvName)
                .put("branchName", branchName).put("parentBranchName", parentBranchName)
                .put("properties", propertiesArray);
    }

    public JSONObject toJSON() {
        return startInfo;
    }
}
