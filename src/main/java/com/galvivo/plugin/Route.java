/*
 * Holds the plumbing that every route class uses. executeNative picks a route method by name and
 * either calls it at once or queues it on the UI thread. The route method then calls an API and
 * builds its JSON response with reply or answer. Both go through response, which starts from
 * HivePlugin.createResponse and adds pairs converted by json, while enumOf, list and map read
 * typed arguments out of jsonParam.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.DataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the routes written after AuthV4, IAPV4 and the others share. A route method takes
 * (targetObject, jsonParam) and returns a String: a synchronous one returns its response, an
 * asynchronous one returns "" and sends its response to targetObject through callEngine. A route
 * has one method for each public method of its API object, less the TAG constants.
 */
abstract class Route {
    /**
     * reply uses this to hand every asynchronous response back to the engine.
     */
    protected final ICallEngine callEngine;
    /**
     * A fixed-size list backed by the constructor's varargs; a plain contains check on it decides
     * the threading path.
     */
    private final List<String> syncMethods;

    /**
     * syncMethods are the route methods that answer at once on the calling thread.
     */
    Route(ICallEngine callEngine, String... syncMethods) {
        this.callEngine = callEngine;
        this.syncMethods = Arrays.asList(syncMethods);
    }

    /**
     * Runs the route method that method names. Synchronous ones return their response; the others
     * run on the UI thread and "" is returned at once. Without an activity, or for an unknown
     * name, nothing runs and no reply is sent.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Both paths use the same argument array, and the UI-thread lambda captures it, so
        // targetObject and jsonParam reach the deferred call unchanged.
        final Object[] args = {targetObject, jsonParam};
        if (syncMethods.contains(method)) {
            // Route methods are declared to return String, so the cast matches their answers.
            return (String) HivePlugin.invokeMethod(this, method, args);
        }
        onUiThread(() -> HivePlugin.invokeMethod(this, method, args));
        return "";
    }

    static void onUiThread(Runnable runnable) {
        // This is checked first so that a missing activity only logs an error; the runnable is
        // dropped, not queued for later.
        if (!HiveActivity.isActivityInitialized()) {
            com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return;
        }
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(runnable);
    }

    /**
     * Sends the response to jsonParam, with resultAPI and the given key/value pairs, to
     * targetObject.
     */
    protected void reply(String targetObject, JSONObject jsonParam, ResultAPI resultAPI, Object... keyValues) {
        // Runs on whatever thread the API calls its listener on; the string is built and sent in
        // one step.
        callEngine.callEngine(targetObject, response(resultAPI, jsonParam, keyValues).toString());
    }

    /**
     * A synchronous answer: the response to jsonParam with the given key/value pairs and no
     * resultAPI.
     */
    static String answer(JSONObject jsonParam, Object... keyValues) {
        return response(null, jsonParam, keyValues).toString();
    }

    static JSONObject response(ResultAPI resultAPI, JSONObject jsonParam, Object... keyValues) {
        // Starts from HivePlugin.createResponse for this request and appends the pairs; a null
        // resultAPI is how answer marks a response that carries no result.
        return object(HivePlugin.createResponse(resultAPI, jsonParam), keyValues);
    }

    /**
     * Puts the key/value pairs into object, each value as JSON.
     */
    static JSONObject object(JSONObject object, Object... keyValues) {
        // Pairs are read two at a time, so an odd trailing key has no value and is skipped: ("a",
        // 1, "b") puts only a. A pair whose put throws, for example a non-String key that fails
        // the cast, is skipped without stopping the loop.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            try {
                object.put((String) keyValues[i], json(keyValues[i + 1]));
            } catch (Exception ignored) {
            }
        }
        return object;
    }

    /**
     * A value as JSON: a data model by its fields, an enum by its name, a collection or map entry
     * by entry, any other object by its public properties. null stays null, so put leaves the key
     * out.
     */
    static Object json(Object value) {
        // Values that org.json already accepts pass through unchanged. The checks run in order, so
        // a DataModel that is also an enum or a collection is encoded by toJSON.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof DataModel) {
            return ((DataModel) value).toJSON();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                // Each element goes through json again, so nested lists of data models or enums
                // are converted all the way down.
                array.put(json(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys become strings through String.valueOf, so a key of 3 becomes "3"; an
                    // entry whose put throws is skipped.
                    object.put(String.valueOf(entry.getKey()), json(entry.getValue()));
                } catch (Exception ignored) {
                }
            }
            return object;
        }
        return Android.INSTANCE.fieldToJSON(value);
    }

    /**
     * The enum constant named by jsonParam's key; an unknown name throws, and the request then
     * gets no reply.
     */
    static <E extends Enum<E>> E enumOf(Class<E> type, JSONObject jsonParam, String key) {
        // optString returns "" when the key is absent, which matches no constant and so throws as
        // well.
        return Enum.valueOf(type, jsonParam.optString(key));
    }

    /**
     * The array under key as a list (empty when absent), or null when absent and orNull is set.
     */
    @SuppressWarnings("unchecked")
    static <T> ArrayList<T> list(JSONObject jsonParam, String key, boolean orNull) {
        JSONArray array = jsonParam.optJSONArray(key);
        if (array == null && orNull) {
            return null;
        }
        ArrayList<T> list = new ArrayList<>();
        // The null check sits in the loop condition, so an absent array with orNull unset yields
        // an empty list; [3, 5] yields a two-element list holding what opt returns.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add((T) array.opt(i));
        }
        return list;
    }

    /**
     * The object under key as a map (empty when absent).
     */
    @SuppressWarnings("unchecked")
    static <T> Map<String, T> map(JSONObject jsonParam, String key) {
        Map<String, T> map = new HashMap<>();
        JSONObject object = jsonParam.optJSONObject(key);
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                // isNull turns JSONObject.NULL into a real Java null, so {"a": null} maps a to
                // null rather than to the sentinel.
                map.put(name, (T) (object.isNull(name) ? null : object.opt(name)));
            }
        }
        return map;
    }
}
