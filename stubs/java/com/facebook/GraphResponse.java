// Stand-in for the Facebook SDK (a sign-in service): the reply to a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mJson;

    GraphResponse(JSONObject json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + mJson + "}";
    }
}
