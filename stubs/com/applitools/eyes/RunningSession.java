// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

import org.json.JSONObject;

/**
 * A session the service has started.
 */
public class RunningSession {

    private final String id;
    private final boolean isNew;

    public RunningSession(JSONObject session) {
        this.id = session.getString("id");
        this.isNew = session.getBoolean("isNew");
    }

    public String getId() {
        return id;
    }

    /**
     * True when the session has no baseline yet.
     */
    public boolean getIsNew() {
        return isNew;
    }
}
