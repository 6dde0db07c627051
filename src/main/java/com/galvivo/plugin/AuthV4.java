/*
 * Translates JSON requests from a game engine into calls on the com.galvivo.AuthV4 SDK and its
 * Helper API, and turns SDK results back into JSON. Requests come in through executeNative: a few
 * read-only queries are answered on the calling thread, and every other request is posted to the
 * UI thread of the recent HiveActivity. Each asynchronous method registers a listener. The
 * listener builds a response with HivePlugin.createResponse from the ResultAPI and the original
 * request, adds fields converted by the private *ToJson and *ToJSONArray helpers, and hands the
 * string to the shared ICallEngine with the caller's targetObject. The inner Helper class follows
 * the same pattern for the Helper API and reuses the outer converters.
 */
package com.galvivo.plugin;

import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.Permission;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.AuthV4. Each public method takes the engine's targetObject and
 * the request JSON, and returns a String. Asynchronous methods return "" at once and later send
 * the serialized response to targetObject through callEngine. When a method rejects its input it
 * returns "" before calling the SDK, so the engine never gets a callback for that request.
 */
public class AuthV4 {

    /**
     * Handles Helper-API requests. It is created in the constructor with the same ICallEngine, and
     * as a non-static inner class it calls this instance's converters, such as playerInfoToJson.
     */
    public Helper helper;

    /**
     * Destination for every asynchronous response. Listeners capture it and call
     * callEngine(targetObject, json) once the SDK reports back.
     */
    private ICallEngine callEngine;

    /**
     * The same bridge goes to Helper, so responses from both entry points reach one sink. Helper
     * keeps its own reference to it and does not read this field.
     */
    public AuthV4(ICallEngine callEngine) {
        helper = new Helper(callEngine);
        this.callEngine = callEngine;
    }

    /**
     * Converts maintenance extra buttons into an array of {action, url, button} objects. A null
     * list yields null rather than an empty array, and because JSONObject.put with a null value
     * removes the mapping, the caller's "exButtons" key is then left out entirely.
     */
    private JSONArray exButtonsToJSONArray(List<com.galvivo.AuthV4.AuthV4MaintenanceExtraButton> exButtonArray) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray();

            // This check runs after the empty array is created, so null input still returns null
            // and not [].
            if (exButtonArray == null) {
                return null;
            }

