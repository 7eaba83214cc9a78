// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One checkpoint image to be compared with its baseline step.
 */
public class MatchWindowData {

    private final JSONObject data;

    public MatchWindowData(String tag, byte[] png, boolean ignoreMismatch, MatchLevel matchLevel, boolean ignoreCaret,
                           List<Region> ignoreRegions) {
        JSONArray ignore = new JSONArray();
        for (Region region : ignoreRegions) {
            ignore.put(region.toJSON());
        }
        data = new JSONObject().put("tag", tag).put("image", Base64.getEncoder().encodeToString(png))
                .put("ignoreMismatch", ignoreMismatch).put("matchLevel", matchLevel.name())
                .put("ignoreCaret", ignoreCaret).put("ignore", ignore);
    }

    public JSONObject toJSON() {
        return data;
    }
}
