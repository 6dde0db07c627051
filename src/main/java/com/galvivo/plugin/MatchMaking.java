/*
 * Forwards matchmaking requests from the engine to the SDK's static com.galvivo.MatchMaking calls.
 * executeNative is the entry point. It checks that an activity exists, posts the work to that
 * activity's UI thread and picks the handler by method name. Each handler reads its arguments from
 * jsonParam, using zero defaults for missing numbers. It registers a listener whose callback
 * builds a response with HivePlugin.createResponse, adds the result data when there is any, and
 * sends the JSON text to the targetObject captured for that request. The only shared state is the
 * callEngine sink.
 */
package com.galvivo.plugin;

import androidx.annotation.NonNull;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.MatchMaking. Each public method reads its arguments from
 * jsonParam, starts the SDK call and returns "" at once. The real result arrives later as a JSON
 * string sent to targetObject through callEngine.
 */
public class MatchMaking {
    /**
     * The one outlet for every asynchronous result. Each listener callback below calls it once per
     * invocation, with the targetObject and jsonParam captured by its own request, so overlapping
     * requests do not mix up their replies.
     */
    private final ICallEngine callEngine;

    public MatchMaking(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Passes matchId and point, both 0 when absent, and extraData to the SDK. The group result
     * comes back under the key matchMakingGroupData.
     */
    public String createGroup(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.createGroup(jsonParam.optInt("matchId", 0), 
                jsonParam.optInt("point", 0), 
                jsonParam.optString("extraData"), 
                new com.galvivo.MatchMaking.MatchMakingGroupDataListener() {
            @Override
            public void onMatchMakingGroupData(@NonNull ResultAPI resultAPI, @NonNull com.galvivo.MatchMaking.MatchMakingGroupData matchMakingGroupData) {
                // The base response is built from the SDK result and the original jsonParam. Every
                // callback in this class starts from this same builder, so the common fields look
                // the same for all request types.
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                // If toJson or put throws, the exception is swallowed. The engine still gets the
                // base response, just without the matchMakingGroupData key, so the engine side
                // must handle that key being absent.
                try {
                    JSONObject data = matchMakingGroupData.toJson();
                    response.put("matchMakingGroupData", data);
                } catch (Exception ignored) {}
                // The reply is sent after the data step whether or not that step succeeded, so the
                // engine always receives a reply for each callback.
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    /**
     * Only matchId is read here. A request without it is sent to the SDK with matchId 0 rather
     * than being rejected.
     */
    public String deleteGroupMatching(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.deleteGroupMatching(jsonParam.optInt("matchId", 0), 
                new com.galvivo.MatchMaking.MatchMakingGroupDataListener() {
            @Override
            public void onMatchMakingGroupData(@NonNull ResultAPI resultAPI, @NonNull com.galvivo.MatchMaking.MatchMakingGroupData matchMakingGroupData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONObject data = matchMakingGroupData.toJson();
                    response.put("matchMakingGroupData", data);
                } catch (Exception ignored) {}
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    /**
     * Uses the result-only listener, so the reply carries just the createResponse fields and no
     * data key.
     */
    public String deleteRequesting(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.deleteRequesting(jsonParam.optInt("matchId", 0), 
                new com.galvivo.MatchMaking.MatchMakingResultListener() {
            @Override
            public void onMatchMakingResult(@NonNull ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    /**
     * Entry point for every matchmaking call from the engine. It always returns "" at once, so any
     * result can only reach the engine through callEngine later. An unknown method name matches no
     * branch, and nothing is sent back for it.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Without an initialized activity there is no UI thread to post to. The request is logged
        // and dropped, and targetObject never receives a callback for it.
        if (!HiveActivity.isActivityInitialized()) {
            com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // Activity.runOnUiThread runs the Runnable right away when already on the UI thread and
        // queues it otherwise. Either way the SDK call runs on the UI thread, and the "" returned
        // by the chosen handler is thrown away.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The method name is the receiver of equals calls on constant strings, so a null
                // method name simply matches nothing instead of throwing. Matching is
                // case-sensitive.
                if ("requestMatchMaking".equals(method)) {
                    requestMatchMaking(targetObject, jsonParam);
                } else if ("getRequestingStatus".equals(method)) {
                    getRequestingStatus(targetObject, jsonParam);
                } else if ("deleteRequesting".equals(method)) {
                    deleteRequesting(targetObject, jsonParam);
                } else if ("createGroup".equals(method)) {
                    createGroup(targetObject, jsonParam);
                } else if ("joinGroup".equals(method)) {
                    joinGroup(targetObject, jsonParam);
                } else if ("leaveGroup".equals(method)) {
                    leaveGroup(targetObject, jsonParam);
                } else if ("kickGroupUser".equals(method)) {
                    kickGroupUser(targetObject, jsonParam);
                } else if ("getGroupInfoByUser".equals(method)) {
                    getGroupInfoByUser(targetObject, jsonParam);
                } else if ("getGroupInfoByGroupCode".equals(method)) {
                    getGroupInfoByGroupCode(targetObject, jsonParam);
                } else if ("updateGroupUser".equals(method)) {
                    updateGroupUser(targetObject, jsonParam);
                } else if ("requestGroupMatching".equals(method)) {
                    requestGroupMatching(targetObject, jsonParam);
                } else if ("deleteGroupMatching".equals(method)) {
                    deleteGroupMatching(targetObject, jsonParam);
                }
            }
        });

        return "";
    }

    /**
     * This lookup is keyed by the groupCode string instead of matchId. A missing groupCode is
     * passed on as the value optString returns.
     */
    public String getGroupInfoByGroupCode(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.getGroupInfoByGroupCode(jsonParam.optString("groupCode"), 
                new com.galvivo.MatchMaking.MatchMakingGroupDataListener() {
            @Override
            public void onMatchMakingGroupData(@NonNull ResultAPI resultAPI, @NonNull com.galvivo.MatchMaking.MatchMakingGroupData matchMakingGroupData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONObject data = matchMakingGroupData.toJson();
                    response.put("matchMakingGroupData", data);
                } catch (Exception ignored) {}
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    /**
     * Looks up the caller's group for one match, using only matchId.
     */
    public String getGroupInfoByUser(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.getGroupInfoByUser(jsonParam.optInt("matchId", 0), 
                new com.galvivo.MatchMaking.MatchMakingGroupDataListener() {
            @Override
            public void onMatchMakingGroupData(@NonNull ResultAPI resultAPI, @NonNull com.galvivo.MatchMaking.MatchMakingGroupData matchMakingGroupData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONObject data = matchMakingGroupData.toJson();
                    response.put("matchMakingGroupData", data);
                } catch (Exception ignored) {}
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    /**
     * This SDK call uses the plain data listener. Its payload goes under the key matchMakingData,
     * not matchMakingGroupData, so the engine must read the key that fits the request type.
     */
    public String getRequestingStatus(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.getRequestingStatus(jsonParam.optInt("matchId", 0), 
                new com.galvivo.MatchMaking.MatchMakingDataListener() {
            @Override
            public void onMatchMakingData(@NonNull ResultAPI resultAPI, @NonNull com.galvivo.MatchMaking.MatchMakingData matchMakingData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONObject data = matchMakingData.toJson();
                    response.put("matchMakingData", data);
                } catch (Exception ignored) {}
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    /**
     * The arguments are passed in the order matchId, groupCode, point, extraData. Missing numbers
     * become 0.
     */
    public String joinGroup(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.joinGroup(jsonParam.optInt("matchId", 0), 
                jsonParam.optString("groupCode"), 
                jsonParam.optInt("point", 0), 
                jsonParam.optString("extraData"), 
                new com.galvivo.MatchMaking.MatchMakingGroupDataListener() {
            @Override
            public void onMatchMakingGroupData(@NonNull ResultAPI resultAPI, @NonNull com.galvivo.MatchMaking.MatchMakingGroupData matchMakingGroupData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONObject data = matchMakingGroupData.toJson();
                    response.put("matchMakingGroupData", data);
                } catch (Exception ignored) {}
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    /**
     * targetPlayerId is read with optLong, so ids beyond int range keep their full value. A
     * missing id becomes 0.
     */
    public String kickGroupUser(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.kickGroupUser(jsonParam.optInt("matchId", 0), 
                jsonParam.optLong("targetPlayerId"), 
                new com.galvivo.MatchMaking.MatchMakingGroupDataListener() {
            @Override
            public void onMatchMakingGroupData(@NonNull ResultAPI resultAPI, @NonNull com.galvivo.MatchMaking.MatchMakingGroupData matchMakingGroupData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONObject data = matchMakingGroupData.toJson();
                    response.put("matchMakingGroupData", data);
                } catch (Exception ignored) {}
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    /**
     * Uses the result-only listener, like deleteRequesting, so no group data is added to the
     * reply.
     */
    public String leaveGroup(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.leaveGroup(jsonParam.optInt("matchId", 0), 
                new com.galvivo.MatchMaking.MatchMakingResultListener() {
            @Override
            public void onMatchMakingResult(@NonNull ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    /**
     * Starts matching for the group tied to matchId. The updated group data is returned under
     * matchMakingGroupData.
     */
    public String requestGroupMatching(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.requestGroupMatching(jsonParam.optInt("matchId", 0), 
                new com.galvivo.MatchMaking.MatchMakingGroupDataListener() {
            @Override
            public void onMatchMakingGroupData(@NonNull ResultAPI resultAPI, @NonNull com.galvivo.MatchMaking.MatchMakingGroupData matchMakingGroupData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONObject data = matchMakingGroupData.toJson();
                    response.put("matchMakingGroupData", data);
                } catch (Exception ignored) {}
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    /**
     * Takes the same inputs as createGroup, but the reply carries matchMakingData from the
     * individual matchmaking listener.
     */
    public String requestMatchMaking(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.requestMatchMaking(jsonParam.optInt("matchId", 0), 
                jsonParam.optInt("point", 0), 
                jsonParam.optString("extraData"), 
                new com.galvivo.MatchMaking.MatchMakingDataListener() {
            @Override
            public void onMatchMakingData(@NonNull ResultAPI resultAPI, @NonNull com.galvivo.MatchMaking.MatchMakingData matchMakingData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONObject data = matchMakingData.toJson();
                    response.put("matchMakingData", data);
                } catch (Exception ignored) {}
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    /**
     * ready is read with optBoolean, so it is false when the key is absent. point defaults to 0,
     * as in the other handlers.
     */
    public String updateGroupUser(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.MatchMaking.updateGroupUser(jsonParam.optInt("matchId", 0), 
                jsonParam.optBoolean("ready"), 
                jsonParam.optInt("point", 0), 
                jsonParam.optString("extraData"), 
                new com.galvivo.MatchMaking.MatchMakingGroupDataListener() {
            @Override
            public void onMatchMakingGroupData(@NonNull ResultAPI resultAPI, @NonNull com.galvivo.MatchMaking.MatchMakingGroupData matchMakingGroupData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONObject data = matchMakingGroupData.toJson();
                    response.put("matchMakingGroupData", data);
                } catch (Exception ignored) {}
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }
}
