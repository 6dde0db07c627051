// Part of the Facebook stand-in (not a class of the SDK): what its graph holds and answers from. The users
// are those that logged in through the stand-in (each one's friends are the others), and the game requests
// are those sent through its GameRequestDialog. Unknown paths get the Graph API's "unsupported" error.
package com.facebook;

import android.os.Bundle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphStore {
    private static final Map<String, JSONObject> users = new LinkedHashMap<>();
    private static final List<JSONObject> requests = new ArrayList<>();

    private GraphStore() {
    }

    /** A user id stays the same for the same account name. */
    public static String userIdFor(String accountName) {
        return Long.toString(UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() & Long.MAX_VALUE);
    }

    /** Holds the user of an account name (an e-mail address or a plain name) and returns its id. */
    public static synchronized String addUser(String accountName) {
        String id = userIdFor(accountName);
        JSONObject user = new JSONObject();
        try {
            user.put("id", id);
            user.put("name", accountName.split("@", 2)[0]);
            if (accountName.contains("@")) user.put("email", accountName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        users.put(id, user);
        return id;
    }

    /** Holds a game request sent by a user and returns its id. */
    public static synchronized String addRequest(String fromUserId, List<String> to, String message, String data) {
        String id = Long.toString(requests.size() + 1L);
        JSONObject request = new JSONObject();
        try {
            request.put("id", id);
            JSONObject from = users.get(fromUserId);
            if (from != null) request.put("from", new JSONObject().put("id", fromUserId).put("name", from.opt("name")));
            request.put("message", message);
            request.put("data", data);
            request.put("to", new JSONArray(to));
            request.put("created_time", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        requests.add(request);
        return id;
    }

    static synchronized GraphResponse answer(GraphRequest request) {
        AccessToken token = request.getAccessToken();
        if (token == null || token.isExpired()) {
            return error(request, 2500, "OAuthException",
                    "An active access token must be used to query information about the current user.");
        }
        String[] path = request.getGraphPath().replaceAll("^/+|/+$", "").split("/");
        String id = "me".equals(path[0]) ? token.getUserId() : path[0];
        JSONObject user = users.get(id);
        Bundle params = request.getParameters();
        String fields = params.getString("fields", "id,name");
        try {
            if (request.getHttpMethod() == HttpMethod.GET && user != null && path.length <= 2) {
                String edge = path.length == 2 ? path[1] : "";
                switch (edge) {
                    case "":
                        return ok(request, fields(user, fields, token));
                    case "picture":
                        return ok(request, new JSONObject().put("data",
                                new JSONObject().put("url", "").put("is_silhouette", true)));
                    case "friends": {
                        List<JSONObject> friends = new ArrayList<>();
                        if (id.equals(token.getUserId()) && token.getPermissions().contains("user_friends")) {
                            for (JSONObject other : users.values()) {
                                if (!other.getString("id").equals(id)) friends.add(fields(other, fields, null));
                            }
                        }
                        return page(request, friends);
                    }
                    case "apprequests": {
                        List<JSONObject> received = new ArrayList<>();
                        if (id.equals(token.getUserId())) {
                            for (int i = requests.size() - 1; i >= 0; i--) {
                                JSONObject sent = requests.get(i);
                                if (sent.getJSONArray("to").toString().contains("\"" + id + "\"")) {
                                    JSONObject copy = new JSONObject(sent.toString());
                                    copy.remove("to");
                                    copy.put("application", new JSONObject().put("id", token.getApplicationId()));
                                    received.add(copy);
                                }
                            }
                        }
                        return page(request, received);
                    }
                    case "ids_for_business": {
                        JSONObject app = new JSONObject().put("id", token.getApplicationId());
                        return ok(request, new JSONObject().put("data",
                                new JSONArray().put(new JSONObject().put("id", id).put("app", app))));
                    }
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return error(request, 100, "GraphMethodException",
                "Unsupported " + request.getHttpMethod().name().toLowerCase() + " request.");
    }

    /** The fields asked for; e-mail only for the token's own user when it was granted. */
    private static JSONObject fields(JSONObject user, String fields, AccessToken token) throws JSONException {
        JSONObject result = new JSONObject().put("id", user.get("id"));
        if (fields.contains("name")) result.put("name", user.opt("name"));
        if (fields.contains("email") && token != null && token.getPermissions().contains("email")) {
            result.put("email", user.opt("email"));
        }
        if (fields.contains("picture")) {
            result.put("picture", new JSONObject().put("data",
                    new JSONObject().put("url", "").put("is_silhouette", true)));
        }
        return result;
    }

    /** One page of a list, from the "offset" and "limit" parameters; "paging.next" says more follow. */
    private static GraphResponse page(GraphRequest request, List<JSONObject> items) throws JSONException {
        Bundle params = request.getParameters();
        int offset = Integer.parseInt(params.getString("offset", "0"));
        String limitParam = params.get("limit") == null ? null : String.valueOf(params.get("limit"));
        int limit = limitParam == null ? 25 : Integer.parseInt(limitParam);
        int end = Math.min(items.size(), offset + limit);
        JSONObject result = new JSONObject()
                .put("data", new JSONArray(items.subList(Math.min(offset, end), end)))
                .put("summary", new JSONObject().put("total_count", items.size()));
        if (end < items.size()) result.put("paging", new JSONObject().put("next", end));
        return ok(request, result);
    }

    private static GraphResponse ok(GraphRequest request, JSONObject json) {
        return new GraphResponse(request, json, null);
    }

    private static GraphResponse error(GraphRequest request, int code, String type, String message) {
        return new GraphResponse(request, null, new FacebookRequestError(code, type, message));
    }
}
