// Stand-in for the Facebook SDK's GraphRequest (com.facebook.android:facebook-core). The Graph API cannot be
// reached here: the stand-in's graph (GraphStore) answers each request from what it holds. executeAsync
// answers on the main thread, as the SDK's callbacks run there.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, response -> {
            if (callback != null) {
                JSONObject json = response.getJSONObject();
                callback.onCompleted(json == null ? null : json.optJSONArray("data"), response);
            }
        });
    }

    public final AccessToken getAccessToken() {
        return accessToken;
    }

    public final String getGraphPath() {
        return graphPath;
    }

    public final HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public final Bundle getParameters() {
        return parameters;
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
    }

    final Callback getCallback() {
        return callback;
    }

    public final GraphResponse executeAndWait() {
        GraphResponse response = GraphStore.answer(this);
        if (callback != null) callback.onCompleted(response);
        return response;
    }

    /**
     * Runs the request and its callback on the main thread and returns nothing; the SDK runs the
     * request on a background executor, posts only the callback to the main thread, and returns a
     * GraphRequestAsyncTask.
     */
    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::executeAndWait);
    }
}
