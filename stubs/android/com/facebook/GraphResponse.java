package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 4.x GraphResponse: the answer of a GraphRequest, the JSON object
 * the Graph API returned (null when the request failed) or the error.
 */
public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject graphObject;
    private final String error;

    GraphResponse(GraphRequest request, JSONObject graphObject, String error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    public final GraphRequest getRequest() {
        return request;
    }

    public final JSONObject getJSONObject() {
        return graphObject;
    }

    /** Why the request failed, or null when it didn't. */
    public final FacebookRequestError getError() {
        return error == null ? null : new FacebookRequestError(error);
    }

    @Override
    public String toString() {
        // The response code is fixed here, 200 with no error and 400 otherwise; the real one
        // reports the connection's HTTP status.
        return "{Response:  responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + graphObject + ", error: " + error + "}";
    }
}
