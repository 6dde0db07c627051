/*
 * Singleton subclass with the same entry points as the other native bridge, except that callEngine
 * hands both the target object name and the response to its native method.
 */
package com.galvivo.plugin;

import android.util.Log;

public class HivePluginUnrealLegacy extends HivePlugin {
    private static HivePluginUnrealLegacy hivePluginUnrealLegacyImpl = new HivePluginUnrealLegacy();
    private String _cbGameObject = "";

    private HivePluginUnrealLegacy() {
        Log.d("UE4", "HIVE SDK UE Constructor");
    }

    public static String callNativeApi(String params){
        Log.d("UE4", "HIVE SDK callNativeApi Success");
        return HivePluginUnrealLegacy.getInstance().executeNative(params);
    }

    public static HivePluginUnrealLegacy getInstance() {
        Log.d("UE4", "HIVE SDK UE get instance");
        return hivePluginUnrealLegacyImpl;
    }

    @Override
    public void callEngine(String targetObject, String response) {
        // targetObject is forwarded unchanged, so the native side can pick the receiver by name as
        // well as by the response's handler fields.
        jniCallEngine(targetObject, response);
    }

    private native void jniInitEngine();

    private native void jniCallEngine(String targetObject, String response);
}
