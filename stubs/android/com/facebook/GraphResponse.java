// Stand-in for the Facebook SDK's GraphResponse (sign-in service's profile requests): the answer
// of a GraphRequest; its JSON object is null when the request had nothing to answer with.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