            for (com.galvivo.AuthV4.AuthV4MaintenanceExtraButton exButton : exButtonArray) {
                JSONObject data = new JSONObject();
                // The try covers one button at a time. A failure leaves that button's object
                // partly filled, but it is still appended, so the array has one entry per input
                // button.
                try {
                    data.put("action", getAuthV4MaintenanceActionTypeInt(exButton.getAction()));
                    // Empty or null text is written as "" so that url and button are present on
                    // every entry.
                    data.put("url", TextUtils.isEmpty(exButton.getUrl()) ? "" : exButton.getUrl());
                    data.put("button", TextUtils.isEmpty(exButton.getButton()) ? "" : exButton.getButton());
                } catch (Exception e) { }
                jsonArray.put(data);
            }
        } catch (Exception e) {
            return null;
        }
        return jsonArray;
    }

    /**
     * Maps the action enum to an integer code: OPEN_URL gives 1, EXIT gives 2 and DONE gives 3.
     * Any other value, null included, keeps the starting 0, so a null action serializes as
     * "action":0.
     */
    private int getAuthV4MaintenanceActionTypeInt(com.galvivo.AuthV4.AuthV4MaintenanceActionType authV4MaintenanceActionType) {
        int actionType = 0;
        if (authV4MaintenanceActionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.OPEN_URL) {
            actionType = 1;
        } else if (authV4MaintenanceActionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.EXIT) {
            actionType = 2;
        } else if (authV4MaintenanceActionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.DONE) {
            actionType = 3;
        }
        return actionType;
    }

    /**
     * Stores each ProviderType object as it is, and JSONArray renders a non-JSON value by its
     * string form when serialized. A null list throws inside the try and the method returns null,
     * which makes the caller's put drop the "idpList" key.
     */
    private JSONArray idpListToJSONArray(ArrayList<com.galvivo.AuthV4.ProviderType> idpList) {
        try {
            JSONArray jsonArray = new JSONArray();

            for (com.galvivo.AuthV4.ProviderType providerType : idpList) {
                jsonArray.put(providerType);
            }
            return jsonArray;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies every maintenance field inside one try block. An exception on any field stops the
     * copy and returns the object with only the keys written before it, and a null argument gives
     * {}. A getter that returns null leaves its key out, because put with null removes the
     * mapping. The action becomes an integer code and exButtons becomes an array, or is absent
     * when the button list is null.
     */
    private JSONObject maintenanceInfoToJson(com.galvivo.AuthV4.AuthV4MaintenanceInfo authV4MaintenanceInfo) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("title", authV4MaintenanceInfo.getTitle());
            jsonObject.put("message", authV4MaintenanceInfo.getMessage());
            jsonObject.put("button", authV4MaintenanceInfo.getButton());
            jsonObject.put("action", getAuthV4MaintenanceActionTypeInt(authV4MaintenanceInfo.getAction()));
            jsonObject.put("url", authV4MaintenanceInfo.getUrl());
            jsonObject.put("remainingTime", authV4MaintenanceInfo.getRemainingTime());
            jsonObject.put("startDate", authV4MaintenanceInfo.getStartDate());
            jsonObject.put("endDate", authV4MaintenanceInfo.getEndDate());
            jsonObject.put("customerButton", authV4MaintenanceInfo.getCustomerButton());
            jsonObject.put("customerLink", authV4MaintenanceInfo.getCustomerLink());
            jsonObject.put("exButtons", exButtonsToJSONArray(authV4MaintenanceInfo.getExButtons()));
        } catch (Exception e) {}

        return jsonObject;
    }

    /**
     * Flattens a PlayerInfo. A null argument throws on the first getter, so the result is {}.
     * Standard providers are keyed by providerType.toString(), while each nested object carries
     * providerType as getIndex(), so one entry holds the type in two forms. Custom providers are
     * keyed by their own name string. An exception part way through keeps the keys already
     * written.
     */
    private JSONObject playerInfoToJson(com.galvivo.AuthV4.PlayerInfo playerInfo) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("playerId", playerInfo.getPlayerId());
            jsonObject.put("playerName", playerInfo.getPlayerName());
            jsonObject.put("playerImageUrl", playerInfo.getPlayerImageUrl());
            jsonObject.put("playerToken", playerInfo.getPlayerToken());
            jsonObject.put("did", playerInfo.getDid());
            jsonObject.put("accessToken", playerInfo.getAccessToken());
            jsonObject.put("isNewUser", playerInfo.isNewUser());

            // The map is built in full before it is attached, so an exception inside this loop
            // drops providerInfoData and everything after it, including customProviderInfoData.
            JSONObject providerInfoData = new JSONObject();
            for (com.galvivo.AuthV4.ProviderType providerType : playerInfo.getProviderInfoData().keySet()) {
                JSONObject providerInfoJson = providerInfoToJson(playerInfo.getProviderInfoData().get(providerType));
                providerInfoData.put(providerType.toString(), providerInfoJson);
            }
            jsonObject.put("providerInfoData", providerInfoData);

            JSONObject customProviderInfoData = new JSONObject();
            for (String providerName : playerInfo.getCustomProviderInfoData().keySet()) {
                JSONObject providerInfoJson = providerInfoToJson(playerInfo.getCustomProviderInfoData().get(providerName));
                customProviderInfoData.put(providerName, providerInfoJson);
            }
            jsonObject.put("customProviderInfoData", customProviderInfoData);
        } catch (Exception e) {}

        return jsonObject;
    }

    /**
     * Uses the same pattern as playerInfoToJson with only id, name and image URL. A null argument
     * yields {}.
     */
    private JSONObject profileInfoToJson(com.galvivo.AuthV4.ProfileInfo profileInfo) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("playerId", profileInfo.getPlayerId());
            jsonObject.put("playerName", profileInfo.getPlayerName());
            jsonObject.put("playerImageUrl", profileInfo.getPlayerImageUrl());
        } catch (Exception e) {}

        return jsonObject;
    }

    /**
     * The type is read before any put, but getIndex runs only after providerName is written, so a
     * null type leaves an object that holds only providerName. A null providerInfo yields {}. The
     * type is sent as its numeric index, not its name.
     */
    private JSONObject providerInfoToJson(com.galvivo.AuthV4.ProviderInfo providerInfo) {
        JSONObject jsonObject = new JSONObject();

        try {
            com.galvivo.AuthV4.ProviderType providerType = providerInfo.getProviderType();
            jsonObject.put("providerName", providerInfo.getProviderName());
            jsonObject.put("providerType", providerType.getIndex());
            jsonObject.put("providerUserId", providerInfo.getProviderUserId());
            jsonObject.put("providerAppId", providerInfo.getProviderAppId());
            jsonObject.put("providerEmail", providerInfo.getProviderEmail());
        } catch (Exception e) {}

        return jsonObject;
    }

    /**
     * useCloseButton defaults to false when the key is missing (optBoolean). The callback adds
     * dateOfBirth to the response, and a null value leaves that key out.
     */
    public String checkAgeGate(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.checkAgeGate(jsonObject.optBoolean("useCloseButton"),
                (resultAPI, dateOfBirth) -> {
            JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
            try {
                data.put("dateOfBirth", dateOfBirth);
            } catch (Exception e) {}
            // Runs on whatever thread the SDK uses for the callback. This bridge does not switch
            // threads on the way back to the engine.
            callEngine.callEngine(targetObject, data.toString());
        });
        return "";
    }

    /**
     * isShow defaults to false when absent. A null list is treated as empty here, so the response
     * carries AuthV4MaintenanceInfoList, possibly as [], even when the SDK passes null.
     */
    public String checkBlacklist(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.checkBlacklist(jsonObject.optBoolean("isShow"), new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
            @Override
            public void onAuthV4Maintenance(ResultAPI resultAPI, ArrayList<com.galvivo.AuthV4.AuthV4MaintenanceInfo> authV4MaintenanceInfoList) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                try {
                    JSONArray jsonArray = new JSONArray();
                    if (authV4MaintenanceInfoList != null) {
                        for (com.galvivo.AuthV4.AuthV4MaintenanceInfo authV4MaintenanceInfo : authV4MaintenanceInfoList) {
                            jsonArray.put(maintenanceInfoToJson(authV4MaintenanceInfo));
                        }
                    }
                    data.put("AuthV4MaintenanceInfoList", jsonArray);
                } catch (Exception e) {
                }
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * The list is iterated with no null test. Any exception in the try, including one raised by a
     * null list, is caught, and the response is then sent without the AuthV4MaintenanceInfoList
     * key.
     */
    public String checkMaintenance(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.checkMaintenance(jsonObject.optBoolean("isShow"), new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
            @Override
            public void onAuthV4Maintenance(ResultAPI resultAPI, ArrayList<com.galvivo.AuthV4.AuthV4MaintenanceInfo> authV4MaintenanceInfoList) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (com.galvivo.AuthV4.AuthV4MaintenanceInfo authV4MaintenanceInfo : authV4MaintenanceInfoList) {
                        jsonArray.put(maintenanceInfoToJson(authV4MaintenanceInfo));
                    }
                    data.put("AuthV4MaintenanceInfoList", jsonArray);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });

        return "";
    }

    public String checkProvider(final String targetObject, final JSONObject jsonObject) {
        // optString returns "" for a missing key, so an absent or empty providerType ends the call
        // here, before the SDK is reached and with no callback.
        String providerTypeStr = jsonObject.optString("providerType");
        if (("".equals(providerTypeStr) || providerTypeStr == null)) {
            return "";
        }
        // Upper-casing with Locale.US lets the engine send any letter case, for example "abc"
        // becomes "ABC" before valueOf looks up the constant by its exact name. The fixed locale
        // keeps the result independent of the device language, which matters for letters such as
        // "i" under a Turkish locale.
        providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }

        com.galvivo.AuthV4.checkProvider(com.galvivo.AuthV4.ProviderType.valueOf(providerTypeStr),
                new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
            @Override
            public void onDeviceProviderInfo(ResultAPI resultAPI, com.galvivo.AuthV4.ProviderInfo providerInfo) {

                // providerInfoToJson turns a null providerInfo into {}, so the providerInfo key is
                // still present in that case.
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONObject jsonString = providerInfoToJson(providerInfo);
                try {
                    data.put("providerInfo", jsonString);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });

        return "";
    }

    /**
     * Validates providerType in the same way as checkProvider. Any conflicting player reported by
     * the SDK is sent under conflictPlayer, and a null PlayerInfo serializes as {} instead of
     * dropping the key.
     */
    public String connect(final String targetObject, final JSONObject jsonObject) {
        String providerTypeStr = jsonObject.optString("providerType");
        if (("".equals(providerTypeStr) || providerTypeStr == null)) {
            return "";
        }
        providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }

        com.galvivo.AuthV4.connect(com.galvivo.AuthV4.ProviderType.valueOf(providerTypeStr), new com.galvivo.AuthV4.AuthV4ConnectListener() {
            @Override
            public void onAuthV4Connect(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo conflictPlayerInfo) {

                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONObject jsonString = playerInfoToJson(conflictPlayerInfo);
                try {
                    data.put("conflictPlayer", jsonString);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * An empty or missing authKey returns at once. Otherwise the response has the same shape as
     * connect, with the conflict under conflictPlayer.
     */
    public String connectWithAuthKey(final String targetObject, final JSONObject jsonObject) {
        String authKey = jsonObject.optString("authKey");
        if (("".equals(authKey) || authKey == null)) {
            return "";
        }

        com.galvivo.AuthV4.connectWithAuthKey(authKey, new com.galvivo.AuthV4.AuthV4ConnectListener() {
            @Override
            public void onAuthV4Connect(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo conflictPlayerInfo) {

                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONObject jsonString = playerInfoToJson(conflictPlayerInfo);
                try {
                    data.put("conflictPlayer", jsonString);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * optLong gives 0 when playerId is missing or not numeric, and that 0 is passed to the SDK as
     * it is. The response carries only the fields createResponse builds.
     */
    public String deleteStoredPlayerId(final String targetObject, final JSONObject jsonObject) {
        long playerId = jsonObject.optLong("playerId");
        com.galvivo.AuthV4.deleteStoredPlayerId(playerId, new com.galvivo.AuthV4.AuthV4DeletePlayerIdListener() {
            @Override
            public void onAuthV4DeletePlayerId(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });

        return "";
    }

    /**
     * Uses the same providerType validation as connect. The disconnect listener gets no player
     * data, so the response holds only the createResponse fields.
     */
    public String disconnect(final String targetObject, final JSONObject jsonObject) {

        String providerTypeStr = jsonObject.optString("providerType");
        if (("".equals(providerTypeStr) || providerTypeStr == null)) {
            return "";
        }
        providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }

        com.galvivo.AuthV4.disconnect(com.galvivo.AuthV4.ProviderType.valueOf(providerTypeStr), new com.galvivo.AuthV4.AuthV4DisconnectListener() {
            @Override
            public void onAuthV4Disconnect(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";

    }

    /**
     * The name is passed through exactly as given, with no upper-casing and no enum lookup. Only
     * an empty or missing value is rejected.
     */
    public String disconnectWithName(final String targetObject, final JSONObject jsonObject) {

        String providerName = jsonObject.optString("providerName");
        if (("".equals(providerName) || providerName == null)) {
            return "";
        }

        com.galvivo.AuthV4.disconnectWithName(providerName, new com.galvivo.AuthV4.AuthV4DisconnectListener() {
            @Override
            public void onAuthV4Disconnect(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });

        return "";
    }

    /**
     * Three read-only queries run on the calling thread and return their JSON directly. Every
     * other name is posted to the recent activity's UI thread, where the dispatched method's
     * return value is discarded, so results reach the engine only through callEngine.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonObject) {
        if ("isAutoSignIn".equals(method)) {
            return isAutoSignIn(targetObject, jsonObject);
        } else if ("getAgeGateU13".equals(method)) {
            return getAgeGateU13(targetObject, jsonObject);
        } else if ("getPlayerInfo".equals(method)) {
            return getPlayerInfo(targetObject, jsonObject);
        } else {
            // Posting needs a live activity. When there is none, the request is logged and dropped
            // without being queued and without any callback.
            if (!HiveActivity.isActivityInitialized()) {
                com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
                return "";
            }

            // Runs later on the UI thread, after executeNative has already returned "". A name
            // that matches no branch does nothing and produces no callback.
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("setup".equals(method)) {
                        setup(targetObject, jsonObject);
                    } else if ("signIn".equals(method)) {
                        signIn(targetObject, jsonObject);
                    } else if ("signInWithAuthKey".equals(method)) {
                        signInWithAuthKey(targetObject, jsonObject);
                    } else if ("signOut".equals(method)) {
                        signOut(targetObject, jsonObject);
                    } else if ("playerDelete".equals(method)) {
                        playerDelete(targetObject, jsonObject);
                    } else if ("connect".equals(method)) {
                        connect(targetObject, jsonObject);
                    } else if ("connectWithAuthKey".equals(method)) {
                        connectWithAuthKey(targetObject, jsonObject);
                    } else if ("disconnect".equals(method)) {
                        disconnect(targetObject, jsonObject);
                    } else if ("disconnectWithName".equals(method)) {
                        disconnectWithName(targetObject, jsonObject);
                    } else if ("selectConflict".equals(method)) {
                        selectConflict(targetObject, jsonObject);
                    } else if ("getProfile".equals(method)) {
                        getProfile(targetObject, jsonObject);
                    } else if ("showSignIn".equals(method)) {
                        showSignIn(targetObject, jsonObject);
                    } else if ("showConflictSelection".equals(method)) {
                        showConflictSelection(targetObject, jsonObject);
                    } else if ("showProfile".equals(method)) {
                        showProfile(targetObject, jsonObject);
                    } else if ("showInquiry".equals(method)) {
                        showInquiry(targetObject, jsonObject);
                    } else if ("showMyInquiry".equals(method)) {
                        showMyInquiry(targetObject, jsonObject);
                    } else if ("showChatbotInquiry".equals(method)) {
                        showChatbotInquiry(targetObject, jsonObject);
                    } else if ("showTerms".equals(method)) {
                        showTerms(targetObject, jsonObject);
                    } else if ("showAdultConfirm".equals(method)) {
                        showAdultConfirm(targetObject, jsonObject);
                    } else if ("showIdentityVerification".equals(method)) {
                        showIdentityVerification(targetObject, jsonObject);
                    } else if ("checkProvider".equals(method)) {
                        checkProvider(targetObject, jsonObject);
                    } else if ("checkMaintenance".equals(method)) {
                        checkMaintenance(targetObject, jsonObject);
                    } else if ("checkBlacklist".equals(method)) {
                        checkBlacklist(targetObject, jsonObject);
                    } else if ("setProviderChangedListener".equals(method)) {
                        setProviderChangedListener(targetObject, jsonObject);
                    } else if ("resetAgreement".equals(method)) {
                        // resetAgreement sends no callback at all, unlike the other branches in
                        // this chain.
                        resetAgreement(targetObject, jsonObject);
                    } else if ("getProviderFriendsList".equals(method)) {
                        getProviderFriendsList(targetObject, jsonObject);
                    } else if ("resolveConflict".equals(method)) {
                        resolveConflict(targetObject, jsonObject);
                    } else if ("showDeviceManagement".equals(method)) {
                        showDeviceManagement(targetObject, jsonObject);
                    } else if ("requestPermissionViewData".equals(method)) {
                        requestPermissionViewData(targetObject, jsonObject);
                    } else if ("refreshAccessToken".equals(method)) {
                        refreshAccessToken(targetObject, jsonObject);
                    } else if ("signInWithStoredPlayerId".equals(method)) {
                        signInWithStoredPlayerId(targetObject, jsonObject);
                    } else if ("getStoredPlayerIdList".equals(method)) {
                        getStoredPlayerIdList(targetObject, jsonObject);
                    } else if ("storeCurrentPlayerId".equals(method)) {
                        storeCurrentPlayerId(targetObject, jsonObject);
                    } else if ("deleteStoredPlayerId".equals(method)) {
                        deleteStoredPlayerId(targetObject, jsonObject);
                    } else if ("getHashedDi".equals(method)) {
                        getHashedDi(targetObject, jsonObject);
                    } else if ("checkAgeGate".equals(method)) {
                        checkAgeGate(targetObject, jsonObject);
                    } else if ("setAutoLoginEnabled".equals(method)) {
                        setAutoLoginEnabled(targetObject, jsonObject);
                    } else if ("getAgeRange".equals(method)) {
                        getAgeRange(targetObject, jsonObject);
                    } else if ("showAgeRangeUpdatePermission".equals(method)) {
                        showAgeRangeUpdatePermission(targetObject, jsonObject);
                    }
                }
            });
            return "";
        }
    }

    /**
     * Runs synchronously. It passes null as the ResultAPI to createResponse because there is no
     * SDK result, and it returns the string to the caller instead of going through callEngine.
     * Helper.executeNative also routes to this method.
     */
    public String getAgeGateU13(final String targetObject, final JSONObject jsonObject) {
        boolean ageGateU13 = com.galvivo.AuthV4.INSTANCE.getAgeGateU13();

        JSONObject jsonObjectResult = HivePlugin.createResponse(null, jsonObject);
        try {
            jsonObjectResult.put("ageGateU13", ageGateU13);
        } catch (Exception e) {
        }
        return jsonObjectResult.toString();
    }

    /**
     * A null ageRange is sent as {}, so the key is present either way. Otherwise the SDK object's
     * own toJSON form is used.
     */
    public String getAgeRange(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.getAgeRange((resultAPI, ageRange) -> {
            JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
            try {
                if (ageRange == null) {
                    data.put("ageRange", new JSONObject());
                } else {
                    data.put("ageRange", ageRange.toJSON());
                }
            } catch (Exception e) { }
            callEngine.callEngine(targetObject, data.toString());
        });

        return "";
    }

    /**
     * A null hashedDi makes put remove the key, so the response then carries only the
     * createResponse fields.
     */
    public String getHashedDi(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.getHashedDi((resultAPI, hashedDi) -> {
            JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
            try {
                data.put("hashedDi", hashedDi);
            } catch (Exception e) { }
            callEngine.callEngine(targetObject, data.toString());
        });
        return "";
    }

    /**
     * A synchronous read of the current player. The result is nested under the key
     * "getPlayerInfo", and a null PlayerInfo from the SDK gives {}.
     */
    public String getPlayerInfo(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.PlayerInfo playerInfo = com.galvivo.AuthV4.getPlayerInfo();

        JSONObject data = HivePlugin.createResponse(null, jsonObject);
        JSONObject playerInfoJson = playerInfoToJson(playerInfo);
        try {
            data.put("getPlayerInfo", playerInfoJson);
        } catch (Exception e) {
        }
        return data.toString();
    }

    /**
     * Each entry of playerIdList is parsed as a decimal string with Long.parseLong, so
     * ["1001","42"] becomes [1001L, 42L]. The parsing runs before the SDK call, so a non-numeric
     * entry throws out of this method and the listener is never registered.
     */
    public String getProfile(final String targetObject, final JSONObject jsonObject) {
        JSONArray playerIdJsonArray = jsonObject.optJSONArray("playerIdList");
        List<Object> playerIdList = Android.INSTANCE.jsonToList(playerIdJsonArray);

        ArrayList<Long> longList = new ArrayList<Long>();
        // The double cast reinterprets the list without copying it. Each element is checked as a
        // String only when the loop reads it.
        for (String playerIdStr : (List<String>) (List) playerIdList) {
            longList.add(Long.parseLong(playerIdStr));
        }

        com.galvivo.AuthV4.getProfile(longList, new com.galvivo.AuthV4.AuthV4GetProfileListener() {
            @Override
            public void onAuthV4GetProfile(ResultAPI resultAPI, ArrayList<com.galvivo.AuthV4.ProfileInfo> profileInfoList) {
                // A null profileInfoList throws inside the try, and the response is then sent
                // without profileInfoList.
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.AuthV4.ProfileInfo profileInfo : profileInfoList) {
                        JSONObject profileInfoJson = profileInfoToJson(profileInfo);
                        jsonArray.put(profileInfoJson);
                    }
                    data.put("profileInfoList", jsonArray);
                }
                catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * Validated in the same way as checkProvider. The response names the type by name() and copies
     * each String key with its Long value, so a map entry "a" to 7 becomes {"a":7} under
     * providerUserIdList.
     */
    public String getProviderFriendsList(final String targetObject, final JSONObject jsonObject) {
        String providerType = jsonObject.optString("providerType");
        if (("".equals(providerType) || providerType == null)) {
            return "";
        }
        providerType = providerType.toUpperCase(Locale.US);
        if ("".equals(providerType) || providerType == null) {
            return "";
        }

        com.galvivo.AuthV4.getProviderFriendsList(com.galvivo.AuthV4.ProviderType.valueOf(providerType),
                new com.galvivo.AuthV4.AuthV4ProviderFriendsListener() {
            @Override
            public void onGetProviderFriendsList(ResultAPI resultAPI, com.galvivo.AuthV4.ProviderType providerType,
                                                 Map<String, Long> providerUserIdList) {

                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONObject jsonString = new JSONObject();
                try {

                    // This is written before the loop, so a null map still yields a response with
                    // providerType but without providerUserIdList.
                    data.put("providerType", providerType.name());
                    for (String key : providerUserIdList.keySet()) {
                        jsonString.put(key, providerUserIdList.get(key));
                    }
                    data.put("providerUserIdList", jsonString);
                } catch (Exception e) {
                }
                callEngine.callEngine(targetObject, data.toString());
            }
        });

        return "";
    }

    /**
     * Ids are copied into a JSON array in list order. A null list is caught by the try, and
     * playerIdList is then left out.
     */
    public String getStoredPlayerIdList(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.getStoredPlayerIdList(new com.galvivo.AuthV4.AuthV4PlayerIdListListener() {
            @Override
            public void onAuthV4GetPlayerIdList(ResultAPI resultAPI, ArrayList<Long> playerIdInfoList) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (Long playerId : playerIdInfoList) {
                        jsonArray.put(playerId);
                    }
                    data.put("playerIdList", jsonArray);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * Runs synchronously like getAgeGateU13 and answers only with the isAutoSignIn flag.
     */
    public String isAutoSignIn(final String targetObject, final JSONObject jsonObject) {
        boolean isAutoSignIn = com.galvivo.AuthV4.isAutoSignIn();

        JSONObject jsonObjectResult = HivePlugin.createResponse(null, jsonObject);
        try {
            jsonObjectResult.put("isAutoSignIn", isAutoSignIn);
        } catch (Exception e) {
        }
        return jsonObjectResult.toString();
    }

    /**
     * Uses the sign-out listener type. The response holds only the createResponse fields.
     */
    public String playerDelete(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.playerDelete(new com.galvivo.AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * A null accessToken leaves its key out of the response, because put with null removes the
     * mapping.
     */
    public String refreshAccessToken(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.refreshAccessToken((resultAPI, accessToken) -> {
            JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
            try {
                data.put("accessToken", accessToken);
            } catch (Exception e) { }
            callEngine.callEngine(targetObject, data.toString());
        });
        return "";
    }

    /**
     * When the SDK gives null view data, the response has no "data" key. Otherwise permissions and
     * commons share one shape: contents, nativePermissionName, permissionCategory as the
     * category's getId(), and title. Any exception drops the whole data object, because it is
     * attached only at the end.
     */
    public String requestPermissionViewData(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.INSTANCE.requestPermissionViewData(new Permission.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI resultAPI, Permission.PermissionViewData permissionViewData) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONObject jsonString = new JSONObject();
                try {
                    if (permissionViewData != null) {
                        jsonString.put("contents", permissionViewData.getContents());

                        JSONArray jsonPermissionArray = new JSONArray();
                        for (Permission.PermissionViewUnitData permission : permissionViewData.getPermissions()) {
                            JSONObject permissionObject = new JSONObject();
                            permissionObject.put("contents", permission.getContents());
                            permissionObject.put("nativePermissionName", permission.getNativePermissionName());
                            permissionObject.put("permissionCategory", permission.getPermissionCategory().getId());
                            permissionObject.put("title", permission.getTitle());

                            jsonPermissionArray.put(permissionObject);
                        }
                        jsonString.put("permissions", jsonPermissionArray);

                        JSONArray jsonCommonArray = new JSONArray();
                        for (Permission.PermissionViewUnitData common : permissionViewData.getCommons()) {
                            JSONObject commonObject = new JSONObject();
                            commonObject.put("contents", common.getContents());
                            commonObject.put("nativePermissionName", common.getNativePermissionName());
                            commonObject.put("permissionCategory", common.getPermissionCategory().getId());
                            commonObject.put("title", common.getTitle());
                            jsonCommonArray.put(commonObject);
                        }
                        jsonString.put("commons", jsonCommonArray);

                        data.put("data", jsonString);
                    }
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });

        return "";
    }

    /**
     * No listener is involved, so the engine never receives a response for this request.
     */
    public String resetAgreement(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.resetAgreement();

        return "";
    }

    /**
     * Reports only the createResponse fields once the SDK resolves the conflict.
     */
    public String resolveConflict(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.resolveConflict(new com.galvivo.AuthV4.AuthV4ResolveConflictListener() {
            @Override
            public void onAuthV4ResolveConflict(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    public String selectConflict(final String targetObject, final JSONObject jsonObject) {
        // optLong gives 0 when selectedPlayerId is missing. The chosen player's info comes back
        // under playerInfo, or as {} when the SDK passes null.
        long selectedPlayerId = jsonObject.optLong("selectedPlayerId");

        com.galvivo.AuthV4.selectConflict(selectedPlayerId, new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo currentPlayerInfo) {

                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONObject jsonString = playerInfoToJson(currentPlayerInfo);
                try {
                    data.put("playerInfo", jsonString);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    public String setAutoLoginEnabled(final String targetObject, final JSONObject jsonObject) {
        // enabled defaults to false when absent. The response echoes the enabled value the
        // callback receives, not the requested one.
        com.galvivo.AuthV4.setAutoLoginEnabled(jsonObject.optBoolean("enabled"), (resultAPI, enabled) -> {
            JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
            try {
                data.put("enabled", enabled);
            } catch (Exception e) { }
            callEngine.callEngine(targetObject, data.toString());
        });
        return "";
    }

    /**
     * Each later callback reuses the targetObject and request captured here, so every notification
     * sent to the engine is built from this one request.
     */
    public String setProviderChangedListener(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.setProviderChangedListener(new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
            @Override
            public void onDeviceProviderInfo(ResultAPI resultAPI, com.galvivo.AuthV4.ProviderInfo providerInfo) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                try {
                    data.put("providerInfo", providerInfoToJson(providerInfo));
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * Reports isAutoSignIn, did and the provider list. Each ProviderType is stored as an object
     * and rendered by its string form, unlike providerInfoToJson, which uses getIndex(). A null
     * provider list is caught and leaves providerTypeList out.
     */
    public String setup(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.setup(new com.galvivo.AuthV4.AuthV4SetupListener() {
            @Override
            public void onAuthV4Setup(ResultAPI resultAPI, boolean isAutoSignIn, String did, ArrayList<com.galvivo.AuthV4.ProviderType> providerTypeList) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                try {
                    data.put("isAutoSignIn", isAutoSignIn);
                    data.put("did", did);
                    JSONArray jsonArray = new JSONArray();
                    for (com.galvivo.AuthV4.ProviderType providerType : providerTypeList) {
                        JSONObject jsonString = new JSONObject();
                        jsonArray.put(providerType);
                    }
                    data.put("providerTypeList", jsonArray);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * The response carries only the createResponse fields.
     */
    public String showAdultConfirm(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.showAdultConfirm(new com.galvivo.AuthV4.AuthV4AdultConfirmListener() {
            @Override
            public void onAuthV4AdultConfirm(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    public String showAgeRangeUpdatePermission(final String targetObject, final JSONObject jsonObject) {
        // description defaults to "" when absent. The age range reply is shaped as in getAgeRange,
        // with {} standing for null.
        com.galvivo.AuthV4.showAgeRangeUpdatePermission(jsonObject.optString("description"), (resultAPI, ageRange) -> {
            JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);

            try {
                if (ageRange == null) {
                    data.put("ageRange", new JSONObject());
                } else {
                    data.put("ageRange", ageRange.toJSON());
                }
            } catch (Exception e) { }
            callEngine.callEngine(targetObject, data.toString());
        });
        return "";
    }

    public String showChatbotInquiry(final String targetObject, final JSONObject jsonObject) {
        // additionalInfo defaults to "" when the key is missing and is passed to the SDK as it is.
        com.galvivo.AuthV4.showChatbotInquiry(jsonObject.optString("additionalInfo"), new com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener() {
            @Override
            public void onAuthV4ShowChatbotInquiry(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * Player data objects that are missing or empty are passed to the SDK as null maps, not as
     * empty maps. Non-empty ones are converted with Android.jsonToMap.
     */
    public String showConflictSelection(final String targetObject, final JSONObject jsonObject) {
        JSONObject currentPlayerData = jsonObject.optJSONObject("currentPlayerData");
        JSONObject conflictPlayerData = jsonObject.optJSONObject("conflictPlayerData");

        Map<String, Object> currentPlayerDataMap = null;
        if (currentPlayerData != null && currentPlayerData.length() > 0) {
            currentPlayerDataMap = Android.INSTANCE.jsonToMap(currentPlayerData);
        }
        Map<String, Object> conflictPlayerDataMap = null;
        if (conflictPlayerData != null && conflictPlayerData.length() > 0) {
            conflictPlayerDataMap = Android.INSTANCE.jsonToMap(conflictPlayerData);
        }

        com.galvivo.AuthV4.showConflictSelection(currentPlayerDataMap, conflictPlayerDataMap, new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONObject jsonString = playerInfoToJson(playerInfo);
                try {
                    data.put("playerInfo", jsonString);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });

        return "";
    }

    /**
     * Only the createResponse fields come back to the engine.
     */
    public String showDeviceManagement(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.showDeviceManagement(new com.galvivo.AuthV4.AuthV4ShowDeviceManagementListener() {
            @Override
            public void onAuthV4ShowDeviceManagement(@NotNull ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * A null identity becomes {}, so the identity key is always sent with the response.
     */
    public String showIdentityVerification(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.showIdentityVerification(new com.galvivo.AuthV4.AuthV4ShowIdentityVerificationListener() {
            @Override
            public void onAuthV4ShowIdentityVerification(ResultAPI resultAPI, com.galvivo.AuthV4.Identity identity) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                try {
                    data.put("identity", identity != null ? identity.toJSON() : new JSONObject());
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * Only the createResponse fields come back to the engine.
     */
    public String showInquiry(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.showInquiry(new com.galvivo.AuthV4.AuthV4ShowInquiryListener() {
            @Override
            public void onAuthV4ShowInquiry(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * Only the createResponse fields come back to the engine.
     */
    public String showMyInquiry(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.showMyInquiry(new com.galvivo.AuthV4.AuthV4ShowMyInquiryListener() {
            @Override
            public void onAuthV4ShowMyInquiry(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    public String showProfile(final String targetObject, final JSONObject jsonObject) {
        // optLong gives 0 when playerId is missing, and that value is passed on unchanged.
        long playerId = jsonObject.optLong("playerId");

        com.galvivo.AuthV4.showProfile(playerId, new com.galvivo.AuthV4.AuthV4ShowProfileListener() {
            @Override
            public void onAuthV4ShowProfile(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * The signed-in player is returned under playerInfo, or {} when the SDK gives null.
     */
    public String showSignIn(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.showSignIn(new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONObject jsonString = playerInfoToJson(playerInfo);
                try {
                    data.put("playerInfo", jsonString);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    public String showTerms(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.showTerms(new com.galvivo.AuthV4.AuthV4ShowTermsListener() {
            @Override
            public void onAuthV4ShowTerms(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * Validates providerType like connect. The signed-in player is reported under playerInfo, not
     * conflictPlayer.
     */
    public String signIn(final String targetObject, final JSONObject jsonObject) {
        String providerTypeStr = jsonObject.optString("providerType");
        if (("".equals(providerTypeStr) || providerTypeStr == null)) {
            return "";
        }
        providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }

        com.galvivo.AuthV4.signIn(com.galvivo.AuthV4.ProviderType.valueOf(providerTypeStr),
                new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo signedInPlayerInfo) {

                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONObject jsonString = playerInfoToJson(signedInPlayerInfo);
                try {
                    data.put("playerInfo", jsonString);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });

        return "";
    }

    /**
     * An empty or missing authKey returns at once. Otherwise the player comes back under
     * playerInfo.
     */
    public String signInWithAuthKey(final String targetObject, final JSONObject jsonObject) {
        String authKey = jsonObject.optString("authKey");
        if (("".equals(authKey) || authKey == null)) {
            return "";
        }

        com.galvivo.AuthV4.signInWithAuthKey(authKey, new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONObject jsonString = playerInfoToJson(playerInfo);
                try {
                    data.put("playerInfo", jsonString);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });

        return "";
    }

    public String signInWithStoredPlayerId(final String targetObject, final JSONObject jsonObject) {
        // playerId defaults to 0 and useAutoSignIn defaults to false when the keys are absent.
        long playerId = jsonObject.optLong("playerId");
        boolean useAutoSignIn = jsonObject.optBoolean("useAutoSignIn");
        com.galvivo.AuthV4.signInWithStoredPlayerId(playerId, useAutoSignIn, new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                JSONObject jsonString = playerInfoToJson(playerInfo);
                try {
                    data.put("playerInfo", jsonString);
                } catch (Exception e) { }
                callEngine.callEngine(targetObject, data.toString());
            }
        });

        return "";
    }

    public String signOut(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.signOut(new com.galvivo.AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });
        return "";
    }

    /**
     * The response holds only the createResponse fields.
     */
    public String storeCurrentPlayerId(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.AuthV4.storeCurrentPlayerId(new com.galvivo.AuthV4.AuthV4StorePlayerIdListener() {
            @Override
            public void onAuthV4StorePlayerId(ResultAPI resultAPI) {
                JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                callEngine.callEngine(targetObject, data.toString());
            }
        });

        return "";
    }

    /**
     * Mirrors the outer bridge for the Helper API. Inside Helper, its own callEngine field shadows
     * the outer one, and every Helper listener reports the PlayerInfo it receives under
     * playerInfo.
     */
    public class Helper {

        /**
         * Set once in the constructor, and used by every listener that Helper creates.
         */
        private ICallEngine callEngine;

        public Helper(ICallEngine callEngine) {
            this.callEngine = callEngine;
        }

        /**
         * An empty achievementId ends the call. When the request has no non-empty "handler" value,
         * the SDK is called without a listener and nothing is sent back. Otherwise the result
         * arrives with playerInfo. value defaults to 0 when absent.
         */
        public String achievementsIncrement(final String targetObject, final JSONObject jsonObject) {
            String achievementId = jsonObject.optString("achievementId");
            int increment = jsonObject.optInt("value");

            if (TextUtils.isEmpty(achievementId)) {
                return "";
            }
            if (TextUtils.isEmpty(jsonObject.optString("handler"))) {
                com.galvivo.AuthV4.Helper.achievementsIncrement(achievementId, increment);
            } else {
                com.galvivo.AuthV4.Helper.INSTANCE.achievementsIncrement(achievementId, increment, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                        JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                        JSONObject jsonString = playerInfoToJson(playerInfo);
                        try {
                            data.put("playerInfo", jsonString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callEngine.callEngine(targetObject, data.toString());
                    }
                });
            }
            return "";
        }

        /**
         * Uses the same achievementId and "handler" rules as achievementsIncrement, without an
         * amount.
         */
        public String achievementsReveal(final String targetObject, final JSONObject jsonObject) {
            String achievementId = jsonObject.optString("achievementId");

            if (TextUtils.isEmpty(achievementId)) {
                return "";
            }
            if (TextUtils.isEmpty(jsonObject.optString("handler"))) {
                com.galvivo.AuthV4.Helper.achievementsReveal(achievementId);
            } else {
                com.galvivo.AuthV4.Helper.INSTANCE.achievementsReveal(achievementId, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                        JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                        JSONObject jsonString = playerInfoToJson(playerInfo);
                        try {
                            data.put("playerInfo", jsonString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callEngine.callEngine(targetObject, data.toString());
                    }
                });
            }
            return "";
        }

        /**
         * Uses the same achievementId and "handler" rules as achievementsIncrement, without an
         * amount.
         */
        public String achievementsUnlock(final String targetObject, final JSONObject jsonObject) {
            String achievementId = jsonObject.optString("achievementId");

            if (TextUtils.isEmpty(achievementId)) {
                return "";
            }
            if (TextUtils.isEmpty(jsonObject.optString("handler"))) {
                com.galvivo.AuthV4.Helper.achievementsUnlock(achievementId);
            } else {
                com.galvivo.AuthV4.Helper.INSTANCE.achievementsUnlock(achievementId, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                        JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                        JSONObject jsonString = playerInfoToJson(playerInfo);
                        try {
                            data.put("playerInfo", jsonString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callEngine.callEngine(targetObject, data.toString());
                    }
                });
            }
            return "";
        }

        /**
         * Uses the same validation as the outer connect, but calls the Helper API and reports the
         * player under playerInfo instead of conflictPlayer.
         */
        public String connect(final String targetObject, final JSONObject jsonObject) {
            String providerTypeStr = jsonObject.optString("providerType");
            if (("".equals(providerTypeStr) || providerTypeStr == null)) {
                return "";
            }
            providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
            if ("".equals(providerTypeStr) || providerTypeStr == null) {
                return "";
            }

            com.galvivo.AuthV4.Helper.INSTANCE.connect(com.galvivo.AuthV4.ProviderType.valueOf(providerTypeStr),
                    new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                    JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                    JSONObject jsonString = playerInfoToJson(playerInfo);
                    try {
                        data.put("playerInfo", jsonString);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, data.toString());
                }
            });

            return "";
        }

        /**
         * Unlike the outer disconnect, the Helper listener receives a PlayerInfo, and that is sent
         * with the response as well.
         */
        public String disconnect(final String targetObject, final JSONObject jsonObject) {

            String providerTypeStr = jsonObject.optString("providerType");
            if (("".equals(providerTypeStr) || providerTypeStr == null)) {
                return "";
            }
            providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
            if ("".equals(providerTypeStr) || providerTypeStr == null) {
                return "";
            }

            com.galvivo.AuthV4.Helper.INSTANCE.disconnect(com.galvivo.AuthV4.ProviderType.valueOf(providerTypeStr),
                    new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                    JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                    JSONObject jsonString = playerInfoToJson(playerInfo);
                    try {
                        data.put("playerInfo", jsonString);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, data.toString());
                }
            });
            return "";
        }

        /**
         * Same dispatch rule as the outer executeNative. Only getIDPList and getAgeGateU13 answer
         * synchronously; every other name is posted to the UI thread, returns "" and reports
         * through callEngine.
         * An unknown name is ignored.
         */
        public String executeNative(final String method, final String targetObject, final JSONObject jsonObject) {
            if ("getIDPList".equals(method)) {
                return getIDPList(targetObject, jsonObject);
            } else if ("getAgeGateU13".equals(method)) {
                // Helper has no age-gate logic of its own, so this delegates to the outer
                // instance's method.
                return AuthV4.this.getAgeGateU13(targetObject, jsonObject);
            } else {
                if (!HiveActivity.isActivityInitialized()) {
                    com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
                    return "";
                }

                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("syncAccount".equals(method)) {
                            syncAccount(targetObject, jsonObject);
                        } else if ("signIn".equals(method)) {
                            signIn(targetObject, jsonObject);
                        } else if ("signOut".equals(method)) {
                            signOut(targetObject, jsonObject);
                        } else if ("playerDelete".equals(method)) {
                            playerDelete(targetObject, jsonObject);
                        } else if ("connect".equals(method)) {
                            connect(targetObject, jsonObject);
                        } else if ("disconnect".equals(method)) {
                            disconnect(targetObject, jsonObject);
                        } else if ("leaderboardsSubmitScore".equals(method)) {
                            leaderboardsSubmitScore(targetObject, jsonObject);
                        } else if ("showLeaderboard".equals(method)) {
                            showLeaderboard(targetObject, jsonObject);
                        } else if ("achievementsReveal".equals(method)) {
                            achievementsReveal(targetObject, jsonObject);
                        } else if ("achievementsUnlock".equals(method)) {
                            achievementsUnlock(targetObject, jsonObject);
                        } else if ("achievementsIncrement".equals(method)) {
                            achievementsIncrement(targetObject, jsonObject);
                        } else if ("showAchievements".equals(method)) {
                            showAchievements(targetObject, jsonObject);
                        } else if ("showConflict".equals(method)) {
                            showConflict(targetObject, jsonObject);
                        } else if ("switchAccount".equals(method)) {
                            switchAccount(targetObject, jsonObject);
                        } else if ("resolveConflict".equals(method)) {
                            // The name resolveConflict is routed to helperResolveConflict, so both
                            // bridges accept the same method string while calling different SDK
                            // APIs.
                            helperResolveConflict(targetObject, jsonObject);
                        }
                    }
                });
                return "";
            }
        }

        /**
         * Runs synchronously. The list goes through idpListToJSONArray, and a null result leaves
         * idpList out of the response.
         */
        public String getIDPList(final String targetObject, final JSONObject jsonObject) {
            ArrayList<com.galvivo.AuthV4.ProviderType> idpList = com.galvivo.AuthV4.Helper.getIdpList();

            JSONObject data = HivePlugin.createResponse(null, jsonObject);
            JSONArray jsonArray = idpListToJSONArray(idpList);
            try {
                data.put("idpList", jsonArray);
            } catch (Exception e) { }
            return data.toString();
        }

        /**
         * The resolved player comes back under playerInfo, or {} when the SDK gives null.
         */
        public String helperResolveConflict(final String targetObject, final JSONObject jsonObject) {
            com.galvivo.AuthV4.Helper.INSTANCE.resolveConflict(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                    JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                    JSONObject jsonString = playerInfoToJson(playerInfo);
                    try {
                        data.put("playerInfo", jsonString);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, data.toString());
                }
            });
            return "";
        }

        /**
         * An empty leaderboardId ends the call, and score defaults to 0. Without a non-empty
         * "handler" value the score is submitted with no listener and no callback.
         */
        public  String leaderboardsSubmitScore(final String targetObject, final JSONObject jsonObject) {
            String leaderboardId = jsonObject.optString("leaderboardId");
            long score = jsonObject.optLong("score");

            if (TextUtils.isEmpty(leaderboardId)) {
                return "";
            }
            if (TextUtils.isEmpty(jsonObject.optString("handler"))) {
                com.galvivo.AuthV4.Helper.INSTANCE.leaderboardsSubmitScore(leaderboardId, score);
            } else {
                com.galvivo.AuthV4.Helper.INSTANCE.leaderboardsSubmitScore(leaderboardId, score,
                        new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                        JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                        JSONObject jsonString = playerInfoToJson(playerInfo);
                        try {
                            data.put("playerInfo", jsonString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callEngine.callEngine(targetObject, data.toString());
                    }
                });
            }
            return "";
        }

        /**
         * Unlike the outer playerDelete, the Helper listener also reports a PlayerInfo.
         */
        public String playerDelete(final String targetObject, final JSONObject jsonObject) {
            com.galvivo.AuthV4.Helper.INSTANCE.playerDelete(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                    JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                    JSONObject jsonString = playerInfoToJson(playerInfo);
                    try {
                        data.put("playerInfo", jsonString);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, data.toString());
                }
            });

            return "";
        }

        /**
         * The listener sends playerInfo after the achievements view reports back.
         */
        public String showAchievements(final String targetObject, final JSONObject jsonObject) {
            com.galvivo.AuthV4.Helper.INSTANCE.showAchievements(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                    JSONObject jsonString = playerInfoToJson(playerInfo);
                    try {
                        data.put("playerInfo", jsonString);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, data.toString());
                }
            });
            return "";
        }

        /**
         * The listener is built first so that both showConflict overloads share it. Missing or
         * empty playerData selects the plain conflict view. Otherwise player_id must be present
         * and numeric: {"player_id": 55} gives 55L. game_data, when present, is attached as a map.
         */
        public String showConflict(final String targetObject, final JSONObject jsonObject) {
            com.galvivo.AuthV4.Helper.AuthV4HelperListener listener = new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {

                    JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                    JSONObject jsonString = playerInfoToJson(playerInfo);
                    try {
                        data.put("playerInfo", jsonString);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, data.toString());
                }
            };

            JSONObject conflictSingleViewInfo = jsonObject.optJSONObject("playerData");
            if (conflictSingleViewInfo == null || conflictSingleViewInfo.length() == 0) {
                com.galvivo.AuthV4.Helper.showConflict(listener);
                return "";
            }

            // A missing player_id has no fallback here, so unboxing it fails before the SDK is
            // called.
            long playerId = ((Number)Android.INSTANCE.jsonToMap(conflictSingleViewInfo).get("player_id")).longValue();
            com.galvivo.AuthV4.Helper.ConflictSingleViewInfo conflictInfo = new com.galvivo.AuthV4.Helper.ConflictSingleViewInfo(playerId);
            JSONObject gameData = conflictSingleViewInfo.optJSONObject("game_data");
            if (gameData != null) {
                Map<String, Object> gameDataMap = Android.INSTANCE.jsonToMap(gameData);
                conflictInfo.setGameData(gameDataMap);
            }

            com.galvivo.AuthV4.Helper.showConflict(conflictInfo, listener);
            return "";
        }

        /**
         * The listener sends playerInfo after the leaderboard view reports back.
         */
        public String showLeaderboard(final String targetObject, final JSONObject jsonObject) {
            com.galvivo.AuthV4.Helper.INSTANCE.showLeaderboard(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                    JSONObject jsonString = playerInfoToJson(playerInfo);
                    try {
                        data.put("playerInfo", jsonString);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, data.toString());
                }
            });
            return "";
        }

        /**
         * Helper sign-in takes no provider argument, unlike the outer signIn.
         */
        public String signIn(final String targetObject, final JSONObject jsonObject) {
            com.galvivo.AuthV4.Helper.INSTANCE.signIn(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                    JSONObject jsonString = playerInfoToJson(playerInfo);
                    try {
                        data.put("playerInfo", jsonString);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, data.toString());
                }
            });
            return "";
        }

        /**
         * The Helper listener also reports a PlayerInfo, which is sent under playerInfo.
         */
        public String signOut(final String targetObject, final JSONObject jsonObject) {
            com.galvivo.AuthV4.Helper.INSTANCE.signOut(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                    JSONObject jsonString = playerInfoToJson(playerInfo);
                    try {
                        data.put("playerInfo", jsonString);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, data.toString());
                }
            });
            return "";
        }

        /**
         * The resulting player is sent under playerInfo, or {} when the SDK passes null.
         */
        public String switchAccount(final String targetObject, final JSONObject jsonObject) {
            com.galvivo.AuthV4.Helper.INSTANCE.switchAccount(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                    JSONObject jsonString = playerInfoToJson(playerInfo);
                    try {
                        data.put("playerInfo", jsonString);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, data.toString());
                }
            });
            return "";
        }

        /**
         * Validated and upper-cased like the outer connect before the enum lookup. The result is
         * reported under playerInfo.
         */
        public String syncAccount(final String targetObject, final JSONObject jsonObject) {
            String providerTypeStr = jsonObject.optString("providerType");
            if (("".equals(providerTypeStr) || providerTypeStr == null)) {
                return "";
            }
            providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
            if ("".equals(providerTypeStr) || providerTypeStr == null) {
                return "";
            }

            com.galvivo.AuthV4.Helper.INSTANCE.syncAccount(com.galvivo.AuthV4.ProviderType.valueOf(providerTypeStr),
                    new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultAPI, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject data = HivePlugin.createResponse(resultAPI, jsonObject);
                    JSONObject jsonString = playerInfoToJson(playerInfo);
                    try {
                        data.put("playerInfo", jsonString);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, data.toString());
                }
            });
            return "";
        }
    }
}
