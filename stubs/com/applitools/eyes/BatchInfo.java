// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

import java.util.UUID;

/**
 * A batch that tests join; a new one gets a new unique id.
 */
public class BatchInfo {

    private final String name;
    private String id = UUID.randomUUID().toString();

    public BatchInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
