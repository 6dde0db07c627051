/*
 * Forwards the engine's data-store requests to com.galvivo.DataStore. Each route method reads its
 * arguments from jsonParam and calls the API with a listener, and that listener's result goes back
 * to targetObject through Route.reply. No method is listed as synchronous, so executeNative runs
 * all of them on the UI thread, and each returns "" before the API answers.
 */
package com.galvivo.plugin;

import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.DataStore. Each call runs on the UI thread and replies
 * through callEngine.
 */
public class DataStore extends Route {

    public DataStore(ICallEngine callEngine) {
        super(callEngine);
    }

    public String get(final String targetObject, final JSONObject jsonParam) {
        // An absent key is read as "", so get still runs, with an empty key.
        com.galvivo.DataStore.get(jsonParam.optString("key"), (result, data) -> reply(targetObject, jsonParam, result, "data", data));
        return "";
    }

    public String getMyData(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.DataStore.getMyData((result, myData) -> reply(targetObject, jsonParam, result, "myData", myData));
        return "";
    }

    public String getUsersData(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.DataStore.getUsersData(jsonParam.optString("key"),
                (result, key, usersData) -> reply(targetObject, jsonParam, result, "key", key, "usersData", usersData));
        return "";
    }

    /**
     * Stores the "data" object's entries when given, else the one key and value.
     */
    public String set(final String targetObject, final JSONObject jsonParam) {
        // One listener serves both overloads, so either way the reply carries the result and no
        // extra key.
        com.galvivo.DataStore.DataStoreSetListener listener = result -> reply(targetObject, jsonParam, result);
        if (jsonParam.has("data")) {
            com.galvivo.DataStore.set(Route.<String>map(jsonParam, "data"), listener);
        } else {
            com.galvivo.DataStore.set(jsonParam.optString("key"), jsonParam.optString("value"), listener);
        }
        return "";
    }
}
