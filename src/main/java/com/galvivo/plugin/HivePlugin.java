/*
 * Routes a JSON request string from the game engine to one of a fixed set of wrapper objects,
 * chosen by the request's "class" field, and returns that wrapper's synchronous string result.
 * Each wrapper is built with this object as its ICallEngine, so results that arrive later are
 * pushed back through callEngine. createResponse builds the reply envelope that echoes the
 * request's routing fields, and the two invokeMethod helpers call a public method by name through
 * reflection. Any exception on the way ends in an empty string.
 */
package com.galvivo.plugin;

import com.galvivo.ResultAPI;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Subclasses supply callEngine from ICallEngine, which decides how replies leave this process.
 */
public abstract class HivePlugin implements ICallEngine {
    /**
     * Every wrapper is created in a field initializer, so all exist before the subclass
     * constructor body runs, and each keeps this instance for sending asynchronous replies.
     */
    private Configuration configuration = new Configuration(this);
    private Analytics analytics = new Analytics(this);
    private SocialHive socialHive = new SocialHive(this);
    private SocialFacebook socialFacebook = new SocialFacebook(this);
    private SocialGoogle socialGoogle = new SocialGoogle(this);
    private com.galvivo.plugin.Promotion promotion = new com.galvivo.plugin.Promotion(this);
    private Push push = new Push(this);
    private Logger logger = new Logger(this);
    private PlatformHelper platforHelper = new PlatformHelper(this);
    private com.galvivo.plugin.AuthV4 authV4 = new com.galvivo.plugin.AuthV4(this);
    private com.galvivo.plugin.ProviderFuntap providerFuntap = new com.galvivo.plugin.ProviderFuntap(this);
    private com.galvivo.plugin.ProviderGoogle providerGoogle = new com.galvivo.plugin.ProviderGoogle(this);
    private com.galvivo.plugin.IAPV4 iapV4 = new com.galvivo.plugin.IAPV4(this);
    private com.galvivo.plugin.SocialV4 socialV4 = new com.galvivo.plugin.SocialV4(this);
    private com.galvivo.plugin.DataStore dataStore = new com.galvivo.plugin.DataStore(this);
    private com.galvivo.plugin.MatchMaking matchMaking = new com.galvivo.plugin.MatchMaking(this);
    private com.galvivo.plugin.Chat chat = new com.galvivo.plugin.Chat(this);

    /**
     * Builds the reply envelope: class, method, handler and handlerId are copied from the request
     * so the engine can match a reply to its call, and resultAPI is added only when given. Missing
     * class or method become empty strings, a missing handler leaves no key and a missing
     * handlerId becomes -1. A null params throws inside the try, and the empty object is returned.
     */
    public static JSONObject createResponse(ResultAPI resultAPI, JSONObject params) {
        JSONObject response = new JSONObject();

        try {
            response.put("class", params.optString("class"));
            response.put("method", params.optString("method"));
            response.put("handler", params.opt("handler"));
            response.put("handlerId", params.optInt("handlerId", -1));

            if (resultAPI != null) {
                response.put("resultAPI", resultAPI.toJson());
            }
        } catch (Exception ignored) {
        }

        return response;
    }

    /**
     * Calls the first public method of the named class whose name matches, without checking
     * parameter count or types; getMethods has no fixed order, so with overloads any one may be
     * picked. The receiver is null, so only a static method can succeed. A void method yields null
     * and others yield their result; an unknown class, no matching name or any exception gives an
     * empty string.
     */
    public static Object invokeMethod(String cls, String method, Object[] args) {
        try {
            Class<?> clz = Class.forName(cls);
            Method[] methods = clz.getMethods();

            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(method)) {
                    if (methods[i].getReturnType().getName().equals("void")) {
                        methods[i].invoke(null, args);    // method()
                        return null;
                    } else {
                        return methods[i].invoke(null, args);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Same lookup as above, but on obj's runtime class and with obj as receiver, so instance
     * methods, inherited ones included, can be called. If the chosen method does not take exactly
     * the given arguments, invoke throws and "" comes back.
     */
    public static Object invokeMethod(Object obj, String method, Object[] args) {
        try {
            Method[] methods = obj.getClass().getMethods();

            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(method)) {
                    if (methods[i].getReturnType().getName().equals("void")) {
                        methods[i].invoke(obj, args);        // obj.method()
                        return null;
                    } else {
                        return methods[i].invoke(obj, args);    // result = obj.method()
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Parses params and reads class, method and targetObject, each "" when absent, then hands the
     * work to the wrapper named by class. Malformed JSON, an unknown class or an exception from a
     * wrapper all produce an empty string.
     */
    public String executeNative(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String className = jsonObject.optString("class");
            String methodName = jsonObject.optString("method");
            String targetObject = jsonObject.optString("targetObject");

            // Logger, Configuration and Analytics are reached by reflection with the arguments
            // targetObject and the whole request, so their public method must take exactly those
            // two. A non-String result fails the cast and the catch turns that into "", while a
            // void method makes this return null.
            if ("Logger".equals(className)) {
                return (String) invokeMethod(logger, methodName, new Object[]{targetObject, jsonObject});
            }

            if ("Configuration".equals(className)) {
                return (String) invokeMethod(configuration, methodName, new Object[]{targetObject, jsonObject});
            }

            if ("Analytics".equals(className)) {
                return (String) invokeMethod(analytics, methodName, new Object[]{targetObject, jsonObject});
            }

            if ("SocialHive".equals(className)) {
                return socialHive.executeNative(methodName, targetObject, jsonObject);
            }

            if ("SocialFacebook".equals(className)) {
                return socialFacebook.executeNative(methodName, targetObject, jsonObject);
            }

            if ("SocialGoogle".equals(className)) {
                return socialGoogle.executeNative(methodName, targetObject, jsonObject);
            }

            if ("Promotion".equals(className)) {
                return promotion.executeNative(methodName, targetObject, jsonObject);
            }

            if ("Push".equals(className)) {
                return push.executeNative(methodName, targetObject, jsonObject);
            }

            if ("PlatformHelper".equals(className)) {
                return platforHelper.executeNative(methodName, targetObject, jsonObject);
            }

            if ("AuthV4".equals(className)) {
                return authV4.executeNative(methodName, targetObject, jsonObject);
            }

            if ("ProviderFuntap".equals(className)) {
                return providerFuntap.executeNative(methodName, targetObject, jsonObject);
            }

            if ("ProviderGoogle".equals(className)) {
                return providerGoogle.executeNative(methodName, targetObject, jsonObject);
            }

            if ("IAPV4".equals(className)) {
                return iapV4.executeNative(methodName, targetObject, jsonObject);
            }

            // AuthV4Helper has no field of its own; it goes to the helper held by the AuthV4
            // wrapper.
            if ("AuthV4Helper".equals(className)) {
                return authV4.helper.executeNative(methodName, targetObject, jsonObject);
            }

            if ("SocialV4".equals(className)) {
                return socialV4.executeNative(methodName, targetObject, jsonObject);
            }

            if ("DataStore".equals(className)) {
                return dataStore.executeNative(methodName, targetObject, jsonObject);
            }

            if ("MatchMaking".equals(className)) {
                return matchMaking.executeNative(methodName, targetObject, jsonObject);
            }

            if ("Chat".equals(className)) {
                return chat.executeNative(methodName, targetObject, jsonObject);
            }

        } catch (Exception ignored) {
        }

        return "";
    }
}
