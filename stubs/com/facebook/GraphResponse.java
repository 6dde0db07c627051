// Stand-in for the Facebook SDK's GraphResponse (com.facebook.android:facebook-core): the stand-in graph's
// answer to a GraphRequest, a JSON object or an error.
package com.facebook;

import android.os.Bundle;
import org.json.JSONObject;

public class GraphResponse {
    public enum PagingDirection {
        NEXT, PREVIOUS
    }

    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final JSONObject getJSONObject() {
        return jsonObject;
    }

    public final String getRawResponse() {
        return jsonObject != null ? jsonObject.toString() : String.valueOf(error);
    }

    /** The request for the next page when "paging.next" says one follows; previous pages are not kept. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = jsonObject == null ? null : jsonObject.optJSONObject("paging");
        if (direction != PagingDirection.NEXT || paging == null || !paging.has("next")) return null;
        Bundle params = new Bundle(request.getParameters());
        // The SDK requests the URL given in paging.next; here that value is the next page's offset
        // and is sent as the offset parameter.
        params.putString("offset", paging.optString("next"));
        return new GraphRequest(request.getAccessToken(), request.getGraphPath(), params, request.getHttpMethod(),
                request.getCallback());
    }
}
