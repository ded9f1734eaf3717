/*
 * Contract for objects filled in from a parsed JSON object.
 */
package com.bravonex.baselib.resources;

import org.json.JSONObject;

public interface JsonInitializable {
    void parseJson(JSONObject json, boolean fetched, boolean inTrial, int index);
}
